package at.letto.tools.dto;

/** Ein Eintrag einer Auswahlliste: id als Wert, Text zur Anzeige */
public interface Selectable {
    /**
     * Abteilung liefert hier ihre Datenbank-id.
     */
    int getId();
    String getText();
}
