package daten.database;

import javax.persistence.*;

import lombok.Getter;
import lombok.Setter;

// Answer of a subquestion: expected answer, shown text, unit, tolerance and calculation.
@Entity
@Table(name="answer")
@Getter @Setter
public class Answer {

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	@ManyToOne
	@JoinColumn(name="idAnswer")
	private SubQuestion parent;

	private String answer = "";

	@Lob
	private String text = "";

	private String einheit;

	private String tolerance;

	@Lob
	private String maxima = "";

	Answer copy(SubQuestion sq) {
		Answer a = new Answer();
		a.parent = sq;
		a.answer = answer;
		a.text = text;
		a.einheit = einheit;
		a.tolerance = tolerance;
		a.maxima = maxima;
		return a;
	}
}
