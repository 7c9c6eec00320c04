package at.letto.globalinterfaces;

/**
 * Ein Plugin einer Frage. Implementierungen brauchen einen öffentlichen Konstruktor (String name, String config),
 * da sie per Reflection erzeugt werden.
 */
public interface LettoPlugin {
    /** HTML-Hilfetext des Plugins */
    String getHelp();
}
