package daten.database;

import at.letto.math.calculate.CalcErgebnis;
import at.letto.tools.enums.SQMODE;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.*;

import lombok.Getter;
import lombok.Setter;

// Part of a question with its own answers and points (grade, question scale).
@Entity
@Table(name="subquestion")
@Getter @Setter
public class SubQuestion {

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	@ManyToOne
	@JoinColumn(name="PARENT_ID")
	private Question parent;

	private String name;

	@Enumerated(EnumType.ORDINAL)
	private SQMODE mode;

	private String einheit;

	private double grade;

	@OneToMany(mappedBy="parent", cascade=CascadeType.ALL, orphanRemoval=true)
	@OrderColumn
	private List<Answer> answers = new ArrayList<>();

	public CalcErgebnis getErg() {
		throw new UnsupportedOperationException("The calculator and the question logic");
	}

	SubQuestion copy(Question q) {
		SubQuestion sq = new SubQuestion();
		sq.parent = q;
		sq.name = name;
		sq.mode = mode;
		sq.einheit = einheit;
		sq.grade = grade;
		for (Answer a : answers) sq.answers.add(a.copy(sq));
		return sq;
	}
}
