/*
 * Wraps an input stream in a buffered reader that decodes with the charset of the given Encoding.
 */
package letto;

import at.letto.data.dto.enums.Encoding;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Import {

    public static BufferedReader getReader(InputStream in, Encoding enc) {
        return new BufferedReader(new InputStreamReader(in, enc.getCharset()));
    }
}
