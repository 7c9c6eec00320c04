package daten.database;

import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.calculate.CalcError;
import at.letto.math.calculate.params.CalcParams;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.math.enums.CALCMODE;
import at.letto.tools.enums.SQMODE;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.persistence.*;

import letto.xml.XMLnode;

import lombok.Getter;
import lombok.Setter;

import org.w3c.dom.Node;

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

	/**
	 * Stored as an ordinal, so reordering SQMODE constants changes the meaning of existing rows.
	 */
	@Enumerated(EnumType.ORDINAL)
	private SQMODE mode;

	private String einheit;

	private double grade;

	/**
	 * Ordered; the first answer is the reference for calc and richtig.
	 */
	@OneToMany(mappedBy="parent", cascade=CascadeType.ALL, orphanRemoval=true)
	@OrderColumn
	private List<Answer> answers = new ArrayList<>();

	// result on the loaded dataset row (null without answers) and the entry loaded by Question.setAnswers
	@Transient
	private CalcErgebnis erg;
	@Transient
	private String antwort;

	// The result is the first answer's result name or formula (maxima), else its answer, over the question's values.
	void calc(CalcParams p) {
		// Without answers the result is null, and richtig then always returns false.
		Answer a = answers.isEmpty() ? null : answers.get(0);
		// A null or blank maxima falls back to the answer text.
		erg = a == null ? null : CalcErgebnis.parse(a.getMaxima() != null && !a.getMaxima().isBlank() ? a.getMaxima() : a.getAnswer(), p);
	}

	// A numeric result must be met within the first answer's relative tolerance (empty = 0), any other equals the answer text.
	boolean richtig() {
		// No entry or no result means wrong.
		if (antwort == null || erg == null) return false;
		Answer a = answers.get(0);
		// A result that is a CalcError is compared as trimmed text with the first answer.
		if (erg instanceof CalcError) return antwort.trim().equals(a.getAnswer().trim());
		// A tolerance that is not a number throws NumberFormatException.
		double tol = a.getTolerance() == null || a.getTolerance().isBlank() ? 0 : Double.parseDouble(a.getTolerance());
		// The entry is parsed without the question's values, so it is compared as the plain value
		// given.
		return CalcErgebnis.parse(antwort, new CalcParams(ZielEinheit.OPTMODE.NUMERIC, CALCMODE.LOESUNG)).gleich(erg, tol);
	}

	static SubQuestion fromXML(Question q, Node n) {
		SubQuestion sq = new SubQuestion();
		sq.parent = q;
		for (Node c : XMLnode.getChildElements(n)) switch (c.getNodeName()) {
			case "name": sq.name = XMLnode.getStringNode(c); break;
			// An unknown mode name throws IllegalArgumentException.
			case "mode": sq.mode = SQMODE.valueOf(XMLnode.getStringNode(c)); break;
			case "einheit": sq.einheit = XMLnode.getStringNode(c); break;
			case "grade": sq.grade = XMLnode.getDoubleNode(c); break;
			case "Answer": sq.answers.add(Answer.fromXML(sq, c)); break;
		}
		return sq;
	}

	void toXML(Vector<String> xml, int tabs) {
		xml.add(XMLnode.tab(tabs) + "<SubQuestion>\n");
		xml.add(XMLnode.XMLString(tabs + 1, "name", name));
		// Left out when null, and fromXML then leaves the mode null.
		if (mode != null) xml.add(XMLnode.XMLString(tabs + 1, "mode", mode.name()));
		xml.add(XMLnode.XMLString(tabs + 1, "einheit", einheit));
		xml.add(XMLnode.XMLDouble(tabs + 1, "grade", grade));
		for (Answer a : answers) a.toXML(xml, tabs + 1);
		xml.add(XMLnode.tab(tabs) + "</SubQuestion>\n");
	}

	/**
	 * The copy has no id, and its answers are copied with it as the parent.
	 */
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
