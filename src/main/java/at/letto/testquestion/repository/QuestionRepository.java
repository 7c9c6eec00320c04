/*
 * Looks up single questions by id and reads the license texts stored in the global configuration,
 * through the entity manager inherited from the repository base class.
 */
package at.letto.testquestion.repository;

import at.letto.repositories.Repository;

import daten.database.Question;

import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

public class QuestionRepository extends Repository {

    public QuestionRepository(EntityManager em, UserTransaction utx) {
        super (em, utx);
    }

    /**
     * getSingleResult throws when no row matches; every exception is caught, so a database failure
     * also comes back as an empty Optional.
     */
    public Optional<Question> findQuestionById(long id) {
        try {
            String sql = "select q from Question q where q.id = :id";
            return Optional.of(em.createQuery(sql, Question.class).setParameter("id", id).getSingleResult());
        } catch (Exception e){
            return Optional.empty();
        }
    }

    /**
     * The pattern has no wildcards, so only config rows whose name matches 'lizenz' as a whole are
     * returned; several matches give several texts.
     */
    public List<String> findLizenzen() {
        String sql = "select x.text from GlobalConfig x where x.name like 'lizenz'";
        return em.createQuery(sql, String.class).getResultList();
    }

}
