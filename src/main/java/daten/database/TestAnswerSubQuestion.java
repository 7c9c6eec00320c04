/*
 * Entity that links one TestAntwort to one SubQuestion with two point values; the four-argument
 * constructor sets everything except the generated id.
 */
package daten.database;

import javax.persistence.*;

import lombok.Getter;
import lombok.Setter;

// Points of one subquestion within an answer (test-question scale).
@Entity
@Table(name="testAnswerSubQuestion")
@Getter @Setter
public class TestAnswerSubQuestion {

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	private double punkteSoll, punkteIst;

	@ManyToOne
	private SubQuestion subQuestion;

	/**
	 * Owning side of TestAntwort.antwortenSubquestions, so this field decides the stored link.
	 */
	@ManyToOne
	private TestAntwort testAntwort;

	public TestAnswerSubQuestion() {
	}

	public TestAnswerSubQuestion(double punkteSoll, double punkteIst, SubQuestion subQuestion, TestAntwort testAntwort) {
		this.punkteSoll = punkteSoll;
		this.punkteIst = punkteIst;
		this.subQuestion = subQuestion;
		this.testAntwort = testAntwort;
	}
}
