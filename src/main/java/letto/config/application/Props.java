package letto.config.application;

/** Settings from Java system properties, else environment variables of the same name. */
public class Props {

    /** null when the setting is absent */
    public String propertyString(String key) {
        String v = System.getProperty(key);
        // A system property set to the empty string still wins over the environment variable.
        return v != null ? v : System.getenv(key);
    }
}
