/*
 * Request-scoped bean "health" that probes database access and answers "ok" or "error".
 * readDatabase only checks that at least one Info row can be read. writeDatabase flips the value
 * of the Info row named "write" between 0 and 1 in a committed transaction and reads the row again
 * to confirm the new value. Any exception in either method yields "error".
 */
package letto;

import daten.database.Info;

import java.io.Serializable;
import java.util.Optional;

import javax.annotation.Resource;
import javax.enterprise.context.RequestScoped;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

@Named("health")
@RequestScoped
public class HealthCheck implements Serializable {

	private static final long serialVersionUID = 1L;

	@PersistenceContext
	private EntityManager em;

	@Resource
	private UserTransaction utx;

	public String readDatabase() {
		try {
			Optional<Info> o = em.createQuery("select i from Info i",Info.class).getResultStream().findFirst();
			return o.isPresent() ? "ok" : "error";
		} catch (Exception e) {
			return "error";
		}
	}

	public String writeDatabase() {
		try {
			Optional<Info> o = em.createQuery("select i from Info i where i.name like 'write'",Info.class).getResultStream().findFirst();
			// A missing row is created with value 0, so the first run stores 1.
			if (!o.isPresent()) {
				Info i = new Info();
				i.setName("write");
				i.setWert("0");
				utx.begin();
				em.persist(i);
				utx.commit();
				o = Optional.of(i);
			}
			Info i = o.get();
			Integer verNr = Integer.parseInt(i.getWert());
			// Toggle: 0 becomes 1 and any positive value becomes 0.
			verNr = verNr > 0 ? 0 : 1;
			i.setWert(""+verNr);
			utx.begin();
			em.merge(i);
			utx.commit();
			o = em.createQuery("select i from Info i where i.name like 'write'",Info.class).getResultStream().findFirst();
			if (!o.isPresent())
				return "error";
			Integer newNr = Integer.parseInt(o.get().getWert());
			return newNr == verNr ? "ok" : "error";
		} catch (Exception e) {
			return "error";
		}
	}


}
