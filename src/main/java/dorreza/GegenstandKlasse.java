/*
 * Value object that pairs a subject abbreviation with a school level. equals and hashCode both use
 * exactly these two fields, so equal pairs collapse in hash-based sets and map keys.
 */
package dorreza;

import java.util.Objects;

/**
 * Dynamische Klasse für Gegenstand und Klasse (LehrerKlasse)
 */
public class GegenstandKlasse {

    private String gegenstandsAbk = "";
    private int schulstufe;

    /**
     * Konstruktor
     */
    public GegenstandKlasse( String gegenstandsAbk, int schulstufe){
        this.gegenstandsAbk = gegenstandsAbk;
        this.schulstufe = schulstufe;
    }

    @Override
    public boolean equals( Object gk){
        if(!(gk instanceof GegenstandKlasse g))
            return false;

        // The abbreviation's equals is called on this side, so a null abbreviation here throws,
        // while a null on the other side only yields false.
        if(this.gegenstandsAbk.equals(g.gegenstandsAbk)
                && this.schulstufe == g.schulstufe)
            return true;

        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(gegenstandsAbk, schulstufe);
    }

    @Override
    public String toString(){
        return gegenstandsAbk + " -- " + schulstufe;
    }
}
