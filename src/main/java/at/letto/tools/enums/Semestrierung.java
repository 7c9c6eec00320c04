package at.letto.tools.enums;

/** Ganzjährige oder semestrierte Klasse */
public enum Semestrierung {
    /**
     * Die Reihenfolge bestimmt ordinal(): GANZJAHR = 0, SEMESTER = 1.
     */
    GANZJAHR, SEMESTER
}
