/*
 * Outcomes a license check can report, including updated with a renewed key.
 */
package at.letto.lettolicense.dto;

/** Ergebnis einer Lizenzprüfung */
public enum LicenseState {
    ungueltig, undefiniert, OK, zu_viele_Schueler, abgelaufen, updated
}
