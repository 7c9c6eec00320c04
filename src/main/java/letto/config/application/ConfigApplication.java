package letto.config.application;

import at.letto.math.calculate.params.CalcParams;
import at.letto.service.MicroServiceConfiguration;
import at.letto.testquestion.repository.TestsRepository;

import daten.database.BeurteilungsartGlobal;
import daten.database.GlobalConfig;
import daten.database.SchuelerKlasse;
import daten.database.Schule;
import daten.database.Schuljahr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.context.Initialized;
import javax.enterprise.event.Observes;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.Conf;

/** Application-wide state: the configuration cache (school id or -1 → name → entry), repositories and services. */
@Named
@ApplicationScoped
public class ConfigApplication {

    /**
     * The static fields are set in init, so they are only valid once the bean has been created.
     */
    public static Repos repos;
    public static Services services;
    public static Props leTToProperties = new Props();
    public static String restKey = "";
    public static boolean licenseGlobal;

    /**
     * Static copies of the injected resources, for the static find and save.
     */
    private static EntityManager staticEm;
    private static UserTransaction staticUtx;
    /**
     * Outer key is the school id, with -1 for global entries; inner key is the entry name.
     */
    private static final Map<Integer, ConcurrentHashMap<String, GlobalConfig>> cache = new ConcurrentHashMap<>();

    @PersistenceContext
    private EntityManager em;

    @Resource
    private UserTransaction utx;

    private final MicroServiceConfiguration microServiceConfiguration = new MicroServiceConfiguration();

    /** entries the code reads by name; without one it reads "", so that is the text they are created with */
    private static final String[] KEYS = { "DocInit", "DocInitQuestion", "DocInitTest", "DocStart", "DocStartQuestion", "DocStartTest",
            "datasetDefault", "image", "lizenz", "mailParams", "maximaPath", "moodle.mac", "pam" };

    /** creates the bean at deployment, so the static state exists before the first request */
    void onStart(@Observes @Initialized(ApplicationScoped.class) Object event) {
    }

    @PostConstruct
    public void init() {
        staticEm = em;
        staticUtx = utx;
        // Runs before the cache is loaded so that new rows are included in it.
        createMissing();
        cache.clear();
        cache.putAll(GlobalConfig.load(em));
        repos = new Repos(new TestsRepository(em, utx));
        services = new Services(em);
        String k = leTToProperties.propertyString("restKey");
        // restKey is "" when the property is missing.
        restKey = k == null ? "" : k;
        // Must follow the cache load, because Conf.Get reads from the cache.
        initMaxima();
    }

    /** creates the entries of KEYS that no row names; updateData matches by name in every school, so existing rows stay as they are */
    private void createMissing() {
        ConcurrentHashMap<String, GlobalConfig> missing = new ConcurrentHashMap<>();
        for (String key : KEYS)
            missing.put(key, new GlobalConfig(key, ""));
        // A row of any school removes the name, so a key that only some school has gets no global
        // entry.
        for (GlobalConfig c : em.createNamedQuery("GlobalConfig.findAll", GlobalConfig.class).getResultList())
            missing.remove(c.getName());
        try {
            utx.begin();
            GlobalConfig.updateData(missing, em);
            utx.commit();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e1) {
            }
            // The exception aborts init, so the bean and its static state are not set up.
            throw new IllegalStateException("Konfiguration konnte nicht angelegt werden", e);
        }
    }

    public static EntityManager getEntityManager() {
        return staticEm;
    }

    /** entry of the school, else the global one; null if neither exists */
    public static GlobalConfig find(String key, Schule schule) {
        // getOrDefault avoids null for schools without entries; a school entry wins over the
        // global one.
        GlobalConfig c = schule == null ? null : cache.getOrDefault(schule.getId(), new ConcurrentHashMap<>()).get(key);
        return c != null ? c : cache.getOrDefault(-1, new ConcurrentHashMap<>()).get(key);
    }

    /** stores the text as the school's entry (global when schule is null) in the database and the cache */
    public static void save(String key, String text, Schule schule) {
        GlobalConfig c = find(key, schule);
        // When a school saves but only the global entry exists, a clone is given the school, so
        // the cached global object keeps school null.
        if (c == null || (schule != null && c.getSchule() == null)) {
            c = c == null ? new GlobalConfig(key, text) : c.clone();
            c.setSchule(schule);
        }
        c.setText(text);
        try {
            staticUtx.begin();
            // merge returns the managed instance, and that instance is what gets cached.
            c = staticEm.merge(c);
            staticUtx.commit();
        } catch (Exception e) {
            try {
                staticUtx.rollback();
            } catch (Exception e1) {
            }
            throw new IllegalStateException("Konfiguration " + key + " konnte nicht gespeichert werden", e);
        }
        // The cache is updated only after a successful commit.
        cachePut(c);
    }

    private static void cachePut(GlobalConfig c) {
        cache.computeIfAbsent(c.getSchule() == null ? -1 : c.getSchule().getId(), k -> new ConcurrentHashMap<>()).put(c.getName(), c);
    }

    public GlobalConfig get(String key, Schule schule) {
        return find(key, schule);
    }

    /** the school's entries plus the global entries it does not override, sorted by name */
    public List<GlobalConfig> loadSchulConfig(int idSchule) {
        // The TreeMap sorts by name; putting school entries second replaces global entries with
        // the same name.
        Map<String, GlobalConfig> m = new TreeMap<>(cache.getOrDefault(-1, new ConcurrentHashMap<>()));
        m.putAll(cache.getOrDefault(idSchule, new ConcurrentHashMap<>()));
        return new ArrayList<>(m.values());
    }

    public void put(GlobalConfig c) {
        cachePut(c);
    }

    /** the global definitions of the calculator from the configuration moodle.mac */
    public void initMaxima() {
        CalcParams.setGlobal(Conf.Get("moodle.mac"));
    }

    public int countSchueler(int idSchule) {
        // Counts only users flagged isStudent.
        return countUser(idSchule, true);
    }

    /** users of the school that are not students */
    public int countLehrer(int idSchule) {
        return countUser(idSchule, false);
    }

    private int countUser(int idSchule, boolean student) {
        return em.createQuery("select count(u) from User u where u.schule.id = :id and u.isStudent = :st", Long.class)
                .setParameter("id", idSchule).setParameter("st", student).getSingleResult().intValue();
    }

    /** assessment types whose tests get attempts for the students, i.e. tests written online */
    public List<BeurteilungsartGlobal> getOnlineTests() {
        return em.createQuery("select b from BeurteilungsartGlobal b where b.testversuchAnlegen = true", BeurteilungsartGlobal.class)
                .getResultList();
    }

    public MicroServiceConfiguration getMicroServiceConfiguration() {
        return microServiceConfiguration;
    }

    /** a newer licence: the student licences of the school (its students' classes of this school year, as LicenceConfig lists them) are given up */
    public static void resetStudentLicenses(int idSchule, EntityManager em, UserTransaction utx) {
        try {
            utx.begin();
            // Removes only memberships in classes of the current school year.
            for (SchuelerKlasse sk : em.createQuery("select sk from SchuelerKlasse sk where sk.user.schule.id = :id and sk.klasse.schuljahr = :sj",
                    SchuelerKlasse.class).setParameter("id", idSchule).setParameter("sj", Schuljahr.current(em)).getResultList())
                em.remove(sk);
            utx.commit();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e1) {
            }
            throw new IllegalStateException("Schülerlizenzen konnten nicht zurückgesetzt werden", e);
        }
        // Clears the shared second-level cache so removed memberships are not served from it.
        em.getEntityManagerFactory().getCache().evictAll();
    }
}
