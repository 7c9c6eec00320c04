/*
 * Ties one teacher to one class and subject and owns the ordered activities and the class
 * assessments of that pairing. getName and getPath build labels from class, school year and
 * subject; checkRechte decides catalogue access from the owner and the guest-teacher rows. The XML
 * constructor rebuilds activities and assessments from an export and points each back at this
 * object, while toXML writes them filtered by export switches in XMLconfig.
 * getBeurteilungsKonfiguration picks the teacher's assessment schema, falling back to the default
 * one.
 */
package daten.database;

import at.letto.tools.LettoConfigDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

import letto.xml.XMLconfig;
import letto.xml.XMLnode;
import letto.xml.XMLsaveable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.w3c.dom.Node;

// Teacher x class x subject: root folder of a test tree
@Entity
@Table(name="lehrerKlasse")
@Getter @Setter @NoArgsConstructor
public class LehrerKlasse implements Activities, XMLsaveable {

	/**
	 * Result of checkRechte: no access, access as a listed guest teacher, or owner.
	 */
	public enum KatalogRechte { keineRechte, fremdLehrer, alleRechte }

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	@ManyToOne
	@JoinColumn(name="idKlasse")
	private Klasse klasse;

	@ManyToOne
	@JoinColumn(name="idGegenstand")
	private Gegenstand gegenstand;

	@ManyToOne
	@JoinColumn(name="idUser")
	private User user;

	/**
	 * orphanRemoval: taking a KatalogFremdlehrer out of this list deletes its row, so that teacher
	 * loses access.
	 */
	@OneToMany(mappedBy="lehrerKlasse", cascade=CascadeType.ALL, orphanRemoval=true)
	private List<KatalogFremdlehrer> fremdLehrer = new ArrayList<>();

	/**
	 * activities_ORDER stores the list position, so activities load and export in the order they
	 * were added.
	 */
	@OneToMany(mappedBy="lehrerKlasse", cascade=CascadeType.ALL)
	@OrderColumn(name="activities_ORDER")
	private List<Activity> activities = new ArrayList<>();

	@OneToMany(mappedBy="lehrerKlasse", cascade=CascadeType.ALL)
	private List<KlassenBeurteilung> klassenBeurteilungen = new ArrayList<>();

	private boolean disableKatalog;

	private String kurskennung;

	public static LehrerKlasse find(int id, EntityManager em) {
		return em.find(LehrerKlasse.class, id);
	}

	@Override
	public LehrerKlasse getLehrerKlasse() {
		return this;
	}

	@Override
	public String getName() {
		// Needs klasse and gegenstand set, else NullPointerException; class 4A with subject code M
		// gives "4A M".
		return klasse.getName() + " " + gegenstand.getKuerzel();
	}

	// <Schuljahr with '-' for '/'>/<Klasse>/<Gegenstand-Kürzel>, as the CONCAT of the test-tree queries
	public String getPath() {
		// The '/' of the school year name becomes '-' so it adds no path level; year name X/Y,
		// class 4A and code M give X-Y/4A/M.
		return klasse.getSchuljahr().getName().replace('/', '-') + "/" + klasse.getName() + "/" + gegenstand.getKuerzel();
	}

	@Override
	public String getPath(User u) {
		// The path is the same for every user.
		return getPath();
	}

	public KatalogRechte checkRechte(User u) {
		if (u == null) return KatalogRechte.keineRechte;
		// User.equals decides ownership; the owner gets alleRechte even when also listed as a
		// guest.
		if (u.equals(user)) return KatalogRechte.alleRechte;
		// Linear scan of the guest rows; the first match returns, so a user listed twice still
		// gets fremdLehrer.
		for (KatalogFremdlehrer f : fremdLehrer)
			if (u.equals(f.getUser())) return KatalogRechte.fremdLehrer;
		return KatalogRechte.keineRechte;
	}

	// schema of the teacher, else the default schema, else null
	public BeurteilungsConfig getBeurteilungsKonfiguration(EntityManager em) {
		// With several schemas for the teacher the first returned row wins; the query fixes no
		// order.
		List<BeurteilungsConfig> l = em.createQuery("SELECT b FROM BeurteilungsConfig b where b.user = :u", BeurteilungsConfig.class)
				.setParameter("u", user).getResultList();
		if (l.isEmpty())
			l = em.createQuery("SELECT b FROM BeurteilungsConfig b where b.defaultSchema = true", BeurteilungsConfig.class).getResultList();
		return l.isEmpty() ? null : l.get(0);
	}

	// The activities and class assessments of an .lto class export; they keep this object as their class.
	public LehrerKlasse(Node n, XMLconfig conf, LettoConfigDto cfg) {
		for (Node c : XMLnode.getChildElements(n)) {
			if (c.getNodeName().equals(Activity.XMLTAG)) {
				// Built with a null first argument and given this class afterwards; activities are
				// added in file order.
				Activity a = new Activity(null, c, conf, cfg);
				a.setLehrerKlasse(this);
				activities.add(a);
			}
			if (c.getNodeName().equals("KlassenBeurteilung")) klassenBeurteilungen.add(new KlassenBeurteilung(this, c, conf));
		}
	}

	// ExportAll=1: every activity; ExportTests=1: the tests and the folders (with all they hold);
	// ExportKlassenbeurteilungen=1: the class assessments.
	@Override
	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		// Only the value 1 switches an export on.
		boolean all = conf.getInt("ExportAll") == 1, tests = conf.getInt("ExportTests") == 1;
		xml.add(XMLnode.tab(tabs) + "<LehrerKlasse>\n");
		for (Activity a : activities)
			if (all || tests && (a.getTest() != null || a.isFolder())) a.toXML(xml, tabs + 1, conf);
		if (conf.getInt("ExportKlassenbeurteilungen") == 1)
			for (KlassenBeurteilung kb : klassenBeurteilungen) kb.toXML(xml, tabs + 1, conf);
		xml.add(XMLnode.tab(tabs) + "</LehrerKlasse>\n");
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		// Unsaved instances (id 0) equal only themselves.
		if (obj == null || getClass() != obj.getClass() || id == 0) return false;
		return id == ((LehrerKlasse) obj).id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
