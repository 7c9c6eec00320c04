package daten.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.persistence.*;

import lombok.Getter;
import lombok.Setter;

// One question of a test inside one attempt, with the answers given to it.
@Entity
@Table(name="testDetails")
@NamedQuery(name="TestDetail.findAll", query="SELECT d FROM TestDetail d")
@Getter @Setter
public class TestDetail {

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	/**
	 * The column "question" refers to a TestFrage, not directly to a Question.
	 */
	@ManyToOne
	@JoinColumn(name="question")
	private TestFrage frage;

	@ManyToOne
	@JoinColumn(name="idTestVersuch")
	private TestVersuch testVersuch;

	@ManyToOne
	@JoinColumn(name="idUser")
	private User user;

	/**
	 * No orphanRemoval: removing an answer from the list keeps its row.
	 */
	@OneToMany(mappedBy="testDetail", cascade=CascadeType.ALL)
	private List<TestAntwort> testAntworten = new ArrayList<>();

	public TestDetail() {
	}

	// answer with the latest timestamp, null if there is none
	public TestAntwort getLastAnswer() {
		return testAntworten.stream()
				.max(Comparator.comparing(TestAntwort::getTimestamp, Comparator.nullsFirst(Comparator.naturalOrder())))
				.orElse(null);
	}
}
