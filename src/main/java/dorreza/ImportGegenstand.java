package dorreza;

import java.util.Objects;
import java.util.Vector;

/**
 * Dynamische Klasse, um für einen Gegenstand alle entsprechenden Klassen einer Schule (Schulstufen) abzuspeichern.
 */
public class ImportGegenstand {

    private String gegenstandsAbk = "";
    private Vector<Integer> schulstufen = new Vector<>();

    /**
     * Konstruktor der ImportGegenstand-Klasse
     * @param gegenstandsAbk Kurzzeichen des Gegenstands
     * @param schulstufe Schulstufe des Gegenstands
     */
    public ImportGegenstand( String gegenstandsAbk, Integer schulstufe){
        this.gegenstandsAbk = gegenstandsAbk;
        schulstufen = new Vector<>();
        schulstufen.add(schulstufe);
    }

    /**
     * Fügt einem Gegenstand eine Schulstufe hinzu
     * @param schulstufe Schulstufe, die hinzugefügt werden sollte
     */
    public void addSchulstufe( Integer schulstufe){
        // Duplicates are skipped, so each school level is stored once, in the order it was first
        // added.
        if(!schulstufen.contains(schulstufe))
            schulstufen.add(schulstufe);
    }

    /**
     * The level lists are compared in order, so [1, 2] and [2, 1] count as different.
     */
    @Override
    public boolean equals( Object gk){
        if(!(gk instanceof ImportGegenstand g))
            return false;

        if(this.gegenstandsAbk.equals(g.gegenstandsAbk)
                && this.schulstufen.equals(g.schulstufen))
            return true;

        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(gegenstandsAbk, schulstufen);
    }

    @Override
    public String toString(){
        return gegenstandsAbk + " -- " + schulstufen;
    }

    //Getter und Setter
    public String getGegenstandsAbk() {
        return gegenstandsAbk;
    }

    public void setGegenstandsAbk(String gegenstandsAbk) {
        this.gegenstandsAbk = gegenstandsAbk;
    }

    /**
     * Returns the stored Vector itself. Changing it changes equals and hashCode of this object,
     * which matters if the object is already in a hash set.
     */
    public Vector<Integer> getSchulstufen() {
        return schulstufen;
    }

    public void setSchulstufen(Vector<Integer> schulstufen) {
        this.schulstufen = schulstufen;
    }
}
