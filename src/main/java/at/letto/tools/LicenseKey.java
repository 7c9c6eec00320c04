package at.letto.tools;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;

/**
 * Lizenzschlüssel. Es wird kein Aussteller-Schlüssel mitgeliefert, daher wird kein Schlüssel gelesen:
 * jeder Schlüssel ergibt leere Felder (kein Host, keine Schule, 0 Schüler, Ablauf in der Vergangenheit).
 */
@Getter
public class LicenseKey implements Serializable {
    private final String key;
    /**
     * Alle Felder außer key sind Konstanten; licenceEnd = new Date(0) ist der Epochenbeginn und
     * damit immer abgelaufen.
     */
    private final int idLicense = 0;
    private final Date licenceEnd = new Date(0);
    private final int idSchule = 0;
    private final int schuelerAnz = 0;
    private final String ip1 = "", ip2 = "", ip3 = "", ip4 = "";
    private final String schule = "";

    public LicenseKey(String key) {
        this.key = key;
    }
}
