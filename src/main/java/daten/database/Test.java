/*
 * Entity for one test: its settings, its mode and assessment type, its ordered groups of questions
 * and its attempts. The XML constructor reads by element name, so it accepts any order and keeps
 * defaults for missing elements; toXML writes every setting back. Name, class, teacher class and
 * path come through the linked Activity and fall back to null or "" without one. Equality and hash
 * rest on the generated id.
 */
package daten.database;

import at.letto.tools.LettoConfigDto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.persistence.*;

import letto.xml.XMLconfig;
import letto.xml.XMLnode;

import lombok.Getter;
import lombok.Setter;

import org.w3c.dom.Node;

// Test of an Activity: settings, groups (Reiter) of questions and the attempts of the students.
@Entity
@Table(name="tests")
@Getter @Setter
public class Test implements TestTreeObject, ActivityMember {

	/**
	 * Stays 0 until JPA persists the row, and equals treats 0 as not yet saved.
	 */
	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	/**
	 * Activity owns this one-to-one link, so setting only this side does not store it.
	 */
	@OneToOne(mappedBy="test")
	private Activity activity;

	/**
	 * The join column named mode holds the BeurteilungsartGlobal id; getModeName and isVisible
	 * handle null.
	 */
	@ManyToOne
	@JoinColumn(name="mode")
	private BeurteilungsartGlobal mode;

	@ManyToOne
	private Beurteilungsart beurteilungsart;

	/**
	 * Only persist and merge cascade, so a new grouping is saved with the test but is not removed
	 * with it.
	 */
	@ManyToOne(cascade={ CascadeType.PERSIST, CascadeType.MERGE })
	private Gruppierung gruppierung;

	/**
	 * Removing a group from this list deletes its row, and the order column stores the list order.
	 */
	@OneToMany(mappedBy="test", cascade=CascadeType.ALL, orphanRemoval=true)
	@OrderColumn
	private List<TestGruppe> testGruppe = new ArrayList<>();

	/**
	 * Without orphanRemoval, removing an attempt from this list leaves its row in the table.
	 */
	@OneToMany(mappedBy="test", cascade=CascadeType.ALL)
	private List<TestVersuch> testVersuche = new ArrayList<>();

	private boolean start, stop;
	/**
	 * toXML writes these as epoch milliseconds, and the XML constructor rebuilds them with new
	 * Date(long).
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date testStart, testStop, testDatum;
	private int begrenzung, dauer;
	private boolean fragenMischen, antwortMischen, fixReihenfolge, pdfForStudent, onRamp, abzugBeiMehrfachantwort,
			testResults, dontLeave, focuslostOnSizeChange, feedback;
	private double gewichtung;
	private String password, beschreibung, testNr;

	public Test() {
	}

	// Mode and assessment type come as references (id and name; the mode also its visible) for the import to resolve; no attempts.
	public Test(Activity parent, Node n, XMLconfig conf, LettoConfigDto cfg) {
		activity = parent;
		// Unknown element names fall through the switch; gruppierung and attempts are never read,
		// so they stay unset or empty.
		for (Node c : XMLnode.getChildElements(n)) switch (c.getNodeName()) {
			case "BeurteilungsartGlobal": mode = new BeurteilungsartGlobal(c, conf); break;
			case "Beurteilungsart": beurteilungsart = new Beurteilungsart(c, conf); break;
			// Groups are added in document order, which the order column then keeps.
			case "TestGruppe": testGruppe.add(new TestGruppe(this, null, c, conf, cfg)); break;
			case "start": start = XMLnode.getBooleanNode(c); break;
			case "stop": stop = XMLnode.getBooleanNode(c); break;
			// Expects the millisecond value that toXML writes, for example 0 gives the epoch
			// start.
			case "testStart": testStart = new Date(XMLnode.getLongNode(c)); break;
			case "testStop": testStop = new Date(XMLnode.getLongNode(c)); break;
			case "testDatum": testDatum = new Date(XMLnode.getLongNode(c)); break;
			case "begrenzung": begrenzung = XMLnode.getIntNode(c); break;
			case "dauer": dauer = XMLnode.getIntNode(c); break;
			case "fragenMischen": fragenMischen = XMLnode.getBooleanNode(c); break;
			case "antwortMischen": antwortMischen = XMLnode.getBooleanNode(c); break;
			case "fixReihenfolge": fixReihenfolge = XMLnode.getBooleanNode(c); break;
			case "pdfForStudent": pdfForStudent = XMLnode.getBooleanNode(c); break;
			case "onRamp": onRamp = XMLnode.getBooleanNode(c); break;
			case "abzugBeiMehrfachantwort": abzugBeiMehrfachantwort = XMLnode.getBooleanNode(c); break;
			case "testResults": testResults = XMLnode.getBooleanNode(c); break;
			case "dontLeave": dontLeave = XMLnode.getBooleanNode(c); break;
			case "focuslostOnSizeChange": focuslostOnSizeChange = XMLnode.getBooleanNode(c); break;
			case "feedback": feedback = XMLnode.getBooleanNode(c); break;
			case "gewichtung": gewichtung = XMLnode.getDoubleNode(c); break;
			case "password": password = XMLnode.getStringNode(c); break;
			case "beschreibung": beschreibung = XMLnode.getStringNode(c); break;
			case "testNr": testNr = XMLnode.getStringNode(c); break;
		}
	}

	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		// Child elements are indented one level deeper than the Test element.
		int t = tabs + 1;
		xml.add(XMLnode.tab(tabs) + "<Test>\n");
		if (mode != null) mode.toXML(xml, t, conf);
		if (beurteilungsart != null) beurteilungsart.toXML(xml, t, conf);
		for (TestGruppe g : testGruppe) g.toXML(xml, t, conf);
		xml.add(XMLnode.XMLBoolean(t, "start", start));
		xml.add(XMLnode.XMLBoolean(t, "stop", stop));
		// Null dates are left out, so an import leaves them null.
		if (testStart != null) xml.add(XMLnode.XMLInt(t, "testStart", testStart.getTime()));
		if (testStop != null) xml.add(XMLnode.XMLInt(t, "testStop", testStop.getTime()));
		if (testDatum != null) xml.add(XMLnode.XMLInt(t, "testDatum", testDatum.getTime()));
		xml.add(XMLnode.XMLInt(t, "begrenzung", begrenzung));
		xml.add(XMLnode.XMLInt(t, "dauer", dauer));
		xml.add(XMLnode.XMLBoolean(t, "fragenMischen", fragenMischen));
		xml.add(XMLnode.XMLBoolean(t, "antwortMischen", antwortMischen));
		xml.add(XMLnode.XMLBoolean(t, "fixReihenfolge", fixReihenfolge));
		xml.add(XMLnode.XMLBoolean(t, "pdfForStudent", pdfForStudent));
		xml.add(XMLnode.XMLBoolean(t, "onRamp", onRamp));
		xml.add(XMLnode.XMLBoolean(t, "abzugBeiMehrfachantwort", abzugBeiMehrfachantwort));
		xml.add(XMLnode.XMLBoolean(t, "testResults", testResults));
		xml.add(XMLnode.XMLBoolean(t, "dontLeave", dontLeave));
		xml.add(XMLnode.XMLBoolean(t, "focuslostOnSizeChange", focuslostOnSizeChange));
		xml.add(XMLnode.XMLBoolean(t, "feedback", feedback));
		xml.add(XMLnode.XMLDouble(t, "gewichtung", gewichtung));
		xml.add(XMLnode.XMLString(t, "password", password));
		xml.add(XMLnode.XMLString(t, "beschreibung", beschreibung));
		xml.add(XMLnode.XMLString(t, "testNr", testNr));
		xml.add(XMLnode.tab(tabs) + "</Test>\n");
	}

	/**
	 * Looks up by primary key and returns null when no row exists.
	 */
	public static Test find(int id, EntityManager em) {
		return em.find(Test.class, id);
	}

	// Copy without id, activity and attempts; groups, areas and test questions are copied.
	@Override
	public Test clone() {
		// A fresh object with id 0, so it never equals the original or any saved test.
		Test t = new Test();
		// Mode and assessment type are shared references, not copies; gruppierung is not carried
		// over.
		t.mode = mode; t.beurteilungsart = beurteilungsart;
		t.start = start; t.stop = stop; t.testStart = testStart; t.testStop = testStop; t.testDatum = testDatum;
		t.begrenzung = begrenzung; t.dauer = dauer; t.fragenMischen = fragenMischen; t.antwortMischen = antwortMischen;
		t.fixReihenfolge = fixReihenfolge; t.pdfForStudent = pdfForStudent; t.onRamp = onRamp;
		t.abzugBeiMehrfachantwort = abzugBeiMehrfachantwort; t.testResults = testResults; t.dontLeave = dontLeave;
		t.focuslostOnSizeChange = focuslostOnSizeChange; t.feedback = feedback; t.gewichtung = gewichtung;
		t.password = password; t.beschreibung = beschreibung; t.testNr = testNr;
		// Each group copy gets the new test as owner, so the copied structure points at the clone.
		for (TestGruppe g : testGruppe) t.testGruppe.add(g.copy(t, null));
		return t;
	}

	public String getModeName() {
		return mode != null ? mode.getName() : "";
	}

	public boolean isVisible() {
		// A test without a mode counts as not visible.
		return mode != null && mode.isVisible();
	}

	@Override
	public String getName() {
		return activity != null ? activity.getName() : null;
	}

	public LehrerKlasse getLehrerKlasse() {
		return activity != null ? activity.getLehrerKlasse() : null;
	}

	public Klasse getKlasse() {
		return activity != null ? activity.getKlasse() : null;
	}

	@Override
	public String getPath(User u) {
		return activity != null ? activity.getPath(u) : "";
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		// Two unsaved tests (id 0) are equal only when they are the same object.
		return id != 0 && id == ((Test) obj).id;
	}

	@Override
	public int hashCode() {
		// Consistent with equals: equal tests share an id, and all unsaved tests hash to 0.
		return id;
	}
}
