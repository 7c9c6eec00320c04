/*
 * Reads and writes the stored text versions of a question. The lookups run plain queries on the
 * entity manager. Only save opens its own user transaction. containsText and findTextHistory both
 * filter on the question id, so they see the same set of versions for one question.
 */
package at.letto.testquestion.repository;

import at.letto.data.dto.question.QuestionTextHistoryDTO;
import at.letto.repositories.Repository;

import daten.database.QuestionTextHistory;

import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

public class QuestionTextRepository extends Repository {

    public QuestionTextRepository(EntityManager em, UserTransaction utx) {
        super(em, utx);
    }

    /**
     * The count query returns 0 when no version matches, so the result is false rather than an
     * exception.
     */
    public boolean containsText(long idQuestion, String text) {
        // The text is bound as a LIKE pattern, so any % or _ inside it acts as a wildcard instead
        // of being matched literally.
        String sql = "select count(t) from QuestionTextHistory t where t.idQuestion = :idQuestion and t.text like :text";
        return em.createQuery(sql, Long.class).setParameter("idQuestion", idQuestion).setParameter("text",text).getSingleResult()>0;
    }

    /**
     * The versions come back newest first as DTOs built directly in the query, so they are not
     * managed entities and editing them changes nothing in the database.
     */
    public List<QuestionTextHistoryDTO> findTextHistory(int idQuestion) {
        String sql = "select new at.letto.data.dto.question.QuestionTextHistoryDTO(t.id, t.idQuestion, t.text, t.timestamp, t.infos) "+
                " from QuestionTextHistory t where t.idQuestion = :idQuestion order by t.timestamp desc ";
        return em.createQuery(sql, QuestionTextHistoryDTO.class).setParameter("idQuestion", idQuestion).getResultList();
    }

    public Optional<QuestionTextHistory> findById(long id) {
        String sql = "select t from QuestionTextHistory t where t.id = :id";
        // A missing id makes getSingleResult throw; the catch turns that, and any other failure,
        // into an empty Optional.
        try {
            return Optional.of(em.createQuery(sql, QuestionTextHistory.class).setParameter("id", id).getSingleResult());
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * A positive id is merged as an existing row, otherwise the entity is persisted as new; both
     * run in one user transaction that is rolled back on any failure, which then reaches the caller.
     */
    public void save(QuestionTextHistory questionTextHistory) {
        try {
            utx.begin();
            if (questionTextHistory.getId()>0) questionTextHistory = em.merge(questionTextHistory);
            else em.persist(questionTextHistory);
            utx.commit();
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception exception) {}
            throw new IllegalStateException("Speichern der Textversion fehlgeschlagen", e);
        }
    }
}
