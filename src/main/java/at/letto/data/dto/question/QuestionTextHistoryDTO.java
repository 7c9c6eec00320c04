/*
 * Serializable record of one saved text of a question, with its time and extra information.
 */
package at.letto.data.dto.question;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter @Setter @NoArgsConstructor @AllArgsConstructor
public class QuestionTextHistoryDTO implements Serializable {
    private long id;
    /**
     * Id of the question whose text this entry keeps.
     */
    private long idQuestion;
    private String text;
    private Date timestamp;
    private String infos;
}
