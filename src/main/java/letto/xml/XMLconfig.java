/*
 * Stores options as strings in a map; ints are stored as decimal text and parsed back, and a
 * missing key reads as "" or 0.
 */
package letto.xml;

import java.util.HashMap;

// Key/value options for XML export and import.
public class XMLconfig {
    private final HashMap<String, String> values = new HashMap<>();

    public void set(String key, String value) {
        values.put(key, value);
    }

    public void set(String key, int value) {
        values.put(key, Integer.toString(value));
    }

    public String getString(String key) {
        String v = values.get(key);
        return v == null ? "" : v;
    }

    public int getInt(String key) {
        String v = values.get(key);
        // A value stored through set(String, String) that is not numeric makes parseInt throw
        // NumberFormatException.
        return v == null ? 0 : Integer.parseInt(v);
    }
}
