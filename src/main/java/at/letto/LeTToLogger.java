package at.letto;

import java.util.logging.Logger;

/** Protokoll der An- und Abmeldungen (java.util.logging, Logger "login") */
public class LeTToLogger {
    private static final Logger LOGIN = Logger.getLogger("login");

    /**
     * Every message goes to the logger named login at level INFO.
     */
    public static void logLoginLogger(String msg) {
        LOGIN.info(msg);
    }
}
