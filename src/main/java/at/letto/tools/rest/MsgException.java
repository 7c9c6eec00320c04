package at.letto.tools.rest;

/** Fehler mit einem Meldungsschlüssel als Text */
public class MsgException extends RuntimeException {
    public MsgException(String msgKey) {
        // Der Schlüssel ist die Meldung und über getMessage abrufbar; die Ausnahme ist ungeprüft.
        super(msgKey);
    }
}
