package at.letto.tools.enums;

/**
 * Fragetyp; wird als Ordinalzahl gespeichert, die Reihenfolge darf sich nicht ändern.
 * 0-9 sind unbenutzte Platzhalter, 10-13 die Rechenfragen, 10, 19 und 22 die Typen mit mehreren Subfragen.
 */
public enum QuestionType {
    Typ0, Typ1, Typ2, Typ3, Typ4, Typ5, Typ6, Typ7, Typ8, Typ9,
    MoodleNumerical,    // 10
    Calculated,         // 11
    CalculatedSimple,   // 12
    CalculatedMulti,    // 13
    Multichoice,        // 14
    ShortAnswer,        // 15
    Matching,           // 16
    Essay,              // 17
    Description,        // 18
    MoodleCloze,        // 19
    TrueFalse,          // 20
    GapSelect,          // 21
    MoodleClozeCalc;    // 22

    /**
     * Typ zum type-Attribut einer Moodle-XML-Datei ("multichoice", "cloze", ...), ohne Beachtung der
     * Groß-/Kleinschreibung, mit oder ohne Präfix "Moodle"; null wenn unbekannt (nie ein Platzhalter)
     */
    public static QuestionType getType(String type) {
        if (type == null) return null;
        // Das Präfix wird auf beiden Seiten entfernt: "cloze" und "MoodleCloze" ergeben
        // MoodleCloze, "moodlecalculated" ergibt Calculated.
        String t = type.trim().replaceFirst("(?i)^moodle", "");
        for (QuestionType q : values()) {
            String n = q.name().replaceFirst("^Moodle", "");
            // Die Platzhalter Typ0 bis Typ9 (Ordinalzahl 0 bis 9) werden nie zurückgegeben, auch
            // nicht bei "Typ3".
            if (q.ordinal() > 9 && n.equalsIgnoreCase(t)) return q;
        }
        return null;
    }
}
