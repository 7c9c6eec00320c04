/*
 * Maps a class-wide assessment: one Activity of a LehrerKlasse, optionally tied to a competence
 * and a global assessment type. For export and import it writes and reads only those two links,
 * each as the reference element of Kompetenz.toXML and BeurteilungsartGlobal.toXML, so the import
 * has to resolve them to stored rows afterwards.
 */
package daten.database;

import java.util.Vector;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import letto.xml.XMLconfig;
import letto.xml.XMLnode;

import lombok.Getter;
import lombok.Setter;

import org.w3c.dom.Node;

// Class-wide assessment activity of a LehrerKlasse
@Entity
@Table(name="klassenBeurteilung")
@Getter @Setter
public class KlassenBeurteilung {

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	/**
	 * Owning one-to-one: the key idActivity sits in this table.
	 */
	@OneToOne
	@JoinColumn(name="idActivity")
	private Activity activity;

	@ManyToOne
	@JoinColumn(name="idLehrerKlasse")
	private LehrerKlasse lehrerKlasse;

	@ManyToOne
	@JoinColumn(name="idKompetenz")
	private Kompetenz selKompetenz;

	@ManyToOne
	@JoinColumn(name="idBeurteilungsartGlobal")
	private BeurteilungsartGlobal beurteilungsartGlobal;

	public KlassenBeurteilung() {
	}

	// competence and assessment type as references (id and text) that the import resolves
	public KlassenBeurteilung(LehrerKlasse lk, Node n, XMLconfig conf) {
		// The activity is neither exported nor read here, so an imported object has activity null
		// until it is set.
		lehrerKlasse = lk;
		for (Node c : XMLnode.getChildElements(n)) {
			if (c.getNodeName().equals("Kompetenz")) selKompetenz = new Kompetenz(c, conf);
			if (c.getNodeName().equals("BeurteilungsartGlobal")) beurteilungsartGlobal = new BeurteilungsartGlobal(c, conf);
		}
	}

	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		xml.add(XMLnode.tab(tabs) + "<KlassenBeurteilung>\n");
		// Absent links are skipped, so the element may be empty; reading it back then leaves both
		// fields null.
		if (selKompetenz != null) selKompetenz.toXML(xml, tabs + 1, conf);
		if (beurteilungsartGlobal != null) beurteilungsartGlobal.toXML(xml, tabs + 1, conf);
		xml.add(XMLnode.tab(tabs) + "</KlassenBeurteilung>\n");
	}
}
