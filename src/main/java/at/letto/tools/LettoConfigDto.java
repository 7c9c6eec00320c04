package at.letto.tools;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Konfiguration, die beim Laden und Rechnen von Fragen mitgegeben wird
 */
@Getter @AllArgsConstructor
public class LettoConfigDto implements Serializable {
    /**
     * Die Konstruktorparameter folgen dieser Feldreihenfolge: licence, maximaPath, moodleMac.
     */
    private LicenseKey licence;
    private String maximaPath;
    private String moodleMac;
}
