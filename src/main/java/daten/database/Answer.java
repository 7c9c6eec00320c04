/*
 * Answer entity of a SubQuestion that reads itself from and writes itself to the question XML and
 * copies itself onto another subquestion.
 */
package daten.database;

import java.util.Vector;

import javax.persistence.*;

import letto.xml.XMLnode;

import lombok.Getter;
import lombok.Setter;

import org.w3c.dom.Node;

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

	/**
	 * Unknown child elements are skipped; missing ones keep their defaults, "" for answer, text
	 * and maxima and null for einheit and tolerance.
	 */
	static Answer fromXML(SubQuestion sq, Node n) {
		Answer a = new Answer();
		a.parent = sq;
		for (Node c : XMLnode.getChildElements(n)) switch (c.getNodeName()) {
			case "answer": a.answer = XMLnode.getStringNode(c); break;
			case "text": a.text = XMLnode.getCDataNode(c); break;
			case "einheit": a.einheit = XMLnode.getStringNode(c); break;
			case "tolerance": a.tolerance = XMLnode.getStringNode(c); break;
			case "maxima": a.maxima = XMLnode.getCDataNode(c); break;
		}
		return a;
	}

	/**
	 * Writes the five fields in fixed order, text and maxima as CDATA so markup in them survives;
	 * fromXML reads these element names back.
	 */
	void toXML(Vector<String> xml, int tabs) {
		xml.add(XMLnode.tab(tabs) + "<Answer>\n");
		xml.add(XMLnode.XMLString(tabs + 1, "answer", answer));
		xml.add(XMLnode.XMLCData(tabs + 1, "text", text));
		xml.add(XMLnode.XMLString(tabs + 1, "einheit", einheit));
		xml.add(XMLnode.XMLString(tabs + 1, "tolerance", tolerance));
		xml.add(XMLnode.XMLCData(tabs + 1, "maxima", maxima));
		xml.add(XMLnode.tab(tabs) + "</Answer>\n");
	}

	/**
	 * Copies every field except id, which stays 0, and attaches the copy to sq.
	 */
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
