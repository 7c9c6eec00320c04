package at.letto.tools.enums;

/** Ob die Antwortmöglichkeiten gemischt oder in der Reihenfolge der Vorgabe angezeigt werden */
public enum AntwortenMischen {
    /**
     * Die Reihenfolge legt ordinal() fest: NEIN = 0, JA = 1.
     */
    NEIN, JA
}
