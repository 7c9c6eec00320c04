/*
 * Persists named configuration entries whose value is kept as text, either globally or for one
 * school. load reads all rows into a two-level map, keyed first by school id, with -1 for entries
 * that have no school, and then by name. updateData writes a name-to-entry map back by overwriting
 * the texts of existing rows and persisting the remaining keys as new global text entries. The
 * typed getters and setters encode booleans, ints and doubles into the same text field.
 */
package daten.database;

import at.letto.data.dto.enums.ConfigTyp;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.Table;

/**
 * Entity implementation class for Entity: GlobalConfig
 */
@Entity
@Table(name = "globalconfig")
@NamedQueries({
        @NamedQuery(name = "GlobalConfig.findAll", query = "SELECT c FROM GlobalConfig c"),
        @NamedQuery(name = "GlobalConfig.find", query = "SELECT c FROM GlobalConfig c where c.name like :key")
})
public class GlobalConfig implements Serializable, ConfigData {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "ID", unique = true, nullable = false)
    private int id;

    // name is the lookup key used by load, find and updateData.
    private String name = "";
    @Lob
    private String help = "";

    @Lob
    private String text = "";

    // New entries default to TEXT, and the name/text constructor also sets TEXT explicitly.
    private ConfigTyp typ = ConfigTyp.TEXT;

    private boolean editable;
    private boolean disableSchoolEdit;
    private boolean visible;

    @ManyToOne
    @JoinColumn(name = "idSchule")
    private Schule schule;

    // The first 300 characters; a shorter text is returned whole, a null text gives "".
    public String getTextShort() {
        try {
            return text.length() > 300 ? text.substring(0, 300) : text;
        } catch (Exception e) {
            return "";
        }
    }

    public GlobalConfig() {
        super();
    }

    public GlobalConfig(String name, String text) {
        super();
        this.typ = ConfigTyp.TEXT;
        this.name = name;
        this.text = text;
    }

    // Copies every field except id, so the copy is a new, unpersisted row; schule is shared by
    // reference.
    public GlobalConfig clone() {
        GlobalConfig ret = new GlobalConfig();
        ret.disableSchoolEdit = this.disableSchoolEdit;
        ret.editable = this.editable;
        ret.help = this.help;
        ret.name = this.name;
        ret.schule = this.schule;
        ret.text = this.text;
        ret.typ = this.typ;
        ret.visible = this.visible;
        return ret;
    }


    // Each row lands in the map for its school id, or in the -1 map when schule is null, and
    // school maps are created on first use. If two rows of one group share a name, the one later
    // in the result list wins.
    public static ConcurrentHashMap<Integer, ConcurrentHashMap<String, GlobalConfig>> load(EntityManager em) {
        ConcurrentHashMap<Integer, ConcurrentHashMap<String, GlobalConfig>> conf = new ConcurrentHashMap<Integer, ConcurrentHashMap<String, GlobalConfig>>();

        ConcurrentHashMap<String, GlobalConfig> glob = new ConcurrentHashMap<String, GlobalConfig>();
        conf.put(-1, glob);

        List<GlobalConfig> res = em.createNamedQuery("GlobalConfig.findAll", GlobalConfig.class).getResultList();
        for (GlobalConfig cfg : res) {
            if (cfg.getSchule() == null) {
                glob.put(cfg.name, cfg);
            } else {
                if (!conf.containsKey(cfg.getSchule().getId())) {
                    conf.put(cfg.getSchule().getId(), new ConcurrentHashMap<>());
                }
                ConcurrentHashMap<String, GlobalConfig> x = conf.get(cfg.getSchule().getId());
                x.put(cfg.name, cfg);
            }
        }

        return conf;
    }

    // Returns null when no row or more than one row matches. The match uses like, so % and _ in
    // key act as wildcards.
    public static GlobalConfig find(String key, EntityManager em) {
        GlobalConfig c = null;
        try {
            c = em.createNamedQuery("GlobalConfig.find", GlobalConfig.class).setParameter("key", key).getSingleResult();
        } catch (NoResultException e) {
        } catch (NonUniqueResultException e) {
        }
        return c;
    }

    // For each stored row whose name is a key of daten, copies only the text. The loaded rows are
    // managed, so that change reaches the database when the persistence context flushes. Keys that
    // match no row name at all, global or per school, are persisted as new entries that carry only
    // name and text, with typ TEXT and no school.
    public static void updateData(ConcurrentHashMap<String, GlobalConfig> daten, EntityManager em) {
        Vector<String> found = new Vector<String>();
        List<GlobalConfig> res = em.createNamedQuery("GlobalConfig.findAll").getResultList();
        for (GlobalConfig cfg : res) {
            if (daten.containsKey(cfg.name)) {
                cfg.text = daten.get(cfg.name).text;
            }
            found.add(cfg.name);
        }
        for (String key : daten.keySet()) {
            if (!found.contains(key)) {
                GlobalConfig c = new GlobalConfig(key, daten.get(key).text);
                em.persist(c);
            }
        }
    }

    // Stored as "1" or "0"; getBoolean treats any text other than "1" as false and throws a
    // NullPointerException if text is null.
    public void setBoolean(boolean val) {
        text = val ? "1" : "0";
    }

    public boolean getBoolean() {
        return text.equals("1");
    }

    public void setInt(int val) {
        text = "" + val;
    }

    // Text that does not parse, such as "12a" or null, yields 0.
    public int getInt() {
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            return 0;
        }
    }

    // Uses Java's double-to-string conversion, e.g. 2.5 becomes "2.5" and 3 becomes "3.0";
    // getDouble returns 0.0 for text that does not parse.
    public void setDouble(double val) {
        text = "" + val;
    }

    public double getDouble() {
        try {
            return Double.parseDouble(text);
        } catch (Exception e) {
            return 0.0;
        }
    }


    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getHelp() {
        return this.help;
    }

    public String getText() {
        return this.text;
    }

    public ConfigTyp getTyp() {
        return this.typ;
    }

    public boolean isEditable() {
        return this.editable;
    }

    public boolean isDisableSchoolEdit() {
        return this.disableSchoolEdit;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public Schule getSchule() {
        return this.schule;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setHelp(String help) {
        this.help = help;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTyp(ConfigTyp typ) {
        this.typ = typ;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setDisableSchoolEdit(boolean disableSchoolEdit) {
        this.disableSchoolEdit = disableSchoolEdit;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setSchule(Schule schule) {
        this.schule = schule;
    }

}
