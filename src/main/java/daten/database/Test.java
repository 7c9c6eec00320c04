package daten.database;

import at.letto.tools.LettoConfigDto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.persistence.*;

import letto.xml.XMLconfig;

import lombok.Getter;
import lombok.Setter;

import org.w3c.dom.Node;

// Test of an Activity: settings, groups (Reiter) of questions and the attempts of the students.
@Entity
@Table(name="tests")
@Getter @Setter
public class Test implements TestTreeObject, ActivityMember {

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	@OneToOne(mappedBy="test")
	private Activity activity;

	@ManyToOne
	@JoinColumn(name="mode")
	private BeurteilungsartGlobal mode;

	@ManyToOne
	private Beurteilungsart beurteilungsart;

	@ManyToOne(cascade={ CascadeType.PERSIST, CascadeType.MERGE })
	private Gruppierung gruppierung;

	@OneToMany(mappedBy="test", cascade=CascadeType.ALL, orphanRemoval=true)
	@OrderColumn
	private List<TestGruppe> testGruppe = new ArrayList<>();

	@OneToMany(mappedBy="test", cascade=CascadeType.ALL)
	private List<TestVersuch> testVersuche = new ArrayList<>();

	private boolean start, stop;
	@Temporal(TemporalType.TIMESTAMP)
	private Date testStart, testStop, testDatum;
	private int begrenzung, dauer;
	private boolean fragenMischen, antwortMischen, fixReihenfolge, pdfForStudent, onRamp, abzugBeiMehrfachantwort,
			testResults, dontLeave, focuslostOnSizeChange, feedback;
	private double gewichtung;
	private String password, beschreibung, testNr;

	public Test() {
	}

	public Test(Activity parent, Node n, XMLconfig conf, LettoConfigDto cfg) {
		throw new UnsupportedOperationException("XML: class export and import (.lto) and Moodle XML");
	}

	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		throw new UnsupportedOperationException("XML: class export and import (.lto) and Moodle XML");
	}

	public static Test find(int id, EntityManager em) {
		return em.find(Test.class, id);
	}

	// Copy without id, activity and attempts; groups, areas and test questions are copied.
	@Override
	public Test clone() {
		Test t = new Test();
		t.mode = mode; t.beurteilungsart = beurteilungsart;
		t.start = start; t.stop = stop; t.testStart = testStart; t.testStop = testStop; t.testDatum = testDatum;
		t.begrenzung = begrenzung; t.dauer = dauer; t.fragenMischen = fragenMischen; t.antwortMischen = antwortMischen;
		t.fixReihenfolge = fixReihenfolge; t.pdfForStudent = pdfForStudent; t.onRamp = onRamp;
		t.abzugBeiMehrfachantwort = abzugBeiMehrfachantwort; t.testResults = testResults; t.dontLeave = dontLeave;
		t.focuslostOnSizeChange = focuslostOnSizeChange; t.feedback = feedback; t.gewichtung = gewichtung;
		t.password = password; t.beschreibung = beschreibung; t.testNr = testNr;
		for (TestGruppe g : testGruppe) t.testGruppe.add(g.copy(t, null));
		return t;
	}

	public String getModeName() {
		return mode != null ? mode.getName() : "";
	}

	public boolean isVisible() {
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
		return id != 0 && id == ((Test) obj).id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
