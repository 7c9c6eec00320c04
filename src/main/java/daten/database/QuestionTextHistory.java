package daten.database;

import java.util.Date;

import javax.persistence.*;

import lombok.Getter;
import lombok.Setter;

// Earlier version of the text of a question (idQuestion is a plain column).
@Entity
@Table(name="questionTextHistory")
@Getter @Setter
public class QuestionTextHistory {

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private long id;

	/**
	 * A plain id instead of a relation, so nothing cascades between a question and its history.
	 */
	private long idQuestion;

	@Lob
	private String text;

	@Temporal(TemporalType.TIMESTAMP)
	private Date timestamp;

	private String infos;
}
