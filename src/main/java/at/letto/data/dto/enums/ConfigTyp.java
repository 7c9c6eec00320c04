package at.letto.data.dto.enums;

/** Typ eines Konfigurationswerts; wird als Ordinalzahl gespeichert */
public enum ConfigTyp {
    /**
     * The ordinal is stored, so add new types only at the end and never reorder them.
     */
    TEXT, INT, DOUBLE, BOOLEAN
}
