package at.letto.config.dto;

/** Bildung des Benutzernamens importierter Schüler: vorname.nachname oder Sokrates-Kennzahl */
public enum SchuelerName {
    Vorname_Nachname, SokratesID
}
