/*
 * Backs a view-scoped JSF page for the licence of the logged-in user's school. init loads the
 * school, its stored licence key and its student counts and evaluates the key with checkLicence;
 * setLicence validates an edited key against the current request, stores it and redirects, and
 * licenseCheck asks the licence service and takes over a key the service reports as updated. The
 * department and class selections drive loadSchuelerLizenzen, and choosing a department reloads
 * its class list. schule, licenceKey and schuelerAnz set by init are shared by the later actions.
 */
package letto.login;

import at.letto.lettolicense.dto.LicenseState;
import at.letto.lettolicense.dto.licensecheck.LizenzCheckSchuleDTO;
import at.letto.lettoserver.licenseservice.impl.BaseLizenzCheck;
import at.letto.tools.LicenseKey;

import daten.database.Abteilung;
import daten.database.Klasse;
import daten.database.SchuelerKlasse;
import daten.database.Schule;
import daten.database.Schuljahr;
import daten.database.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.Conf;
import letto.components.Msg;
import letto.config.application.ConfigApplication;

import melnoRa.dialoge.ConfigBean;

/**
 * Exposed to EL as licence and kept across postbacks of one view; view scope requires the bean to
 * be Serializable.
 */
@Named("licence")
@ViewScoped
public class LicenceConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    @PersistenceContext
    private EntityManager em;

    @Resource
    private UserTransaction utx;

    @Inject
    private Login login;

    @Inject
    private ConfigBean conf;

    @Inject
    private ConfigApplication configApplication;

    /**
     * Stays ungueltig until init evaluates the stored key; licenseCheck overwrites it with the
     * service result.
     */
    private LicenseState status = LicenseState.ungueltig;
    /**
     * Parsed form of the key loaded in init; setLicence passes it to updateLicense as the old
     * licence.
     */
    private LicenseKey licence;
    private String licenceKey = "";

    /**
     * Distinct students with a class in the current school year, 0 when no current year exists.
     */
    private long schuelerInSchuljahr;
    private Schule schule = null;
    private String server = "";
    /**
     * Request context path without its leading slash, e.g. /letto becomes letto.
     */
    private String application;
    /**
     * Student count from countSchueler, passed to checkLicence as anzSchueler.
     */
    private int schuelerAnz;

    private List<SchuelerKlasse> schuelerList;
    private List<SchuelerKlasse> selectedSchueler;
    private Abteilung abteilung;
    private Klasse klasse;
    private List<Abteilung> abteilungen;
    private List<Klasse> klassen;

    /**
     * Without a logged-in user init returns after reading the request data, leaving schule,
     * licence and the counts at their defaults, so later actions that use schule need a user.
     */
    @PostConstruct
    public void init() {
        final ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
        server = context.getRequestServerName();
        application = context.getRequestContextPath().replaceAll("^/", "");

        final User u = login.getUser();
        if (u == null) {
            return;
        }
        schule = u.getSchule();
        abteilungen = Abteilung.findAbteilungenBySchule(schule.getId(), em);
        licenceKey = conf.get("lizenz", login.getUser().getSchule());
        licence = new LicenseKey(licenceKey);
        schuelerAnz = configApplication.countSchueler(schule.getId());
        schuelerInSchuljahr = getSchuelerInSchuljahr(schule, em);
        status = checkLicence(licenceKey, server, application, schule, login.getSchulAnzahl(), schuelerAnz, em);
        if (status == null) {
            status = LicenseState.undefiniert;
        }
    }

    /**
     * Validates the edited licenceKey against the current request's server name and context path,
     * held in locals that shadow the fields, then stores it and redirects; an invalid key only
     * shows an error message.
     */
    public void setLicence() {
        // Eingetragene Lizenz mit Server vergleichen
        final ExternalContext context = FacesContext.getCurrentInstance().getExternalContext();
        String server = context.getRequestServerName();
        String application = context.getRequestContextPath().replaceAll("^/", "");

        final LicenseState licenceState = checkLicence(licenceKey, server, application, schule, login.getSchulAnzahl(), schuelerAnz, em);

        if (licenceState != LicenseState.OK) {
            Msg.err("Lizenz ist nicht gültig:", licenceState.toString());
            return;
        }

        final LicenseKey newLicence = new LicenseKey(licenceKey);
        // Runs before the new key is stored, comparing it with the key loaded in init.
        updateLicense(licence, newLicence);

        Conf.setLizenz(licenceKey, login.getUser().getSchule());
        final long anzUser = ((Number) em.createNamedQuery("User.findAnz").getSingleResult()).intValue();
        // With no users yet the redirect goes to config.jsf, otherwise to the login page.
        final String path = (anzUser == 0 ? "config.jsf" : "letto/login.jsf");
        Login.redirect(path);
    }

    /**
     * eine neue Lizenz wurde eingetragen
     */
    private void updateLicense(LicenseKey oldLic, LicenseKey newLic) {
        if (oldLic.getIdLicense() != newLic.getIdLicense()) {
            // unterschiedliche Lizenzen
            if (oldLic.getLicenceEnd().before(newLic.getLicenceEnd())) {
                // neue Lizenz ist später => Schülerlizenzen zurücksetzen
                ConfigApplication.resetStudentLicenses(newLic.getIdSchule(), em, utx);
            }
        }
    }

    /**
     * prüft den übergebenen Lizenzschlüssel auf Gültigkeit
     *
     * @return state
     */
    public static LicenseState checkLicence(String licenceKey, String server, String application, Schule schule, int schulAnzahl, int anzSchueler, EntityManager em) {

        if (licenceKey == null || licenceKey.isEmpty()) {
            return LicenseState.undefiniert;
        }

        final LicenseKey licence = new LicenseKey(licenceKey);
        if (licence == null) {
            return LicenseState.undefiniert;
        }

        // With a global licence on localhost only the student limit is checked; IP, school name
        // and expiry are skipped.
        if (ConfigApplication.licenseGlobal && server.equals("localhost")) {
            if (licence.getSchuelerAnz() <= anzSchueler) {
                return LicenseState.zu_viele_Schueler;
            }
            return LicenseState.OK;
        }

        // IP stimmt?
        if (!licence.getIp1().equals(server) && !licence.getIp2().equals(server) && !licence.getIp3().equals(server) && !licence.getIp4().equals(server)) {
            return LicenseState.ungueltig;
        }

        // The school name is compared only when more than one school exists.
        if (schulAnzahl > 1 && !licence.getSchule().equals(schule.getName())) {
            return LicenseState.ungueltig;
        }

        if (licence.getLicenceEnd().before(new Date())) {
            return LicenseState.abgelaufen;
        }

        // The limit is exclusive: a key for 500 students with 500 counted gives zu_viele_Schueler,
        // with 499 it gives OK.
        if (licence.getSchuelerAnz() <= anzSchueler) {
            return LicenseState.zu_viele_Schueler;
        }

        return LicenseState.OK;
    }

    /**
     * liefert die Anzahl von Schülern der Schule im aktuellen Schuljahr
     * 
     * @param schule
     *            Schule, deren Schüler gezählt werden
     * @return Anzahl der Schüler der Schule im aktuellen Schuljahr
     */
    private static long getSchuelerInSchuljahr(final Schule schule, EntityManager em) {
        final Schuljahr sj = Schuljahr.current(em);
        // Without a current school year or its name there is nothing to count, so 0 is returned;
        // otherwise the count query yields exactly one row, read below.
        if (sj == null || sj.getName() == null) {
            return 0;
        }

        List<Long> res = em
                .createQuery(
                        "select count(distinct u.id) from User u join u.schuelerKlasses sk join sk.klasse k where k.schuljahr = :sj and u.schule = :schule ",
                        Long.class)
                .setParameter("sj", sj).setParameter("schule", schule).getResultList();
        return res.get(0);
    }

    /**
     * Sends the key with the school id and current student and teacher counts to the licence
     * service and adopts its result as status. Only when the service reports updated with a
     * non-empty key different from the current one is that key taken over through setLicence,
     * which validates it again, stores it and redirects.
     */
    public void licenseCheck() {
        BaseLizenzCheck lizenzCheck = new BaseLizenzCheck(ConfigApplication.restKey.trim());
        long schuelerAnz = configApplication.countSchueler(schule.getId());
        long lehrerAnz = configApplication.countLehrer(schule.getId());
        LizenzCheckSchuleDTO result = lizenzCheck.lizenzCheckSchule(licenceKey, schule.getId(), (int) schuelerAnz, (int) lehrerAnz);
        status = result.getResult();
        if (result.getLicense() != null && result.getLicense().length() > 0 && !result.getLicense().equals(licenceKey)
                && result.getResult() == LicenseState.updated) {
            String license = result.getLicense();
            setLicenceKey(license);
            setLicence();
        }
    }

    /**
     * Loads student-class rows of the current school year, restricted to the selected Klasse if
     * set, else to the selected Abteilung; without an Abteilung it only shows an error. Rows are
     * sorted by class name, surname and first name.
     */
    public void loadSchuelerLizenzen() {
        final Schuljahr schuljahr = Schuljahr.current(em);
        if (abteilung == null) {
            Msg.err("Eine Abteilung muss für die Suche ausgewählt sein!", "");
            return;
        }
        String sql = "SELECT distinct sk FROM User u join "
                + " u.schuelerKlasses sk join sk.klasse k where u.schule = :schule and k.schuljahr =:sj ";
        if (klasse != null) {
            sql += " and k.id = " + klasse.getId();
        } else if (abteilung != null) {
            sql += " and k.abteilung.id = " + abteilung.getId();
        } else {
            sql += " and k.schuljahr.id = " + schuljahr.getId();
        }
        sql += " order by k.name, u.nachname, u.vorname";
        // Clearing the shared second-level cache makes the query read current database rows
        // instead of cached entities.
        em.getEntityManagerFactory().getCache().evictAll();
        schuelerList = em.createQuery(sql, SchuelerKlasse.class).setParameter("sj", schuljahr).setParameter("schule", login.getSchule())
                .getResultList();
    }

    /**
     * Klassen für übergebene Abteilung ermitteln
     * 
     * @return Klassen der Abteilung
     */
    private List<Klasse> loadKlassen(Abteilung abteilung) {
        // Returns a new list, never null: empty without a department or without a current school
        // year, else the department's classes of that year sorted by name.
        if (abteilung == null) {
            return new ArrayList<>();
        }
        Schuljahr schuljahr = Schuljahr.current(em);
        List<Klasse> klassen;
        if (schuljahr != null && abteilung != null) {
            klassen = em
                    .createQuery("SELECT k FROM Klasse k where k.schuljahr = :schuljahr and k.abteilung = :abt order by k.name", Klasse.class)
                    .setParameter("schuljahr", schuljahr).setParameter("abt", abteilung).getResultList();
        } else {
            klassen = new ArrayList<>();
        }
        return klassen;
    }

    /**
     * Needs schule, which init sets only for a logged-in user.
     */
    public String getIdschule() {
        return "" + schule.getId();
    }

    public void setRestkey(String restkey) {

    }

    /**
     * Reads the restKey property on every call; licenseCheck uses ConfigApplication.restKey
     * instead.
     */
    public String getRestkey() {
        return ConfigApplication.leTToProperties.propertyString("restKey");
    }

    public void setIdschule(String idschule) {

    }

    // GETTER / SETTER

    public EntityManager getEm() {
        return em;
    }

    public UserTransaction getUtx() {
        return utx;
    }

    public Login getLogin() {
        return login;
    }

    public ConfigBean getConf() {
        return conf;
    }

    public ConfigApplication getConfigApplication() {
        return configApplication;
    }

    public LicenseState getStatus() {
        return status;
    }

    public LicenseKey getLicence() {
        return licence;
    }

    public String getLicenceKey() {
        return licenceKey;
    }

    public long getSchuelerInSchuljahr() {
        return schuelerInSchuljahr;
    }

    public Schule getSchule() {
        return schule;
    }

    public String getServer() {
        return server;
    }

    public String getApplication() {
        return application;
    }

    public int getSchuelerAnz() {
        return schuelerAnz;
    }

    public List<SchuelerKlasse> getSchuelerList() {
        return schuelerList;
    }

    public List<SchuelerKlasse> getSelectedSchueler() {
        return selectedSchueler;
    }

    public Abteilung getAbteilung() {
        return abteilung;
    }

    public Klasse getKlasse() {
        return klasse;
    }

    public List<Abteilung> getAbteilungen() {
        return abteilungen;
    }

    public List<Klasse> getKlassen() {
        return klassen;
    }

    public void setEm(EntityManager em) {
        this.em = em;
    }

    public void setUtx(UserTransaction utx) {
        this.utx = utx;
    }

    public void setLogin(Login login) {
        this.login = login;
    }

    public void setConf(ConfigBean conf) {
        this.conf = conf;
    }

    public void setConfigApplication(ConfigApplication configApplication) {
        this.configApplication = configApplication;
    }

    public void setStatus(LicenseState status) {
        this.status = status;
    }

    public void setLicence(LicenseKey licence) {
        this.licence = licence;
    }

    public void setLicenceKey(String licenceKey) {
        this.licenceKey = licenceKey;
    }

    public void setSchuelerInSchuljahr(long schuelerInSchuljahr) {
        this.schuelerInSchuljahr = schuelerInSchuljahr;
    }

    public void setSchule(Schule schule) {
        this.schule = schule;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public void setSchuelerAnz(int schuelerAnz) {
        this.schuelerAnz = schuelerAnz;
    }

    public void setSchuelerList(List<SchuelerKlasse> schuelerList) {
        this.schuelerList = schuelerList;
    }

    public void setSelectedSchueler(List<SchuelerKlasse> selectedSchueler) {
        this.selectedSchueler = selectedSchueler;
    }

    public void setAbteilung(Abteilung abteilung) {
        this.abteilung = abteilung;
        // Changing the department reloads its class list; the previously chosen klasse is kept and
        // still takes priority in loadSchuelerLizenzen.
        this.klassen = loadKlassen(abteilung);
    }

    public void setKlasse(Klasse klasse) {
        this.klasse = klasse;
    }

    public void setAbteilungen(List<Abteilung> abteilungen) {
        this.abteilungen = abteilungen;
    }

    public void setKlassen(List<Klasse> klassen) {
        this.klassen = klassen;
    }

}
