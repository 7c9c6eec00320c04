package daten.database;

// Marker of configuration entries
public interface ConfigData {
}
