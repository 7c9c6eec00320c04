/*
 * Persisted link between a Question and the TestGruppe it sits in, holding its points and an
 * optional FragenGruppe that it shares with other test questions. The package-private constructor
 * rebuilds a TestFrage from an XML element that toXML wrote: it reads the points, the nested
 * question, and the group number and count. TestGruppe passes one map per group, so questions with
 * the same gruppeNr share one FragenGruppe instance. Equality and hash rest on the database id.
 */
package daten.database;

import at.letto.tools.LettoConfigDto;

import java.util.Map;
import java.util.Vector;

import javax.persistence.*;

import letto.xml.XMLconfig;
import letto.xml.XMLnode;

import lombok.Getter;
import lombok.Setter;

import org.w3c.dom.Node;

// Question placed in a test group with its points.
@Entity
@Table(name="testFrage")
@Getter @Setter
public class TestFrage {

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	@ManyToOne(cascade={ CascadeType.PERSIST, CascadeType.MERGE })
	@JoinColumn(name="idQuestion")
	private Question question;

	@ManyToOne
	@JoinColumn(name="idTestGruppe")
	private TestGruppe testGruppe;

	/**
	 * For a grouped question, TestGruppe.calcTestSum multiplies the first member's value by the
	 * group's anzahl.
	 */
	private double points;

	@ManyToOne(cascade={ CascadeType.PERSIST, CascadeType.MERGE })
	@JoinColumn(name="GRUPPEVONFRAGEN_ID")
	private FragenGruppe gruppeVonFragen;

	public TestFrage() {
	}

	public TestFrage(Question question, TestGruppe testGruppe) {
		this.question = question;
		this.testGruppe = testGruppe;
	}

	// the question as the export wrote it (Question.find resolves it on import)
	TestFrage(TestGruppe g, Node n, XMLconfig conf, LettoConfigDto cfg, Map<Integer, FragenGruppe> fgs) {
		testGruppe = g;
		for (Node c : XMLnode.getChildElements(n)) switch (c.getNodeName()) {
			case "points": points = XMLnode.getDoubleNode(c); break;
			case "question": question = new Question(null, c, cfg); break;
			case "gruppeNr":
				// The lookup is by number, so a second TestFrage with gruppeNr 2 in the same group
				// reuses the FragenGruppe created for the first; setNr then labels a newly created
				// one.
				gruppeVonFragen = fgs.computeIfAbsent(XMLnode.getIntNode(c), nr -> new FragenGruppe());
				gruppeVonFragen.setNr(XMLnode.getIntNode(c));
				break;
			// This relies on gruppeNr coming before gruppeAnzahl in the element, which is the
			// order toXML writes them in; without a preceding gruppeNr, gruppeVonFragen is still
			// null here.
			case "gruppeAnzahl": gruppeVonFragen.setAnzahl(XMLnode.getIntNode(c)); break;
		}
	}

	void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		xml.add(XMLnode.tab(tabs) + "<TestFrage>\n");
		xml.add(XMLnode.XMLDouble(tabs + 1, "points", points));
		if (question != null) question.toXML(xml, tabs + 1, conf);
		if (gruppeVonFragen != null) {
			xml.add(XMLnode.XMLInt(tabs + 1, "gruppeNr", gruppeVonFragen.getNr()));
			xml.add(XMLnode.XMLInt(tabs + 1, "gruppeAnzahl", gruppeVonFragen.getAnzahl()));
		}
		xml.add(XMLnode.tab(tabs) + "</TestFrage>\n");
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		// An unsaved entity (id 0) equals only itself, yet hashCode returns 0 for every unsaved
		// one.
		return id != 0 && id == ((TestFrage) obj).id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
