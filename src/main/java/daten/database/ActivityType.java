/*
 * Stores an activity kind, identified by its description text; Activity's type checks compare this
 * text against "Folder", "Test", "Dokument" and "InetLink". find maps a given type, such as one
 * read from XML, to a stored row. The XML constructor and toXML read and write id, description and
 * imageName as child elements.
 */
package daten.database;

import java.util.List;
import java.util.Vector;

import javax.persistence.CascadeType;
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
import javax.persistence.OneToMany;
import javax.persistence.Table;

import letto.xml.XMLconfig;
import letto.xml.XMLnode;
import letto.xml.XMLsaveable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Entity
@Table(name="activitytype")
@NamedQueries({
	@NamedQuery(name="ActivityType.findAll", query="SELECT a FROM ActivityType a"),
	@NamedQuery(name="ActivityType.findID", query="SELECT a FROM ActivityType a where a.id = :id"),
	@NamedQuery(name="ActivityType.find", query="SELECT a FROM ActivityType a where a.description like :name")
})
public class ActivityType implements XMLsaveable {

	public final static String XMLTAG = "ActivityType";
	
	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;
	
	@Column(length=100)
	private String imageName;
	
	@Column(length=100)
	private String description;
	
	// Inverse side of Activity.activityType. Persisting a type also persists activities newly
	// added to this list.
	@OneToMany(mappedBy="activityType", cascade = CascadeType.PERSIST)
	private List<Activity> activities;
	
	public ActivityType() {
	}
	
	public static ActivityType find( ActivityType type, boolean sameDB, EntityManager em ) {
		// Evicts the shared cache first. With sameDB, it looks up the id and returns the row if
		// exactly one matches. In every other case it falls back to a LIKE match on the
		// description, where % and _ act as wildcards. If that also yields no single row, it
		// returns null. For example, an import from another database finds the local "Folder" row
		// even though the ids differ.
		ActivityType atyp = null;
		em.getEntityManagerFactory().getCache().evictAll();
		try {
			if (sameDB) {
				atyp=em.createNamedQuery("ActivityType.findID",ActivityType.class)
							.setParameter("id", type.getId())
							.getSingleResult();
				return atyp;
			}
		} catch (NoResultException | NonUniqueResultException e) {
		}
		try {
			atyp=em.createNamedQuery("ActivityType.find",ActivityType.class)
						.setParameter("name",type.description)
						.getSingleResult();
			return atyp;
		} catch (NoResultException | NonUniqueResultException e) {
		}			 
		return atyp;
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getImageName() {
		return imageName;
	}
	public void setImageName(String imageName) {
		this.imageName = imageName;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	public ActivityType(Node n, XMLconfig conf) {
		// Elements that are missing leave their field at 0 or null. Description and imageName are
		// read as CDATA.
		NodeList c = n.getChildNodes();
		for (int i=0;i<c.getLength();i++) {
			Node node = c.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
//-------------------- XML-Daten einlesen ActivityType			
				if (node.getNodeName().equals("id")) {
					id = XMLnode.getIntNode(node);					
				}
				if (node.getNodeName().equals("description")) {
					description = XMLnode.getCDataNode(node);
				}
				if (node.getNodeName().equals("imageName")) {
					imageName = XMLnode.getCDataNode(node);
				}
			}
		}
	}
	
	@Override
	public void toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		xml.add(XMLnode.tab(tabs)+"<ActivityType>\n");
		// The real id is written, unlike Activity.toXML, so a later find with sameDB can match by
		// id.
		xml.add(XMLnode.XMLInt(tabs+1, "id", id));
		xml.add(XMLnode.XMLCData(tabs+1, "description", description));
		xml.add(XMLnode.XMLCData(tabs+1, "imageName", imageName));
		xml.add(XMLnode.tab(tabs)+"</ActivityType>\n");
	}
}
