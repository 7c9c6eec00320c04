/*
 * Carries one rendered answer of a subquestion: its index and its HTML text, which starts as ""
 * rather than null.
 */
package at.letto.testquestion.dto.renderedQuestion.html;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/** Eine Antwort einer Subfrage */
@Getter @Setter
public class AnswerHtmlDTO implements Serializable, Cloneable {
    private int index;
    private String htmlText = "";

    @Override
    public AnswerHtmlDTO clone() {
        try {
            return (AnswerHtmlDTO) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen while the class implements Cloneable, so it is rethrown unchecked and
            // callers need no try.
            throw new IllegalStateException(e);
        }
    }
}
