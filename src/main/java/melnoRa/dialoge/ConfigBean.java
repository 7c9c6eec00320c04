package melnoRa.dialoge;

import daten.database.GlobalConfig;
import daten.database.Schule;

import java.io.Serializable;

import javax.enterprise.context.SessionScoped;
import javax.inject.Inject;
import javax.inject.Named;

import letto.config.application.ConfigApplication;
import letto.login.Login;

/** Configuration values for the logged-in user's school, falling back to the global ones; "" when unset. */
@Named
@SessionScoped
public class ConfigBean implements Serializable {

    private static final long serialVersionUID = 1L;

    @Inject
    private Login login;

    public String get(String key) {
        // A global administrator has no school, so this reads the global entry.
        return get(key, login.getSchule());
    }

    public String get(String key, Schule schule) {
        GlobalConfig c = ConfigApplication.find(key, schule);
        // "" only when no entry exists; an entry's text is returned as stored.
        return c == null ? "" : c.getText();
    }

    /** schule null: the global entry */
    public void set(String key, String value, Schule schule) {
        ConfigApplication.save(key, value, schule);
    }
}
