/*
 * Formats a Date as two-digit day and month and four-digit year, creating a new formatter on each
 * call.
 */
package at.letto.tools;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Datum {

    /** Datum im Format dd.MM.yyyy */
    public static String toString(Date d) {
        return new SimpleDateFormat("dd.MM.yyyy").format(d);
    }
}
