/*
 * Backs self-registration: it finds the teacher class by course key, checks that the login name is
 * free, and creates a student user with a SchuelerKlasse membership in one transaction. Errors and
 * success reach the page through Msg, and done is set only after a successful commit.
 */
package letto;

import at.letto.tools.Cmd;
import at.letto.tools.ENCRYPT;

import daten.database.LehrerKlasse;
import daten.database.SchuelerKlasse;
import daten.database.User;

import java.util.List;

import javax.annotation.Resource;
import javax.enterprise.context.RequestScoped;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.components.Msg;

import lombok.Getter;
import lombok.Setter;

/** The page register.jsf: a new student registers with the course key of a class and waits for the teacher's acceptance (QrCode). */
@Named("register")
@RequestScoped
@Getter @Setter
public class Register {

    @PersistenceContext
    @Getter(lombok.AccessLevel.NONE)
    private EntityManager em;
    @Resource
    @Getter(lombok.AccessLevel.NONE)
    private UserTransaction utx;

    private String kurskey, name, vorname, nachname, password;
    private boolean done;

    public void register() {
        // Any LehrerKlasse with that kurskennung qualifies; the first one supplies the school and
        // class below.
        List<LehrerKlasse> lk = em.createQuery("select lk from LehrerKlasse lk where lk.kurskennung = :k", LehrerKlasse.class)
                .setParameter("k", kurskey).getResultList();
        if (Cmd.isEmpty(kurskey) || lk.isEmpty()) {
            Msg.err("Unbekannter Kursschlüssel!", "");
            return;
        }
        if (Cmd.isEmpty(name) || Cmd.isEmpty(password)
                || em.createQuery("select count(u) from User u where u.name = :n", Long.class).setParameter("n", name).getSingleResult() > 0) {
            Msg.err("Der Benutzername ist leer oder vergeben, oder das Passwort fehlt!", "");
            return;
        }
        User u = new User();
        u.setName(name);
        u.setVorname(vorname);
        u.setNachname(nachname);
        u.setPassword(ENCRYPT.md5(password));
        u.setIsStudent(true);
        // The new user belongs to the school of the teacher who owns the matched class.
        u.setSchule(lk.get(0).getUser().getSchule());
        SchuelerKlasse sk = new SchuelerKlasse();
        sk.setUser(u);
        sk.setKlasse(lk.get(0).getKlasse());
        sk.setKurskennung(kurskey);
        // Setting both sides lets the in-memory user see its membership. Both entities are still
        // persisted explicitly, because the cascade on schuelerKlasses covers removal only.
        u.getSchuelerKlasses().add(sk);
        try {
            utx.begin();
            em.persist(u);
            em.persist(sk);
            utx.commit();
            done = true;
            Msg.info("Die Anmeldung wurde gespeichert.", "Sie gilt, sobald die Lehrperson sie bestätigt.");
        } catch (Exception e) {
            // A failing rollback is ignored so that the page shows the original error.
            try { utx.rollback(); } catch (Exception e1) { }
            Msg.err("Die Anmeldung konnte nicht gespeichert werden!", e.getMessage());
        }
    }
}
