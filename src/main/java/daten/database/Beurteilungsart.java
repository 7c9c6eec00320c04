/*
 * Entity of one assessment type inside a BeurteilungsConfig, linked to a global type and a
 * BeurtGruppe and owning its Bewertungen; only its id and bezeichnung are exchanged as XML.
 */
package daten.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import letto.xml.XMLconfig;
import letto.xml.XMLnode;

import lombok.Getter;
import lombok.Setter;

import org.w3c.dom.Node;

// Assessment type within a schema
@Entity
@Table(name="beurteilungsart")
@Getter @Setter
public class Beurteilungsart {

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	private String bezeichnung;
	private double gewichtung;
	private boolean prozAnzeige;
	private boolean prozVisible;
	private String subBeurteilungen;
	private boolean zwischenNoten;

	@ManyToOne
	@JoinColumn(name="idConfig")
	private BeurteilungsConfig beurteilungsConfig;

	@ManyToOne
	@JoinColumn(name="idBeurteilungsart")
	private BeurteilungsartGlobal beurteilungsartGlobal;

	@ManyToOne
	private BeurtGruppe beurtGruppe;

	/**
	 * All persistence operations cascade to the Bewertungen, which are owned by their
	 * beurteilungsart field.
	 */
	@OneToMany(mappedBy="beurteilungsart", cascade=CascadeType.ALL)
	private List<Bewertungen> bewertungen = new ArrayList<>();

	/**
	 * JPA needs a no-argument constructor to create entities when loading them.
	 */
	public Beurteilungsart() {
	}

	// reference (id and bezeichnung) that the import resolves to the stored one
	public Beurteilungsart(Node n, XMLconfig conf) {
		// Only the id and bezeichnung children are read; every other field keeps its default, and
		// the id is taken from the XML.
		for (Node c : XMLnode.getChildElements(n)) {
			if (c.getNodeName().equals("id")) id = XMLnode.getIntNode(c);
			if (c.getNodeName().equals("bezeichnung")) bezeichnung = XMLnode.getStringNode(c);
		}
	}

	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		// Writes, as one string added to xml, the same two elements that the XML constructor
		// reads.
		xml.add(XMLnode.tab(tabs) + "<Beurteilungsart>\n" + XMLnode.XMLInt(tabs + 1, "id", id)
				+ XMLnode.XMLString(tabs + 1, "bezeichnung", bezeichnung) + XMLnode.tab(tabs) + "</Beurteilungsart>\n");
	}
}
