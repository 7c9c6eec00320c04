package at.letto.repositories;

import at.letto.data.dto.beurteilung.BeurteilungDTO;

import daten.database.Beurteilung;

import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

/**
 * Repository für das Kompetenzmodul
 */
public class KompetenzRepository extends Repository {

    /**
     * Repository für das Kompetenzmodul
     * @param em EntityManager
     * @param utx UserTransaction
     */
   public KompetenzRepository(EntityManager em, UserTransaction utx) {
      super(em, utx);
   }

    /**
     * Liefert ein Objekt der Klasse Beurteilung mit der übergeben ID
     * @param id der ID der Beurteilung
     * @return ein Objekt der Klasse Beurteilung (Optional) bzw. Optional.empty
     */
    public Optional<Beurteilung> findBeurteilung(int id) {
        // Any failure, including no match or more than one match, is turned into Optional.empty,
        // so a caller cannot tell a missing row from a query error.
        try {
            String sql = "select b from Beurteilung b where b.id = :id";
            return Optional.of(em.createQuery(sql, Beurteilung.class)
                    .setParameter("id", id)
                    .getSingleResult());
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Liefert alle BeurteilungDTO's aller Nutzer zu einer
     * bestimmten Lehrerklasse
     * @param idLk
     * @return Eine Liste von BeurteilungDTO's
     */
    public List<BeurteilungDTO> findByLK(int idLk) {
        // Only the latest answer per test detail counts, because of the max(timestamp) subquery;
        // since that condition sits on the left-joined answer, details without any answer drop out
        // of the result.
        String sql = "select new at.letto.data.dto.beurteilung.BeurteilungDTO(v, act, t, sum(f.points), sum(a.points)," +
                "sum(1), sum(a.points/f.points)) " +
                "from TestVersuch v " +
                "join v.testDetails d " +
                "join d.frage f " +
                "join v.test t " +
                "join t.activity act " +
                "left join act.lehrerKlasse lk " +
                "join v.user u " +
                "left join d.testAntworten a " +
                "where a.timestamp = (select max(a1.timestamp) " +
                        "from TestAntwort a1 " +
                        "where a.testDetail = a1.testDetail) " +
                "and lk.id = :idLk " +
                "group by v, act, u " +
                "order by u.nachname, u.vorname, t.mode";
        // Attempts of all users in the activities of the teacher class idLk.
        return em.createQuery(sql, BeurteilungDTO.class)
                .setParameter("idLk", idLk)
                .getResultList();
    }


}
