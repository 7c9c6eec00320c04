package testsupport;

import java.lang.reflect.Field;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.transaction.UserTransaction;

import daten.database.LettoDatabase;

/** Beans as the container joins them: an EntityManager on a fresh database, a UserTransaction over it, injected fields. */
public class Beans {

	/** A fresh database with the schema of the entity mappings, and an EntityManager on it. */
	public static EntityManager em(String db) throws Exception {
		// Dropped and created anew, so every call starts from an empty database and no rows
		// survive from earlier tests.
		Db.recreate(db);
		LettoDatabase.initDatabase("create-or-extend-tables", "127.0.0.1", db, "root", "");
		return LettoDatabase.em();
	}

	/** The UserTransaction of a bean, carried out by the EntityManager's own transaction. */
	public static UserTransaction utx(EntityManager em) {
		return new UserTransaction() {
			EntityTransaction t() { return em.getTransaction(); }
			public void begin() { t().begin(); }
			public void commit() { t().commit(); }
			// Only an active transaction is rolled back, so a rollback after a failed commit or
			// without begin does not throw IllegalStateException.
			public void rollback() { if (t().isActive()) t().rollback(); }
			public void setRollbackOnly() { t().setRollbackOnly(); }
			// 0 is Status.STATUS_ACTIVE and 6 is Status.STATUS_NO_TRANSACTION; no other status is
			// reported, so a rollback-only transaction still reads as active.
			public int getStatus() { return t().isActive() ? 0 : 6; }
			// The timeout is ignored.
			public void setTransactionTimeout(int seconds) { }
		};
	}

	/** Sets each still empty field of the bean whose type takes one of the values. */
	public static <T> T inject(T bean, Object... values) throws Exception {
		// Walks up the superclasses so inherited private fields are filled too.
		for (Class<?> c = bean.getClass(); c != Object.class; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields()) {
				f.setAccessible(true);
				// Only null fields take a value, and the first fitting value wins; one value may
				// fill several fields, and primitive fields never match.
				for (Object v : values)
					if (f.getType().isInstance(v) && f.get(bean) == null && !java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
						f.set(bean, v);
						break;
					}
			}
		return bean;
	}
}
