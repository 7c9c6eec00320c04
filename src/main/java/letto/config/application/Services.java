package letto.config.application;

import daten.database.Test;

import java.nio.file.Paths;

import javax.persistence.EntityManager;

public class Services {

    public final TestsService testsService;
    /**
     * Needs no entity manager, so it is created with the field and not in the constructor.
     */
    public final TestsServiceDatabase testsServiceDatabase = new TestsServiceDatabase();

    public Services(EntityManager em) {
        testsService = new TestsService(em);
    }

    public static class TestsService {
        private final EntityManager em;

        TestsService(EntityManager em) {
            this.em = em;
        }

        /** drops the test from the shared JPA cache so it is read again from the database */
        public void clearTestCache(int idTest) {
            // Evicts only the entry in the cache shared by the factory's entity managers; entities
            // already loaded in a persistence context keep their state.
            em.getEntityManagerFactory().getCache().evict(Test.class, idTest);
        }
    }

    public static class TestsServiceDatabase {
        /** protocol file of the test preparation of an activity: java.io.tmpdir/letto/testprepare/<idActivity>.txt */
        public String getTestPrepareFile(int idActivity) {
            // Example: idActivity 17 with tmpdir /tmp gives /tmp/letto/testprepare/17.txt. Only
            // the path is built; no directory is created.
            return Paths.get(System.getProperty("java.io.tmpdir"), "letto", "testprepare", idActivity + ".txt").toString();
        }
    }
}
