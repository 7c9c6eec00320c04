package daten.database;

import at.letto.tools.dto.Selectable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import letto.xml.XMLconfig;
import letto.xml.XMLnode;
import letto.xml.XMLsaveable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 * Die BeurtGruppenDef beschreibt eine Gruppe von Erziehungszielen.
 * Sie gibt an
 *      welchem Fach und Ziel ein Erziehungsziel
 *      alle Arten der Beurteilung, welche einem diesem Ziel zugeordnet sind und
 *      ob sie über eine Lernzielkontrolle laufen.
 *
 * - Die Gruppe spezifiziert also eine Sammlung nicht vergleichbarer Beurteilungsarten,
 *   welche eine bestimmte Sichtweise auf eine Kompetenz eines Faches ergeben.
 */

@Entity
@Table(name = "beurtGruppenDef")
public class BeurtGruppenDef implements Serializable, XMLsaveable, Selectable {
    private static final long serialVersionUID = 1L;
    public static final String XMLTAG = "BeurtGruppenDef";

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name="ID", unique = true, nullable = false)
    private int id;

    /**
     * The mappedBy side: adding to or removing from this list alone does not change the stored
     * link. BeurtGruppe.beurtGruppenDef must be set.
     */
    @OneToMany(mappedBy = "beurtGruppenDef")
    private List<BeurtGruppe> beurtGruppen = new ArrayList<>();

    @OneToMany(mappedBy = "beurtGruppenDef")
    private List<BeurtGruppeLK> beurtGruppenLK = new ArrayList<>();

    /** Die BeurtGruppe ist nichts anderes, als einen Namen eines Erziehungsziels */
    private String gruppe;

    /** Erzeugt eine BeurtGruppenDef
     *  Nötig für Deserialisierung
     * */
    public BeurtGruppenDef() {}

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final BeurtGruppenDef b = (BeurtGruppenDef) obj;
        // Persisted instances (both ids non-zero) compare by id only. Otherwise two definitions
        // are equal when their gruppe names match (both null included).
        if (b.id != 0 && id != 0) {
            return b.getId()==id;
        } else {
            return Objects.equals(b.gruppe, this.gruppe);
        }
    }
    // Equal definitions may share the id alone or the gruppe alone, so neither goes into the hash.
    @Override
    public int hashCode() { return getClass().hashCode(); }

    /** Gibt Namen der BeurtGruppe zurück */
    public String getText() { return gruppe; }

    @Override
    public int getId() {
        return id;
    }
    public void setId(final int id) {
        this.id = id;
    }

    /**
     * May return null, because nothing here sets a default. BeurtGruppe.getText() yields "" only
     * when no definition is attached at all.
     */
    public String getGruppe() { return gruppe; }
    public void setGruppe(String gruppe) { this.gruppe = gruppe; }

    public List<BeurtGruppe> getBeurtGruppen() {
        return beurtGruppen;
    }
    public void setBeurtGruppen(List<BeurtGruppe> beurtGruppen) {
        this.beurtGruppen = beurtGruppen;
    }

    public List<BeurtGruppeLK> getBeurtGruppenLK() {
        return beurtGruppenLK;
    }
    public void setBeurtGruppenLK(List<BeurtGruppeLK> beurtGruppenLK) {
        this.beurtGruppenLK = beurtGruppenLK;
    }

    /**
     * erzeugt einen XML Text für eine BeurtGruppenDef
     * Die BeurtArten werden nicht berücksichtigt
     * @param xml: der StringVector in den der XML-Text eingefügt wird
     * @param tabs: Anzahl der einzurückenden Tabulatoren
     */
    @Override
    public void toXML( Vector<String> xml, int tabs, XMLconfig conf ) {
        xml.add(XMLnode.tab(tabs)+"<"+XMLTAG+">\n");
        xml.add(XMLnode.XMLInt(tabs+1,"id",id));
        // Each BeurtGruppe is nested as its own element between id and gruppe, carrying just its
        // id and weight. The BeurtGruppeLK list is not written.
        for ( final BeurtGruppe bg:beurtGruppen ) { bg.toXML(xml,tabs+1,conf); }
        xml.add(XMLnode.XMLCData(tabs+1,"gruppe",gruppe));
        xml.add(XMLnode.tab(tabs)+"</"+XMLTAG+">\n");
    }
    public BeurtGruppenDef(Node n, XMLconfig conf) {
        NodeList c = n.getChildNodes();
        for (int i=0; i < c.getLength(); i++) {
            final Node node = c.item(i);
            if (node.getNodeType()==Node.ELEMENT_NODE) {
                if (node.getNodeName().equals("id")){
                    id=XMLnode.getIntNode(node);
                }
                // Every nested BeurtGruppe element adds one entry, in document order. The created
                // groups do not get this definition set as their beurtGruppenDef.
                if(node.getNodeName().equals("BeurtGruppe")) {
                    beurtGruppen.add(new BeurtGruppe(node, conf));
                }
                if(node.getNodeName().equals("gruppe")) {
                    gruppe=XMLnode.getCDataNode(node);
                }
            }
        }
    }

}
