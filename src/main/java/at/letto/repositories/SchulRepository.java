package at.letto.repositories;

import daten.database.Schule;

import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

/**
 * Repository für die Klasse Schule
 */
public class SchulRepository extends Repository {
    public SchulRepository(EntityManager em, UserTransaction utx) {
        super(em, utx);
    }

    /**
     * Liefert alle existierenden Schulen
     * @return Liste mit Schulen
     */
    public List<Schule> findAlleSchulen(int id) {
        // The id parameter is not used; every school is always returned.
        String sql = "SELECT s FROM Schule s";
        return em.createQuery(sql,Schule.class)
                .getResultList();
    }

    /**
     * Liefert eine List von Schulen in denen ein User mit dem übergebenen Namen registriert ist.
     * @param name Name des Users
     * @return Liste mit Schulen
     */
    public List<Schule> findByUserName(String name) {
        // The name goes into LIKE as given, so any % or _ in it works as a wildcard.
        String sql = "SELECT s FROM User u join u.schule s where u.name like :name";
        return em.createQuery(sql,Schule.class)
                .setParameter("name", name)
                .getResultList();
    }

    /**
     * Liefert eine Schule mit dem übergeben Namen.
     * @param name Name der gesuchten Schule
     * @return ein Objekt der Klasse Schule (Optional) bzw. Optional.empty
     */
    public Optional<Schule> findByName(String name) {
        // The name is matched with LIKE, so more than one school can match; getSingleResult then
        // throws and the result is Optional.empty.
        try {
            String sql = "SELECT s FROM Schule s where s.name like :name";
            return Optional.of(em.createQuery(sql,Schule.class)
                    .setParameter("name", name)
                    .getSingleResult());
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Liefert eine Schule mit der übergebenen ID
     * @param id der gesuchten Schule
     * @return ein Objekt der Klasse Schule (Optional) bzw. Optional.empty
     */
    public Optional<Schule> findById(int id) {
        // A missing id and a query error both end up as Optional.empty.
        try {
            String sql = "SELECT s FROM Schule s where s.id = :id";
            return Optional.of(em.createQuery(sql,Schule.class)
                    .setParameter("id", id)
                    .getSingleResult());
        } catch (Exception e) {
            return Optional.empty();
        }
    }

}
