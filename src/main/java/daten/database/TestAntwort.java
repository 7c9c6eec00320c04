package daten.database;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.*;

import lombok.Getter;
import lombok.Setter;

// One submitted answer to a test question, with its points.
@Entity
@Table(name="testAntwort")
@Getter @Setter
public class TestAntwort {

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	@ManyToOne
	@JoinColumn(name="idTestDetail")
	private TestDetail testDetail;

	@Temporal(TemporalType.TIMESTAMP)
	private Date timestamp;

	private double points;

	// the entries of the student, entry i for subquestion i of the question
	@ElementCollection
	@OrderColumn
	private List<String> antworten = new ArrayList<>();

	/**
	 * No orphanRemoval: dropping an entry from the list leaves its row.
	 */
	@OneToMany(mappedBy="testAntwort", cascade=CascadeType.ALL)
	private List<TestAnswerSubQuestion> antwortenSubquestions = new ArrayList<>();
}
