package at.letto.lettolicense.dto.licensecheck;

import at.letto.lettolicense.dto.LicenseState;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Antwort des Lizenzservers: Ergebnis und bei updated der erneuerte Schlüssel */
@Getter @AllArgsConstructor
public class LizenzCheckSchuleDTO {
    private LicenseState result;
    /**
     * Nothing here ties license to result, so read it only after checking result.
     */
    private String license;
}
