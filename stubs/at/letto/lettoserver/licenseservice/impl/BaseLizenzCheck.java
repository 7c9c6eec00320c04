// Stand-in for the client of the external licence server: no such server is reachable, so every check is refused.
package at.letto.lettoserver.licenseservice.impl;

import at.letto.lettolicense.dto.LicenseState;
import at.letto.lettolicense.dto.licensecheck.LizenzCheckSchuleDTO;

public class BaseLizenzCheck {
    private final String restKey;

    public BaseLizenzCheck(String restKey) {
        this.restKey = restKey;
    }

    /** Lehnt immer ab: Ergebnis ungueltig, kein neuer Schlüssel */
    public LizenzCheckSchuleDTO lizenzCheckSchule(String licenceKey, int idSchule, int schuelerAnz, int lehrerAnz) {
        return new LizenzCheckSchuleDTO(LicenseState.ungueltig, null);
    }
}
