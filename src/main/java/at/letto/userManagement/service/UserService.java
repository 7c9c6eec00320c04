/*
 * Anonymizes student users in one JTA transaction, using the EntityManager and UserTransaction
 * given at construction.
 */
package at.letto.userManagement.service;

import daten.database.User;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

/** Verwaltungsfunktionen für Benutzer */
public class UserService {
    private final EntityManager em;
    private final UserTransaction utx;

    public UserService(EntityManager em, UserTransaction utx) {
        this.em = em;
        this.utx = utx;
    }

    /** Ersetzt die persönlichen Daten aller Schüler durch Platzhalter aus ihrer id, in einer eigenen Transaktion */
    public void anonymizeStudents() {
        try {
            utx.begin();
            for (User u : em.createQuery("select u from User u", User.class).getResultList()) {
                // Only users flagged as students change; the others are loaded but left as they
                // are.
                if (!u.getIsStudent()) continue;
                int id = u.getId();
                // Values derive from the id, so id 42 becomes name schueler42, Vorname42,
                // Nachname42, sokratesID "42" and an address in the reserved .invalid domain.
                u.setName("schueler" + id);
                u.setVorname("Vorname" + id);
                u.setNachname("Nachname" + id);
                u.setSokratesID("" + id);
                u.setEmail("schueler" + id + "@example.invalid");
                em.merge(u);
            }
            utx.commit();
        } catch (Exception e) {
            try {
                // A failure during rollback is ignored so the original cause is the one rethrown.
                utx.rollback();
            } catch (Exception ex) {}
            throw new IllegalStateException("Anonymisieren der Schüler fehlgeschlagen", e);
        }
    }
}
