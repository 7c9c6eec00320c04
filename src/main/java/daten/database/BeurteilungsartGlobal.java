/*
 * Persists global assessment types and moves them between databases as small XML references. The
 * XML constructor and toXML carry only id, name and visible; find then maps such a reference onto
 * a stored row, by id when source and target share a database, otherwise by name. findID and
 * findName run the named queries declared below and let getSingleResult throw when zero or several
 * rows match, and find turns those two exceptions into a fallback or null. Equality and hash code
 * rest on the generated id alone.
 */
package daten.database;

import java.util.Vector;
import at.letto.tools.dto.Selectable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.Table;

import letto.xml.XMLconfig;
import letto.xml.XMLnode;

import lombok.Getter;
import lombok.Setter;

import org.w3c.dom.Node;

// Global assessment mode (Test, Hausuebung, ...)
@Entity
@Table(name="beurteilungsartglobal")
@NamedQueries({
	@NamedQuery(name="BeurteilungsartGlobal.findAll", query="SELECT b FROM BeurteilungsartGlobal b"),
	@NamedQuery(name="BeurteilungsartGlobal.findID", query="SELECT b FROM BeurteilungsartGlobal b where b.id = :id"),
	@NamedQuery(name="BeurteilungsartGlobal.findName", query="SELECT b FROM BeurteilungsartGlobal b where b.name = :name")
})
@Getter @Setter
public class BeurteilungsartGlobal implements Selectable {

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	private String name;
	private boolean visible;
	private boolean testversuchAnlegen;
	// erlaubteVersuche, anonym and gesundheitsCheck are wrapper types, so a row may hold null for
	// them; none of the three goes into the XML.
	private Integer erlaubteVersuche;
	private Boolean anonym;
	private Boolean gesundheitsCheck;

	public BeurteilungsartGlobal() {
	}

	// reference (id and name) that the import resolves to the stored one; visible decides the imported test's visibility
	public BeurteilungsartGlobal(Node n, XMLconfig conf) {
		// Unknown children are ignored; a missing id leaves 0, a missing name leaves null and a
		// missing visible leaves false.
		for (Node c : XMLnode.getChildElements(n)) {
			if (c.getNodeName().equals("id")) id = XMLnode.getIntNode(c);
			if (c.getNodeName().equals("name")) name = XMLnode.getStringNode(c);
			if (c.getNodeName().equals("visible")) visible = XMLnode.getBooleanNode(c);
		}
	}

	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		xml.add(XMLnode.tab(tabs) + "<BeurteilungsartGlobal>\n" + XMLnode.XMLInt(tabs + 1, "id", id)
				+ XMLnode.XMLString(tabs + 1, "name", name) + XMLnode.XMLBoolean(tabs + 1, "visible", visible) + XMLnode.tab(tabs) + "</BeurteilungsartGlobal>\n");
	}

	// by id when sameDB, else (or if not found) by name; null if none or several
	public static BeurteilungsartGlobal find(BeurteilungsartGlobal b, boolean sameDB, EntityManager em) {
		if (b == null) return null;
		try {
			// With sameDB false this try does nothing; with sameDB true a missing or duplicated id
			// falls through to the name lookup, so a row with another id but the same name is
			// still found.
			if (sameDB) return findID(b.id, em);
		} catch (NoResultException | NonUniqueResultException e) {
		}
		try {
			return findName(b.name, em);
		} catch (NoResultException | NonUniqueResultException e) {
			return null;
		}
	}

	public static BeurteilungsartGlobal findID(int id, EntityManager em) {
		return em.createNamedQuery("BeurteilungsartGlobal.findID", BeurteilungsartGlobal.class).setParameter("id", id).getSingleResult();
	}

	public static BeurteilungsartGlobal findName(String name, EntityManager em) {
		return em.createNamedQuery("BeurteilungsartGlobal.findName", BeurteilungsartGlobal.class).setParameter("name", name).getSingleResult();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		// Unsaved objects (id 0) equal only themselves, so two new instances with the same name
		// are never equal.
		if (obj == null || getClass() != obj.getClass() || id == 0) return false;
		return id == ((BeurteilungsartGlobal) obj).id;
	}

	@Override
	public int hashCode() {
		// Matches equals; the id is assigned when the entity is persisted, so an unsaved object's
		// hash changes at that point.
		return id;
	}

	// label in selection lists
	@Override
	public String getText() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
