/*
 * Persists one entry of a Beurteilungsart's list of ratings: a symbol, a text, a percentage and a
 * minimum percentage. It also writes the entry to XML and reads it back. The constructors that
 * take a parent link the entry to it, and all of them except the XML one also append the entry to
 * the parent's Bewertungen list, so both sides of the relation match in memory. clone and copy
 * duplicate the four values into a fresh entry under another parent. Identity for equals and
 * hashCode is the database id alone.
 */
package daten.database;

import at.letto.tools.dto.Selectable;

import java.io.Serializable;
import java.util.Vector;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import letto.xml.XMLconfig;
import letto.xml.XMLnode;
import letto.xml.XMLsaveable;

import org.eclipse.persistence.annotations.CascadeOnDelete;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Entity implementation class for Entity: Bewertungen
 *
 */



@Entity
@Table(name="bewertungen")
@NamedQueries({
        @NamedQuery(name="Bewertungen.findAll", query="SELECT b FROM Bewertungen b")
})
public class Bewertungen implements Serializable, Selectable, XMLsaveable {

    // Element name wrapped around the fields in toXML.
    public static final String XMLTAG = "Bewertungen";

    // Joins symbol and percentage, e.g. symbol "x" with prozent 50 yields "x - 50.0".
    @Override
    public String toString() {
        return symbol+" - "+prozent;
    }

    // Equality rests on id alone and requires exactly the same class, so two entries not yet
    // persisted both hold id 0 and compare equal.
    @Override
    public boolean equals(Object obj) {
        if (obj==null) return false;
        if (getClass()!=obj.getClass()) return false;

        Bewertungen b = (Bewertungen) obj;
        return b.getId()==id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public Bewertungen() {

    }

    // Sets the owning side of the relation and adds this entry to the parent's list; parent must
    // not be null.
    public Bewertungen(Beurteilungsart parent) {
        this.beurteilungsart=parent;
        parent.getBewertungen().add(this);
    }

    public Bewertungen(String symbol,String text,double prozent,double minProzent, Beurteilungsart parent) {
        this.symbol=symbol;
        this.text=text;
        this.prozent=prozent;
        this.minProzent=minProzent;
        this.beurteilungsart=parent;
        parent.getBewertungen().add(this);
    }

    // The copy gets the new parent but keeps id 0, because copy moves only minProzent, prozent,
    // symbol and text.
    public Bewertungen clone(Beurteilungsart parent) {
        Bewertungen dest = new Bewertungen(parent);
        copy(dest,this);
        return dest;
    }

    public static void copy(Bewertungen dest, Bewertungen src) {
        dest.minProzent=src.minProzent;
        dest.prozent = src.prozent;
        dest.symbol=src.symbol;
        dest.text = src.text;
    }

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID",unique=true, nullable=false)
	private int id;



	private double prozent=0.0;

	@ManyToOne
	@JoinColumn(name="idBeurteilungsart")
	@CascadeOnDelete
	private Beurteilungsart beurteilungsart;

	@Column(nullable=false,length=100)
	private String symbol;

	private String text;
	
	private double minProzent;

	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public double getProzent() {
		return this.prozent;
	}

	public void setProzent(double prozent) {
		this.prozent = prozent;
	}

	public Beurteilungsart getBeurteilungsart() {
		return this.beurteilungsart;
	}

	public void setBeurteilungsart(Beurteilungsart beurteilungsart) {
		this.beurteilungsart = beurteilungsart;
	}

	public String getSymbol() {
		return this.symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	
	// Boxes the primitive field; the setter unboxes, so passing null to it throws a
	// NullPointerException.
	public Double getMinProzent() {
		return minProzent;
	}

	public void setMinProzent(Double minProzent) {
		this.minProzent = minProzent;
	}

	public String getText() {
		return this.text;
	}

	public void setText(String text) {
		this.text = text;
	}
	// Reads the child elements that toXML writes, matching them by tag name; unknown tags are
	// ignored and missing ones leave the defaults. Unlike the other parent constructors, it does
	// not add itself to the parent's list.
	public Bewertungen(Node n, XMLconfig conf, Beurteilungsart parent) {
		NodeList c = n.getChildNodes();
		this.beurteilungsart=parent;

		for(int i=0;i<c.getLength();i++) {
			Node node = c.item(i);
			if (node.getNodeType()==Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("id")) id=XMLnode.getIntNode(node);
				if (node.getNodeName().equals("minProzent")) minProzent=XMLnode.getDoubleNode(node);
				if (node.getNodeName().equals("prozent")) prozent=XMLnode.getDoubleNode(node);
				if (node.getNodeName().equals("symbol")) symbol=XMLnode.getCDataNode(node);
				if (node.getNodeName().equals("text")) text=XMLnode.getCDataNode(node);
			}
		}


	}

	// Appends one string per line to xml: the tag pair at the given indentation and each field one
	// level deeper, under the same names the XML constructor reads.
	public void  toXML(Vector<String> xml, int tabs, XMLconfig conf) {
		xml.add(XMLnode.tab(tabs)+"<"+XMLTAG+">\n");
		xml.add(XMLnode.XMLInt(tabs+1, "id", id));
		xml.add(XMLnode.XMLDouble(tabs+1, "minProzent", minProzent));
		xml.add(XMLnode.XMLDouble(tabs+1, "prozent", prozent));
		xml.add(XMLnode.XMLCData(tabs+1, "symbol", symbol));
		xml.add(XMLnode.XMLCData(tabs+1, "text", text));
		xml.add(XMLnode.tab(tabs)+"</"+XMLTAG+">\n");
	}
}
