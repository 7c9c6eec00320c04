/*
 * Maps a competence text with basic and extended knowledge for one department and school type, and
 * is the target of assessment levels, subquestion levels, learning contents, descriptors and
 * categories. Only the assessment links cascade on persist; the other lists are inverse sides
 * filled by their owning entities. For export it writes just id and kompetenz, which the XML
 * constructor reads back into an unsaved reference; findID and find then locate a stored row by
 * key or by exact text.
 */
package daten.database;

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
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import letto.xml.XMLconfig;
import letto.xml.XMLnode;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.w3c.dom.Node;

// Competence of a department and school type
@Entity
@Table(name="kompetenz")
@Getter @Setter @NoArgsConstructor
public class Kompetenz {

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	private String kompetenz;

	@Lob
	private String basiswissen;

	@Lob
	private String erweiterungswissen;

	@ManyToOne
	@JoinColumn(name="idAbteilung")
	private Abteilung abteilung;

	@ManyToOne
	@JoinColumn(name="idSchultyp")
	private SchulTyp schultyp;

	/**
	 * Persisting a Kompetenz also persists new KompetenzBeurteilung objects in this list; each
	 * one's kompetenz field must point back here for the key to be stored.
	 */
	@OneToMany(mappedBy="kompetenz", cascade=CascadeType.PERSIST)
	private List<KompetenzBeurteilung> beurteilungsLink = new ArrayList<>();

	@OneToMany(mappedBy="kompetenz")
	private List<KompetenzSubquestion> subQuestionsLink = new ArrayList<>();

	/**
	 * Owned by Lehrinhalt.kompetenzen, like the next two lists by Deskriptor and Category; edit
	 * the owning side to change the join tables.
	 */
	@ManyToMany(mappedBy="kompetenzen")
	private List<Lehrinhalt> lehrinhalte = new ArrayList<>();

	@ManyToMany(mappedBy="kompetenzen")
	private List<Deskriptor> deskriptoren = new ArrayList<>();

	@ManyToMany(mappedBy="kompetenzen")
	private List<Category> kompetenzCategories = new ArrayList<>();

	public Kompetenz(String kompetenz, Abteilung abteilung, SchulTyp schultyp) {
		this.kompetenz = kompetenz;
		this.abteilung = abteilung;
		this.schultyp = schultyp;
	}

	// reference (id and kompetenz) that the import resolves to the stored one
	public Kompetenz(Node n, XMLconfig conf) {
		for (Node c : XMLnode.getChildElements(n)) {
			// Only id and kompetenz are read; basiswissen, erweiterungswissen and the links stay
			// empty.
			if (c.getNodeName().equals("id")) id = XMLnode.getIntNode(c);
			if (c.getNodeName().equals("kompetenz")) kompetenz = XMLnode.getStringNode(c);
		}
	}

	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		xml.add(XMLnode.tab(tabs) + "<Kompetenz>\n" + XMLnode.XMLInt(tabs + 1, "id", id)
				+ XMLnode.XMLString(tabs + 1, "kompetenz", kompetenz) + XMLnode.tab(tabs) + "</Kompetenz>\n");
	}

	public static Kompetenz findID(int id, EntityManager em) {
		// Returns null when no row has this id, unlike find, which throws.
		return em.find(Kompetenz.class, id);
	}

	// throws if the text is not found exactly once
	public static Kompetenz find(String kompetenz, EntityManager em) {
		// Exact text match: NoResultException when none matches, NonUniqueResultException when two
		// rows share the text.
		return em.createQuery("SELECT k FROM Kompetenz k where k.kompetenz = :k", Kompetenz.class)
				.setParameter("k", kompetenz).getSingleResult();
	}
}
