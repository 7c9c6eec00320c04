/*
 * Serializable values of one area below a test group, with two percentage settings.
 */
package at.letto.data.dto.tests;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Bereich: Untergruppe einer Testgruppe */
@Getter @Setter @NoArgsConstructor @AllArgsConstructor
public class TestBereichDto implements Serializable {
    private int id;
    /**
     * Id of the enclosing record this area belongs to.
     */
    private int idParent;
    private String gruppenName;
    private double prozentBereich;
    private double prozentForPositiv;
}
