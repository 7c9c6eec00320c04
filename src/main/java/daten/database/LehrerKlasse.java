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

	@OneToMany(mappedBy="lehrerKlasse", cascade=CascadeType.ALL, orphanRemoval=true)
	private List<KatalogFremdlehrer> fremdLehrer = new ArrayList<>();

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
		return klasse.getName() + " " + gegenstand.getKuerzel();
	}

	// <Schuljahr with '-' for '/'>/<Klasse>/<Gegenstand-Kürzel>, as the CONCAT of the test-tree queries
	public String getPath() {
		return klasse.getSchuljahr().getName().replace('/', '-') + "/" + klasse.getName() + "/" + gegenstand.getKuerzel();
	}

	@Override
	public String getPath(User u) {
		return getPath();
	}

	public KatalogRechte checkRechte(User u) {
		if (u == null) return KatalogRechte.keineRechte;
		if (u.equals(user)) return KatalogRechte.alleRechte;
		for (KatalogFremdlehrer f : fremdLehrer)
			if (u.equals(f.getUser())) return KatalogRechte.fremdLehrer;
		return KatalogRechte.keineRechte;
	}

	// schema of the teacher, else the default schema, else null
	public BeurteilungsConfig getBeurteilungsKonfiguration(EntityManager em) {
		List<BeurteilungsConfig> l = em.createQuery("SELECT b FROM BeurteilungsConfig b where b.user = :u", BeurteilungsConfig.class)
				.setParameter("u", user).getResultList();
		if (l.isEmpty())
			l = em.createQuery("SELECT b FROM BeurteilungsConfig b where b.defaultSchema = true", BeurteilungsConfig.class).getResultList();
		return l.isEmpty() ? null : l.get(0);
	}

	public LehrerKlasse(Node n, XMLconfig conf, LettoConfigDto cfg) {
		throw new UnsupportedOperationException("XML: class export and import (.lto) and Moodle XML");
	}

	@Override
	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		throw new UnsupportedOperationException("XML: class export and import (.lto) and Moodle XML");
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass() || id == 0) return false;
		return id == ((LehrerKlasse) obj).id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
