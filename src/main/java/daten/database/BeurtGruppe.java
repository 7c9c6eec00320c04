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
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import letto.xml.XMLconfig;
import letto.xml.XMLnode;
import letto.xml.XMLsaveable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Die BeurtGruppe wird einer Beurteilungs-Definition zugeordnet.
 * Jede BeurtGruppe weiß für welche Erziehungsziele sie gedacht ist.
 * Sie gibt an
 *      welchem Fach und Ziel eine erbrachte Leistung zuzuordnen ist.
 *      alle Arten der Beurteilung, welche einem diesem Ziel zugeordnet sind und ob sie
 *      über eine Lernzielkontrolle laufen.
 *
 */

@Entity
@Table(name = "beurtGruppe")
public class BeurtGruppe implements Serializable, Selectable, XMLsaveable {
    private static final long serialVersionUID = 1L;
    public static final String XMLTAG = "BeurtGruppe";

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name="ID", unique = true, nullable = false)
    private int id;

    /**
     * This field owns the link that BeurtGruppenDef.beurtGruppen maps by "beurtGruppenDef". Only
     * setting it here changes the stored relation.
     */
    @ManyToOne
    private BeurtGruppenDef beurtGruppenDef;

    @ManyToOne
    private BeurteilungsConfig beurteilungsConfig;

    /** Bestehen aus: ErzZiel, ErzZielGewichtung, Beschreibung, Gewichtung, mit_LZK, Schularbeit, Prüfung */
    @OneToMany(mappedBy = "beurtGruppe")
    private List<Beurteilungsart> beurteilungsarten = new ArrayList<>();

    /**
     * Defaults to 1. The XML constructor keeps this value when no gewichtung element is present.
     */
    private double gewichtung=1;

    /** Erzeugt eine BeurtGruppe ohne parent
     *  Nötig für Deserialisierung
     * */
    public BeurtGruppe() {}

    /**
     * Erzeugt ein BeurtGruppe mit Übergeschriebenem parent
     * @param parent: Der enthaltende Beurteilungskonfigurator
     */
    public BeurtGruppe(BeurteilungsConfig parent) {
        beurteilungsConfig = parent;
        // A non-null parent gets this group appended to its getBeurtGruppen() list at
        // construction. With null the group stays unattached, and the caller must link it.
        if ( parent!=null ) {
            parent.getBeurtGruppen().add(this);
        }
    }

    /**
     * Kopiert alle Daten aus dieser Instanz in eine neue und fügt das übergebene parent ein.
     * ACHTUNG: Beurteilungsarten werden nicht geklont
     * @param parent: die übergeordnete Beurteilungskonfiguration
     * @return: neue BeurtGruppe
     */
    public BeurtGruppe clone( BeurteilungsConfig parent) {
        // The copy keeps id 0, so JPA treats it as a new row. It is already in the parent's list,
        // and its Beurteilungsarten list starts empty.
        var dest = new BeurtGruppe( parent );
        copy(this,dest);
        return dest;
    }
    /**
     * Kopiert alle Daten von src nach dest. Die BeurteilungsArten bleiben immer gleich!!
     * @param src: Quelle, von der kopiert wird
     * @param dest: Ziel
     */
    public static void copy( BeurtGruppe src, BeurtGruppe dest) {
        // Only the weight and the shared BeurtGruppenDef reference move across. The id, the parent
        // config and the Beurteilungsarten of dest keep their values.
        dest.gewichtung=src.gewichtung;
        dest.beurtGruppenDef = src.beurtGruppenDef;
    }

    /** Gibt Namen der BeurtGruppe zurück */
    public String getText() { return beurtGruppenDef==null?"":beurtGruppenDef.getGruppe(); }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final BeurtGruppe b = (BeurtGruppe) obj;
        // Once both sides have a database id, only the ids decide equality. Before that, config,
        // weight and group definition are compared field by field; a missing config or definition
        // matches only a missing one.
        if (b.id != 0 && id != 0) {
            return b.getId()==id;
        } else {
            return Objects.equals(b.beurteilungsConfig, this.beurteilungsConfig)
                   && b.gewichtung == this.gewichtung && Objects.equals(b.beurtGruppenDef, this.beurtGruppenDef);
        }
    }
    // Equal groups may share the id alone or the fields alone, so no field goes into the hash.
    @Override
    public int hashCode() { return getClass().hashCode(); }

    @Override
    public int getId() {
        return id;
    }
    public void setId(final int id) {
        this.id = id;
    }

    public BeurtGruppenDef getBeurtGruppenDef() {
        return beurtGruppenDef;
    }
    public void setBeurtGruppenDef(BeurtGruppenDef beurtGruppenDef) {
        this.beurtGruppenDef = beurtGruppenDef;
    }

    public BeurteilungsConfig getBeurteilungsConfig() {
        return beurteilungsConfig;
    }
    public void setBeurteilungsConfig(BeurteilungsConfig beurteilungsConfig) {
        this.beurteilungsConfig = beurteilungsConfig;
    }

    public List<Beurteilungsart> getBeurteilungsarten() {
        return beurteilungsarten;
    }
    public void setBeurteilungsarten(List<Beurteilungsart> beurteilungsarten) {
        this.beurteilungsarten = beurteilungsarten;
    }

    public double getGewichtung() {
        return gewichtung;
    }
    public void setGewichtung(double gewichtung) {
        this.gewichtung = gewichtung;
    }

    /**
     * erzeugt einen XML Text für eine BeurtGruppe
     * Die BeurtArten werden nicht berücksichtigt
     * @param xml: der StringVector in den der XML-Text eingefügt wird
     * @param tabs: Anzahl der einzurückenden Tabulatoren
     */
    @Override
    public void toXML( Vector<String> xml, int tabs, XMLconfig conf ) {
        // Only id and gewichtung are written. Group definition, parent config and
        // Beurteilungsarten are not part of the output, so reading it back gives an unlinked
        // group.
        xml.add(XMLnode.tab(tabs)+"<"+XMLTAG+">\n");
        xml.add(XMLnode.XMLInt(tabs+1,"id",id));
        xml.add(XMLnode.XMLDouble(tabs+1,"gewichtung",gewichtung));
        xml.add(XMLnode.tab(tabs)+"</"+XMLTAG+">\n");
    }
    /**
     * Unknown child elements are ignored. A repeated id or gewichtung element overwrites the
     * earlier value. The result has no parent config and no BeurtGruppenDef, and it is not added
     * to any list.
     */
    public BeurtGruppe(Node n, XMLconfig conf) {
        NodeList c = n.getChildNodes();
        for (int i=0; i < c.getLength(); i++) {
            final Node node = c.item(i);
            if (node.getNodeType()==Node.ELEMENT_NODE) {
                if (node.getNodeName().equals("id")){
                    id=XMLnode.getIntNode(node);
                }
                if(node.getNodeName().equals("gewichtung")) {
                    gewichtung=XMLnode.getDoubleNode(node);
                }
            }
        }
    }

}
