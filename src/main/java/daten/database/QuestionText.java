package daten.database;

import javax.persistence.Embeddable;
import javax.persistence.Lob;

import lombok.Getter;
import lombok.Setter;

// Text of a question (embedded in the question row).
@Embeddable
@Getter @Setter
public class QuestionText {

	@Lob
	private String text = "";
}
