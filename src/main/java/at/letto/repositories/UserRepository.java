package at.letto.repositories;

import daten.database.Schule;
import daten.database.User;

import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

/**
 * Repository für die Klasse User
 */
public class UserRepository extends Repository {

    public UserRepository(EntityManager em, UserTransaction utx) {
        super(em, utx);
    }

    /**
     * Einen User anhand seiner ID laden
     * @param id des Users
     * @return ein Objekt der Klasse User (Optional) bzw. Optional.empty
     */
    public Optional<User> findUser(int id) {
        // Same query as findById; both turn any exception into Optional.empty.
        try {
            String sql = "SELECT u FROM User u where u.id = :id";
            return Optional.of(em.createQuery(sql,User.class)
                    .setParameter("id", id)
                    .getSingleResult());
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Nutzer mit übergeben Namen und zugehörige Schule mit der übergeben ID laden
     * @param name Username des zu suchenden Users
     * @param idSchule ID der Schule des Nutzers
     * @return Objekt der Klasse User (Optional) bzw. Optional.empty
     */
    public Optional<User> findByNameAndSchule_Id(String name, int idSchule) {
        // LIKE lets wildcards in the name match several users; more than one hit within the school
        // throws and returns Optional.empty.
        try {
            String sql = "SELECT u FROM User u where u.name like :name and u.schule.id = :idSchule";
            return Optional.of(em.createQuery(sql,User.class)
                    .setParameter("name", name)
                    .setParameter("idSchule", idSchule)
                    .getSingleResult());
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Einen User anhand seines Namens laden
     * @param name Name des zu suchenden Users
     * @return Ein Objekt der Klasse User (Optional) bzw. Optional.empty
     */
    public Optional<User> findByName(String name) {
        // Without a school filter, a name used at two schools gives several users, so this returns
        // Optional.empty.
        try {
            String sql = "SELECT u FROM User u where u.name like :name";
            return Optional.of(em.createQuery(sql,User.class)
                    .setParameter("name", name)
                    .getSingleResult());
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Einen User anhand seiner ID laden
     * @param id ID des zu suchenden Users
     * @return Objekt der Klasse User (Optional) bzw. Optional.empty
     */
    public Optional<User> findById(int id){
        try{
            String sql = "SELECT u FROM User u where u.id = :id";
            return Optional.of(em.createQuery(sql,User.class)
                    .setParameter("id",id)
                    .getSingleResult());
        }catch (Exception e){
            return Optional.empty();
        }
    }

    /**
     * Liefert alle Schulen
     *
     * @return Liste mit Schulen
     */
    public List<Schule> findAlleSchulen() {
        // Same query as SchulRepository.findAlleSchulen, without the unused id parameter.
        String sql = "SELECT s FROM Schule s";
        return em.createQuery(sql, Schule.class)
                .getResultList();
    }

    /**
     * Liefert die Schule eines Users
     *
     * @param id ID des Users
     * @return Ein Objekt der Klasse Schule (Optional) bzw. Optional.empty
     */
    public Optional<Schule> findSchuleByUser(int id) {
        // If the user has no school, the inner join yields no row and the result is
        // Optional.empty.
        try {
            String sql = "SELECT s FROM User u join u.schule s where u.id = :id";
            return Optional.of(em.createQuery(sql, Schule.class)
                    .setParameter("id", id)
                    .getSingleResult());
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Liefert die Schule eines Users anhand seines Namens
     *
     * @param name Name des Users
     * @return Ein Objekt der Klasse Schule (Optional) bzw. Optional.empty
     */
    public Optional<Schule> findSchuleByUserName(String name) {
        // distinct collapses users of the same school into one row; users at different schools
        // still give several rows and so Optional.empty.
        try {
            String sql = "SELECT distinct s FROM User u join u.schule s where u.name like :name";
            return Optional.of(em.createQuery(sql, Schule.class)
                    .setParameter("name", name)
                    .getSingleResult());
        } catch (Exception e) {
            return Optional.empty();
        }
    }
}
