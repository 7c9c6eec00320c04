package at.letto.globalinterfaces;

/** Markierung für Fragen (Parametertyp für per Reflection aufgerufene Methoden) */
public interface LettoQuestion {
}
