package daten.database;

import at.letto.tools.LettoConfigDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.persistence.*;

import letto.xml.XMLconfig;
import letto.xml.XMLnode;

import lombok.Getter;
import lombok.Setter;

import org.w3c.dom.Node;

// Group (Reiter) of a test, or an area (Bereich) of a group when parent is set.
@Entity
@Table(name="testGruppe")
@Getter @Setter
public class TestGruppe implements TestTreeObject {

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	private String gruppenName;

	// set for groups only; an area reaches its test through parent (see getTest)
	@ManyToOne
	private Test test;

	@ManyToOne
	private TestGruppe parent;

	@OneToMany(mappedBy="parent", cascade=CascadeType.ALL, orphanRemoval=true)
	@OrderColumn
	private List<TestGruppe> bereiche = new ArrayList<>();

	private double prozentBereich, prozentForPositiv;

	@OneToMany(mappedBy="testGruppe", cascade=CascadeType.ALL, orphanRemoval=true)
	@OrderColumn(name="testFragen_ORDER")
	private List<TestFrage> testFragen = new ArrayList<>();

	public TestGruppe() {
	}

	// group of test t (p null) or area of p; question groups are matched by their nr
	TestGruppe(Test t, TestGruppe p, Node n, XMLconfig conf, LettoConfigDto cfg) {
		// An area keeps test null and reaches its test through parent in getTest.
		test = p == null ? t : null;
		parent = p;
		// One map per group or area, so a gruppeNr joins only questions of this node, never those
		// of its areas.
		Map<Integer, FragenGruppe> fgs = new HashMap<>();
		for (Node c : XMLnode.getChildElements(n)) switch (c.getNodeName()) {
			case "gruppenName": gruppenName = XMLnode.getStringNode(c); break;
			case "prozentBereich": prozentBereich = XMLnode.getDoubleNode(c); break;
			case "prozentForPositiv": prozentForPositiv = XMLnode.getDoubleNode(c); break;
			case "TestFrage": testFragen.add(new TestFrage(this, c, conf, cfg, fgs)); break;
			// Passing t does not set test on the area, because the area gets this as parent.
			case "TestGruppe": bereiche.add(new TestGruppe(t, this, c, conf, cfg)); break;
		}
	}

	void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		xml.add(XMLnode.tab(tabs) + "<TestGruppe>\n");
		xml.add(XMLnode.XMLString(tabs + 1, "gruppenName", gruppenName));
		xml.add(XMLnode.XMLDouble(tabs + 1, "prozentBereich", prozentBereich));
		xml.add(XMLnode.XMLDouble(tabs + 1, "prozentForPositiv", prozentForPositiv));
		// Questions are written before areas; reading accepts either order, since it dispatches on
		// the element name.
		for (TestFrage tf : testFragen) tf.toXML(xml, tabs + 1, conf);
		for (TestGruppe b : bereiche) b.toXML(xml, tabs + 1, conf);
		xml.add(XMLnode.tab(tabs) + "</TestGruppe>\n");
	}

	public static TestGruppe find(int id, EntityManager em) {
		return em.find(TestGruppe.class, id);
	}

	public Test getTest() {
		return parent != null ? parent.getTest() : test;
	}

	public boolean isBereich() {
		return parent != null;
	}

	@Override
	public String getName() {
		return gruppenName;
	}

	// Path of the node in the test tree: a group has its own node only when the test has several groups.
	@Override
	public String getPath(User u) {
		if (parent != null) return parent.getPath(u) + "/" + gruppenName;
		// With only one group in the test, the group shares the test's path and gets no node of
		// its own.
		return test.getTestGruppe().size() > 1 ? test.getPath(u) + "/" + gruppenName : test.getPath(u);
	}

	// Letter of the group for printouts: A for the first group of the test, B for the second, ...
	public String getGruppenBuchstabe() {
		if (parent != null) return parent.getGruppenBuchstabe();
		// The index in the test's group list gives the letter: index 0 gives A, index 2 gives C.
		return test == null ? "" : "" + (char) ('A' + test.getTestGruppe().indexOf(this));
	}

	// Questions in order: one list per FragenGruppe (its members), a single-element list per ungrouped question.
	public List<List<TestFrage>> getFragenGruppierungen() {
		List<List<TestFrage>> ret = new ArrayList<>();
		Map<FragenGruppe, List<TestFrage>> gr = new HashMap<>();
		for (TestFrage tf : testFragen) {
			FragenGruppe fg = tf.getGruppeVonFragen();
			// Members of one FragenGruppe go into the list of its first question even when they
			// are not adjacent, so list order follows first occurrences.
			List<TestFrage> l = fg != null ? gr.get(fg) : null;
			if (l == null) {
				ret.add(l = new ArrayList<>());
				if (fg != null) gr.put(fg, l);
			}
			l.add(tf);
		}
		return ret;
	}

	// Maximum points: ungrouped questions count once, a FragenGruppe counts anzahl times; plus the areas.
	public double calcTestSum() {
		double sum = 0;
		for (List<TestFrage> l : getFragenGruppierungen()) {
			FragenGruppe fg = l.get(0).getGruppeVonFragen();
			// A group counts with the points of its first member; for example anzahl 2 with 3
			// points adds 6.
			sum += (fg != null ? fg.getAnzahl() : 1) * l.get(0).getPoints();
		}
		for (TestGruppe b : bereiche) sum += b.calcTestSum();
		return sum;
	}

	// Copy below test t (group) or parent p (area), with areas, test questions and question groups.
	TestGruppe copy(Test t, TestGruppe p) {
		TestGruppe g = new TestGruppe();
		g.test = p == null ? t : null;
		g.parent = p;
		g.gruppenName = gruppenName;
		g.prozentBereich = prozentBereich;
		g.prozentForPositiv = prozentForPositiv;
		Map<FragenGruppe, FragenGruppe> fgs = new HashMap<>();
		for (TestFrage tf : testFragen) {
			TestFrage c = new TestFrage(tf.getQuestion(), g);
			c.setPoints(tf.getPoints());
			// computeIfAbsent gives questions that shared a FragenGruppe one shared copy, not one
			// copy each.
			c.setGruppeVonFragen(tf.getGruppeVonFragen() == null ? null : fgs.computeIfAbsent(tf.getGruppeVonFragen(), FragenGruppe::copy));
			g.testFragen.add(c);
		}
		// The copied area receives g as parent, so its test stays null.
		for (TestGruppe b : bereiche) g.bereiche.add(b.copy(t, g));
		return g;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		// Unsaved groups (id 0) equal only themselves; hashCode is 0 for all of them until the id
		// is generated.
		return id != 0 && id == ((TestGruppe) obj).id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
