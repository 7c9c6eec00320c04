package at.letto.tools;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * Eine Zeile der Einheiten-Ergänzung: Formelzeichen, Wertebereich neuer Datensätze, Einheit ersetzen, Einheit
 */
@Getter @Setter @AllArgsConstructor
public class EH_Erg {
    /**
     * Die Reihenfolge der Felder ist die Reihenfolge der Konstruktorparameter; Umstellen ändert
     * den Konstruktor.
     */
    private String bez;
    private String datasetInit;
    private boolean replace;
    private String einheit;
}
