/*
 * Base class that keeps a JPA EntityManager and a JTA UserTransaction for subclasses to use.
 */
package at.letto.repositories;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

/** Basis der Repositories */
public abstract class Repository {
    protected EntityManager em;
    /**
     * Protected, so subclasses use these directly.
     */
    protected UserTransaction utx;

    public Repository(EntityManager em, UserTransaction utx) {
        this.em = em;
        this.utx = utx;
    }
}
