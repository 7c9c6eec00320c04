/*
 * Keeps the log-in state of one HTTP session. login() first sends an empty database to the
 * configuration page. Otherwise it looks the user up by name and checks the password in check(),
 * either against the local md5 hash or through a connector chosen by the school's "pam" setting.
 * On success it fills user, school, role and licence, registers the session with SessionManagement
 * and redirects by role. The name and password fields must be set before login() or createAdmin()
 * runs. createAdmin() stores the first user and then calls login(), while logout() and the
 * @PreDestroy hook both remove the session entry.
 */
package letto.login;

import at.letto.security.LettoToken;
import at.letto.service.MicroServiceConfiguration;
import at.letto.tools.ENCRYPT;
import at.letto.tools.LicenseKey;

import daten.database.GlobalConfig;
import daten.database.Schule;
import daten.database.User;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.enterprise.inject.Instance;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.servlet.http.HttpSession;
import javax.transaction.UserTransaction;

import letto.components.Msg;
import letto.config.application.ConfigApplication;
import letto.login.pam.AuthenticationResult;
import letto.login.pam.PAMAD;
import letto.login.pam.PAMActiveDirectory;
import letto.login.pam.PAMLDAPKL;
import letto.login.pam.PamConnector;

import lombok.Getter;
import lombok.Setter;

/** Log-in state of one HTTP session: user, school, role and the school's licence. */
@Named("login")
@SessionScoped
@Getter
public class Login implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum UserModes {
        Global, Lehrer, Schueler
    }

    @PersistenceContext
    @Getter(lombok.AccessLevel.NONE)
    private EntityManager em;

    @Inject
    @Getter(lombok.AccessLevel.NONE)
    private ConfigApplication configApplication;

    @Resource
    @Getter(lombok.AccessLevel.NONE)
    private UserTransaction utx;

    /** an Instance: a @Singleton is no passivation-capable dependency of a session bean */
    @Inject
    @Getter(lombok.AccessLevel.NONE)
    private Instance<SessionManagement> sessions;

    private User user;
    private Schule schule;
    /**
     * The licence is never null: it starts as a key built from empty text, and login replaces it
     * with the school's key.
     */
    private LicenseKey licence = new LicenseKey("");
    private UserModes currentRole;
    private int idUser;
    private int schulAnzahl;
    @Setter
    private String name = "";
    @Setter
    private String password = "";
    /**
     * Set only by a successful login and cleared by logout; sessionEnd uses it to find the entry
     * to remove.
     */
    @Getter(lombok.AccessLevel.NONE)
    private String sessionId;

    /** without any user the initial configuration page is opened instead */
    public void login() {
        // The count is cast to Number so the check works whatever integer type the named query
        // returns.
        if (((Number) em.createNamedQuery("User.findAnz").getSingleResult()).intValue() == 0) {
            redirect("config.jsf");
            return;
        }
        List<User> found = em.createQuery("select u from User u where u.name = :name", User.class)
                .setParameter("name", name).getResultList();
        // Exactly one user must match the name; no match or a duplicate name gives null, which is
        // reported as a failure with an empty detail.
        AuthenticationResult r = found.size() == 1 ? check(found.get(0)) : null;
        // check() reads the password field, so it must run before this line; the field is cleared
        // on failure and on success alike.
        password = "";
        if (r == null || !r.ok()) {
            Msg.err("Benutzername oder Passwort ist falsch", r == null ? "" : r.msg);
            return;
        }
        user = found.get(0);
        schule = user.getSchule();
        idUser = user.getId();
        // A user without a school is Global; otherwise the student flag chooses Schueler or
        // Lehrer.
        currentRole = schule == null ? UserModes.Global : user.getIsStudent() ? UserModes.Schueler : UserModes.Lehrer;
        GlobalConfig lz = configApplication.get("lizenz", schule);
        // A missing "lizenz" entry yields a key built from empty text.
        licence = new LicenseKey(lz == null ? "" : lz.getText());
        schulAnzahl = em.createQuery("select count(s) from Schule s", Long.class).getSingleResult().intValue();
        // getSession(true) creates the HTTP session if none exists yet.
        HttpSession session = (HttpSession) FacesContext.getCurrentInstance().getExternalContext().getSession(true);
        sessionId = session.getId();
        MicroServiceConfiguration mc = configApplication.getMicroServiceConfiguration();
        // Without a microservice configuration the token is null, but the user is still
        // registered.
        LettoToken token = mc == null ? null : mc.getLoginService().jwtLogin(name, mc.getJwtSecret());
        sessions.get().loginUser(session, name, token);
        redirect(currentRole == UserModes.Global ? "configadmin.jsf" : "makeLetto/edit.jsf");
    }

    /** config.jsf on an empty database: the first user is the global administrator (no school) */
    public void createAdmin() {
        // This guard lets the administrator be created only while no user exists.
        if (((Number) em.createNamedQuery("User.findAnz").getSingleResult()).intValue() > 0) {
            Msg.err("Es gibt bereits Benutzer", "");
            return;
        }
        User u = new User();
        u.setName(name);
        // The password is stored as the md5 hash that check() compares against in local mode.
        u.setPassword(ENCRYPT.md5(password));
        try {
            utx.begin();
            em.persist(u);
            utx.commit();
        } catch (Exception e) {
            throw new IllegalStateException("Administrator konnte nicht angelegt werden", e);
        }
        // The name and password fields are still set, so login() finds the new user and logs the
        // administrator in at once.
        login();
    }

    /**
     * Local password (md5) unless the school's configuration "pam" names a connector:
     * PAMLDAPKL|domain|url, PAMAD|domain|url|parameters or PAMActiveDirectory|server.
     */
    private AuthenticationResult check(User u) {
        GlobalConfig c = configApplication.get("pam", u.getSchule());
        // For example, "PAMAD|d|u" splits into three parts, and copyOf pads to
        // ["PAMAD","d","u",null]; the limit -1 keeps trailing empty fields, and parts beyond four
        // are dropped.
        String[] p = Arrays.copyOf((c == null || c.getText() == null ? "" : c.getText().trim()).split("\\|", -1), 4);
        AuthenticationResult r = new AuthenticationResult();
        PamConnector pam;
        // p[0] is never null because split always returns at least one element; blank or absent
        // text gives "", which selects the local check.
        switch (p[0]) {
            case "PAMLDAPKL":
                pam = new PAMLDAPKL(p[1], p[2]);
                break;
            case "PAMAD":
                pam = new PAMAD(p[1], p[2], p[3]);
                break;
            case "PAMActiveDirectory":
                pam = new PAMActiveDirectory(p[1]);
                break;
            case "":
                r.result = ENCRYPT.md5(password).equals(u.getPassword()) ? AuthenticationResult.RESULT.OK
                        : AuthenticationResult.RESULT.PASSWORD_FAIL;
                return r;
            default:
                // An unknown connector name fails with its name in msg, and login shows that as
                // the error detail.
                r.result = AuthenticationResult.RESULT.SERVER_NOT_FOUND;
                r.msg = "Unbekannter Anmeldedienst: " + p[0];
                return r;
        }
        // The connector receives the entered name; it equals u's name because the query matched on
        // it.
        return pam.checkPassword(name, password);
    }

    public void logout() {
        // This runs before sessionId is cleared, because a cleared id would skip the removal; the
        // later @PreDestroy call then finds null and does nothing.
        sessionEnd();
        sessionId = null;
        FacesContext.getCurrentInstance().getExternalContext().invalidateSession();
        redirect("letto/login.jsf");
    }

    /** session timeout: drop the entry from the list of logged-in users */
    @PreDestroy
    void sessionEnd() {
        // sessionId is null when the bean ends without a login or after logout.
        if (sessionId != null) sessions.get().removeSession(sessionId);
    }

    /** external redirect to a path relative to the context root */
    public static void redirect(String relPath) {
        ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
        try {
            // The path is joined to the context path, e.g. "/app" and "config.jsf" give
            // "/app/config.jsf".
            ec.redirect(ec.getRequestContextPath() + "/" + relPath);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
