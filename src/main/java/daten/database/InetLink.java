/*
 * Maps a web address attached to one Activity and copies it to and from a Link XML element.
 */
package daten.database;

import java.util.Vector;

import javax.persistence.*;

import letto.xml.XMLconfig;
import letto.xml.XMLnode;

import lombok.Getter;
import lombok.Setter;

import org.w3c.dom.Node;

// Web link of an Activity.
@Entity
@Table(name="inetLink")
@Getter @Setter
public class InetLink {

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	/**
	 * Inverse of the one-to-one on Activity.inetLink, so the key column lives on the activity
	 * side.
	 */
	@OneToOne(mappedBy="inetLink")
	private Activity activity;

	@Column(length=1000)
	private String link;

	public InetLink() {
	}

	/**
	 * Sets the back reference to the given activity and reads only the link child; a missing one
	 * leaves link null.
	 */
	public InetLink(Activity parent, Node n, XMLconfig conf) {
		activity = parent;
		for (Node c : XMLnode.getChildElements(n))
			if (c.getNodeName().equals("link")) link = XMLnode.getStringNode(c);
	}

	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		xml.add(XMLnode.tab(tabs) + "<Link>\n");
		xml.add(XMLnode.XMLString(tabs + 1, "link", link));
		xml.add(XMLnode.tab(tabs) + "</Link>\n");
	}
}
