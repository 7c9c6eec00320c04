package daten.database;

import java.util.Vector;

import javax.persistence.*;

import letto.xml.XMLconfig;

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

	@OneToOne(mappedBy="inetLink")
	private Activity activity;

	@Column(length=1000)
	private String link;

	public InetLink() {
	}

	public InetLink(Activity parent, Node n, XMLconfig conf) {
		throw new UnsupportedOperationException("XML: class export and import (.lto) and Moodle XML");
	}

	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		throw new UnsupportedOperationException("XML: class export and import (.lto) and Moodle XML");
	}
}
