/*
 * Serializable row for one question in a test group: ids, points and grouping values. The rendered
 * question is attached separately.
 */
package at.letto.data.dto.tests;

import at.letto.testquestion.dto.renderedQuestion.html.QuestionHtmlDTO;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Eine Frage einer Testgruppe; question wird erst nach dem Laden gesetzt */
@Getter @Setter @NoArgsConstructor @AllArgsConstructor
public class TestFrageDto implements Serializable {
    /**
     * Id of this test-question row, separate from idQuestion.
     */
    private int id;
    private int idQuestion;
    private int idTestGruppe;
    private int idCategory;
    /**
     * Points awarded for this question in the test.
     */
    private double points;
    private int gruppierung;
    private int anzahlInGruppe;
    private String name;
    /**
     * Not set by a constructor that loads only the plain columns; it stays null until assigned.
     */
    private QuestionHtmlDTO question;
}
