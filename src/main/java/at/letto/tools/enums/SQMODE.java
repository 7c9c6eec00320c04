package at.letto.tools.enums;

/**
 * Modus einer Subfrage; wird als Ordinalzahl gespeichert (CALCULATED = 2 ist der Modus numerischer Subfragen).
 */
public enum SQMODE {
    /**
     * Ordinalzahlen TEXT = 0 bis PLUGIN = 4; neue Werte nur am Ende anfügen.
     */
    TEXT, MULTICHOICE, CALCULATED, SCHIEBER, PLUGIN
}
