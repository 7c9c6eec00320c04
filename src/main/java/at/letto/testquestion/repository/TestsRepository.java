/*
 * Holds the read queries behind tests, their groups, questions and student attempts, scoped mostly
 * by a teacher-class id (idLk) or a test id. Several methods fill DTOs directly through JPQL
 * constructor expressions. findTestFragen instead runs native SQL and maps the raw rows itself.
 * Methods that take a collection return an empty Vector early when it is empty, so an empty IN
 * list never reaches the database. Two lookups clear the factory's whole second-level cache first,
 * so their reads, and every later read, go back to the database.
 */
package at.letto.testquestion.repository;

import at.letto.data.dto.tests.CreateEmptyTestVersuchDTO;
import at.letto.data.dto.tests.SelectEmptyTestsDTO;
import at.letto.data.dto.tests.TestBereichDto;
import at.letto.data.dto.tests.TestEigenschaftsDto;
import at.letto.data.dto.tests.TestFrageDto;
import at.letto.data.dto.tests.TestGruppeDto;
import at.letto.data.dto.tests.TestVersuchDto;
import at.letto.repositories.Repository;

import daten.database.Activity;
import daten.database.Test;
import daten.database.TestFrage;
import daten.database.TestGruppe;
import daten.database.TestVersuch;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

public class TestsRepository extends Repository {

    public TestsRepository(EntityManager em, UserTransaction utx) {
        super (em, utx);
    }

    /**
     * Returns each attempt id once if it has at least one answer dated strictly between the two
     * bounds, in a test whose activity belongs to idLk; answers exactly at either bound do not
     * count.
     */
    public List<Integer> findTestVersucheInTimePeriod(Date searchStart, Date searchEnd, int idLk) {
        final String sql = "select distinct v.id from TestAntwort ta join ta.testDetail td join td.testVersuch v join v.test t join "+
                "t.activity a where ta.timestamp > :start and ta.timestamp < :stop and a.idLk = :idLk";
        return em.createQuery(sql, Integer.class).setParameter("start", searchStart).setParameter("stop", searchEnd).setParameter("idLk", idLk).getResultList();
    }

    /**
     * Yields one (test id, user id) pair for each student of the class behind idLk who has no
     * attempt yet. This covers tests dated before the given date whose mode allows creating
     * attempts; distinct removes the duplicates the class joins can produce.
     */
    public List<CreateEmptyTestVersuchDTO> findStudentsForCreateVersuch(Date date, int idLk) {
        final String sql = "select distinct new at.letto.data.dto.tests.CreateEmptyTestVersuchDTO(t.id, u.id) "+
                " from Activity a join a.test t , LehrerKlasse lk join lk.klasse k join k.schuelerKlasses sk "+
                " join t.mode m join sk.user u where t.testDatum < :date and lk.id = a.idLk and lk.id =  :idLk and m.testversuchAnlegen=true and "+
                "u.id NOT IN (   select v.user.id from TestVersuch v where v.test = t and v.user = u )";
        return em.createQuery(sql, CreateEmptyTestVersuchDTO.class).setParameter("date", date).setParameter("idLk", idLk).getResultList();
    }

    /**
     * Same pairs as the method above, but for explicit test ids and without the date and mode
     * checks.
     */
    public List<CreateEmptyTestVersuchDTO> findStudentsForCreateVersuch(Set<Integer> idTests) {
        if(idTests.size()==0) return new Vector<>();
        final String sql = "select distinct new at.letto.data.dto.tests.CreateEmptyTestVersuchDTO(t.id, u.id) "+
                " from Activity a join a.test t , LehrerKlasse lk join lk.klasse k join k.schuelerKlasses sk "+
                " join sk.user u where t.id in :idTests and lk.id = a.idLk and "+
                "u.id NOT IN (   select v.user.id from TestVersuch v where v.test = t and v.user = u )";
        return em.createQuery(sql, CreateEmptyTestVersuchDTO.class).setParameter("idTests", idTests).getResultList();
    }

    /**
     * For each test of idLk whose mode id is in beurteilungsart, counts the students who still
     * have no attempt; rows are grouped per activity and test, so each test appears once.
     */
    public List<SelectEmptyTestsDTO> findTestsForCreateVersuch(Date date, int idLk, List<Integer> beurteilungsart) {
        if(beurteilungsart.size()==0) return new Vector<>();
        final String sql = "select distinct new at.letto.data.dto.tests.SelectEmptyTestsDTO(t.id, a.name, count(sk), false, t.mode.name) "+
                " from Activity a join a.test t , LehrerKlasse lk join lk.klasse k join k.schuelerKlasses sk  join t.mode ba join sk.user u "+
                "where t.testDatum < :date and lk.id = a.idLk and lk.id =  :idLk and ba.id in :beurteilungsart and "+
                "u.id NOT IN (   select v.user.id from TestVersuch v where v.test = t and v.user = u )" +
                "group by a, t";
        return em.createQuery(sql, SelectEmptyTestsDTO.class).setParameter("date", date).setParameter("idLk", idLk).setParameter("beurteilungsart", beurteilungsart).getResultList();
    }

    /**
     * The student join multiplies each attempt by the class size, which is why the count uses
     * distinct v; without it a test with 2 open attempts in a class of 25 would report 50.
     */
    public List<SelectEmptyTestsDTO> findOpenVersuche(Date date, int idLk, List<Integer> beurteilungsart) {
        if(beurteilungsart.size()==0) return new Vector<>();
        final String sql = "select distinct new at.letto.data.dto.tests.SelectEmptyTestsDTO(t.id, a.name, count(distinct v), false, t.mode.name) "+
                " from Activity a join a.test t , LehrerKlasse lk join lk.klasse k join k.schuelerKlasses sk  join t.mode ba join t.testVersuche v "+
                "where t.testDatum < :date and lk.id = a.idLk and lk.id =  :idLk and ba.id in :beurteilungsart and "+
                "v.finished = false group by a, t";
        return em.createQuery(sql, SelectEmptyTestsDTO.class).setParameter("date", date).setParameter("idLk", idLk).setParameter("beurteilungsart", beurteilungsart).getResultList();
    }

    /**
     * Unlike the stream-based lookups below, this one relies on catching the exception from
     * getSingleResult. Any failure, not just a missing row, therefore yields an empty Optional.
     */
    public Optional<Test> findTestById(int id) {
        try {
            String sql = "select b from Test b where b.id = :id";
            return Optional.of(em.createQuery(sql, Test.class).setParameter("id", id).getSingleResult());
        } catch (Exception e){
            return Optional.empty();
        }
    }

    /**
     * getResultStream().findFirst() gives an empty Optional when nothing matches, without
     * throwing.
     */
    public Optional<TestGruppe> findTestGruppeById(int id) {
        final String sql = "select g from TestGruppe g where g.id = :id";
        return em.createQuery(sql, TestGruppe.class).setParameter("id", id).getResultStream().findFirst();
    }

    /**
     * Left joins keep tests that have no mode or grading entries; the matching constructor
     * arguments then receive null. The literal '' fills one constructor slot with an empty string.
     */
    public Optional<TestEigenschaftsDto> findTestEigenschaftenById(int id) {
        final String sql = "select new at.letto.data.dto.tests.TestEigenschaftsDto" +
                "(t.id, t.start, t.stop, t.testStart, t.testStop, t.begrenzung, t.dauer, t.fragenMischen, t.antwortMischen, " +
                "t.fixReihenfolge,t.pdfForStudent, t.onRamp, t.abzugBeiMehrfachantwort, t.testResults, m.erlaubteVersuche, " +
                "a.name, a.visible, t.gewichtung, m.anonym, m.name, m.gesundheitsCheck, a.idLk, kb.id, b.id, t.password, " +
                "t.dontLeave, t.focuslostOnSizeChange, '', a.id, t.feedback, t.beschreibung, t.testDatum) " +
                "from Test t join t.activity a " +
                "left join t.mode m left join a.klassenBeurteilung kb left join a.beurteilung b " +
                "where t.id = :id";
        // evictAll empties the shared cache for every entity type and every user of the factory,
        // not just this test, so reads after it all hit the database again.
        em.getEntityManagerFactory().getCache().evictAll();
        return em.createQuery(sql, TestEigenschaftsDto.class).setParameter("id",id).getResultStream().findFirst();
    }

    /**
     * The school is reached through department, class and teacher-class, so the text found is the
     * license config of the school that owns idLk; if several rows match, the first is returned.
     */
    public Optional<String> findLicenseForTest (int idLk) {
        final String sql = "select x.text from GlobalConfig x "+
                "join x.schule s join s.abteilungs a join a.klasses k join k.lehrerKlasses lk " +
                "where x.name like 'lizenz' and lk.id = :idLk";
        return em.createQuery(sql, String.class).setParameter("idLk",idLk).getResultStream().findFirst();
    }

    /**
     * Same projection as findTestEigenschaftenById, but keyed by activity id and without clearing
     * the cache first.
     */
    public Optional<TestEigenschaftsDto> findTestEigenschaftenByActivityId(int idActivity) {
        final String sql = "select new at.letto.data.dto.tests.TestEigenschaftsDto" +
                "(t.id, t.start, t.stop, t.testStart, t.testStop, t.begrenzung, t.dauer, t.fragenMischen, " +
                "t.antwortMischen, " +
                "t.fixReihenfolge,t.pdfForStudent, t.onRamp, t.abzugBeiMehrfachantwort, t.testResults, m.erlaubteVersuche, " +
                "a.name, a.visible, t.gewichtung, m.anonym, m.name, m.gesundheitsCheck, a.idLk, kb.id, b.id, t.password, " +
                "t.dontLeave, t.focuslostOnSizeChange, '', a.id, t.feedback, t.beschreibung, t.testDatum) " +
                "from Test t join t.activity a " +
                "left join t.mode m left join a.klassenBeurteilung kb left join a.beurteilung b " +
                "where a.id = :id";
        return em.createQuery(sql, TestEigenschaftsDto.class).setParameter("id",idActivity).getResultStream().findFirst();
    }

    public Optional<TestVersuch> findTestVersuchById(int id) {
        final String sql = "select v from TestVersuch v where v.id = :id";
        return em.createQuery(sql, TestVersuch.class).setParameter("id", id).getResultStream().findFirst();
    }

    public List<TestVersuch> findTestVersucheById(List<Integer> idVersuche) {
        final String sql = "select v from TestVersuch v where v.id in :idVersuche";
        return em.createQuery(sql, TestVersuch.class).setParameter("idVersuche", idVersuche).getResultList();
    }

    /**
     * Path expressions such as v.user and v.gruppe are inner joins, so attempts without a user or
     * group are left out. Only parentAnonym is a left join and may give a null id. The full name
     * is built as last name, space, first name.
     */
    public List<TestVersuchDto> findTestVersucheByTestId(int idTest) {
        final String sql = "select new at.letto.data.dto.tests.TestVersuchDto" +
                "(v.id, v.user.id, v.test.id, v.gruppe.id, v.finished, v.punkteIst, v.punkteSoll, v.startdatum, v.stopdatum, " +
                "v.focusLost, v.focusLostCleared, v.focusLostProtokoll, v.gruppe.gruppenName, v.indexStartQuestion, v.openTestTime," +
                "an.id, v.reihenfolge, v.user.name, concat(v.user.nachname, ' ', v.user.vorname), v.user.sokratesID ) " +
                "from TestVersuch v left join v.parentAnonym an where v.test.id = :idTest";
        return em.createQuery(sql, TestVersuchDto.class).setParameter("idTest", idTest).getResultList();
    }

    /**
     * Same projection, restricted to attempts not yet marked finished.
     */
    public List<TestVersuchDto> findOpenTestVersucheByTestId(int idTest) {
        final String sql = "select new at.letto.data.dto.tests.TestVersuchDto" +
                "(v.id, v.user.id, v.test.id, v.gruppe.id, v.finished, v.punkteIst, v.punkteSoll, v.startdatum, v.stopdatum, " +
                "v.focusLost, v.focusLostCleared, v.focusLostProtokoll, v.gruppe.gruppenName, v.indexStartQuestion, v.openTestTime," +
                "an.id, v.reihenfolge, v.user.name, concat(v.user.nachname, ' ', v.user.vorname), v.user.sokratesID ) " +
                "from TestVersuch v left join v.parentAnonym an where v.finished = false and v.test.id = :idTest";
        return em.createQuery(sql, TestVersuchDto.class).setParameter("idTest", idTest).getResultList();
    }

    /**
     * All attempts of one user in one test, finished or not.
     */
    public List<TestVersuchDto> findTestVersucheByUserId(int idUser, int idTest) {
        final String sql = "select new at.letto.data.dto.tests.TestVersuchDto" +
                "(v.id, v.user.id, v.test.id, v.gruppe.id, v.finished, v.punkteIst, v.punkteSoll, v.startdatum, v.stopdatum, " +
                "v.focusLost, v.focusLostCleared, v.focusLostProtokoll, v.gruppe.gruppenName, v.indexStartQuestion, v.openTestTime," +
                "an.id, v.reihenfolge, v.user.name, concat(v.user.nachname, ' ', v.user.vorname), v.user.sokratesID ) " +
                "from TestVersuch v left join v.parentAnonym an where v.user.id = :idUser and v.test.id = :idTest";
        return em.createQuery(sql, TestVersuchDto.class).setParameter("idUser", idUser).setParameter("idTest",idTest).getResultList();
    }

    /**
     * Clears the whole second-level cache before the read, so the DTO reflects the database state
     * even if cached entities are stale.
     */
    public Optional<TestVersuchDto> findTestVersuchDto(int idTestversuch) {
        em.getEntityManagerFactory().getCache().evictAll();
        final String sql = "select new at.letto.data.dto.tests.TestVersuchDto" +
                "(v.id, v.user.id, v.test.id, v.gruppe.id, v.finished, v.punkteIst, v.punkteSoll, v.startdatum, v.stopdatum, " +
                "v.focusLost, v.focusLostCleared, v.focusLostProtokoll, v.gruppe.gruppenName, v.indexStartQuestion, v.openTestTime," +
                "an.id, v.reihenfolge, v.user.name, concat(v.user.nachname, ' ', v.user.vorname), v.user.sokratesID ) " +
                "from TestVersuch v left join v.parentAnonym an where v.id = :idTestversuch";
        return em.createQuery(sql, TestVersuchDto.class).setParameter("idTestversuch", idTestversuch).getResultStream().findFirst();
    }

    /**
     * Only groups attached directly to the test; groups that hang below a parent group are read by
     * findTestBereiche.
     */
    public List<TestGruppeDto> findTestGruppen(int idTest) {
        final String sql = "select new at.letto.data.dto.tests.TestGruppeDto" +
                "(g.id, g.test.id, g.gruppenName) " +
                "from TestGruppe g where g.test.id = :idTest";
        return em.createQuery(sql, TestGruppeDto.class).setParameter("idTest", idTest).getResultList();
    }

    /**
     * Selects groups whose parent group belongs to the test, so top-level groups with no parent
     * are not included.
     */
    public List<TestBereichDto> findTestBereiche(int idTest) {
        final String sql = "select new at.letto.data.dto.tests.TestBereichDto" +
                "(g.id, g.parent.id, g.gruppenName, g.prozentBereich, g.prozentForPositiv) " +
                "from TestGruppe g where g.parent.test.id = :idTest";
        return em.createQuery(sql, TestBereichDto.class).setParameter("idTest", idTest).getResultList();
    }

    /**
     * Native SQL is used here, so table and column names are database names, not entity fields.
     * Each row is an Object[] in select order. A null column becomes 0, 0.0 or "", and the last
     * DTO argument is always null.
     */
    public List<TestFrageDto> findTestFragen(Set<Integer> idGruppen) {
        if (idGruppen.size()==0) return new Vector<>();
        // Set.toString renders for example {3, 7} as "[3, 7]"; stripping the brackets gives "3, 7"
        // for the IN clause. The Integer elements can only add digits, minus signs, commas and
        // spaces.
        final String ids = idGruppen.toString().replace("[","").replace("]","");
        final String sql = "select f.id, q.id as idQuestion, f.idTestGruppe as idTestGruppe, c.id as idCategory, "+
                "f.points as points, f.GRUPPEVONFRAGEN_ID as gruppierung, fg.anzahl as anzahlInGruppe, q.name "+
                "from testFrage f join question q on q.id = f.idQuestion left join category c on c.id = q.idCategory "+
                "left join fragengruppe fg on fg.ID = f.GRUPPEVONFRAGEN_ID where f.idTestGruppe in ("+ids+
                ") order by f.testFragen_ORDER";
        List<TestFrageDto> ret = new Vector<>();
        em.createNativeQuery(sql).getResultStream().forEach( tf -> {
            Object[] line = (Object[]) tf;
            // Column 1 arrives as a Long and goes through Math.toIntExact, which throws
            // ArithmeticException if the value does not fit in an int. The other columns are cast
            // directly and fail with ClassCastException if the driver returns another numeric
            // type.
            TestFrageDto f = new TestFrageDto(
                    line[0]!=null?(int)line[0]:0, line[1]!=null? Math.toIntExact((Long)line[1]):0,
                    line[2]!=null?(int)line[2]:0, line[3]!=null? (int)line[3]:0,
                    line[4]!=null? (double)line[4]:0.0, line[5]!=null?(int)line[5]:0,
                    line[6]!=null?(int)line[6]:0, line[7]!=null?(String)line[7]:"",
                    null);
            ret.add(f);
        });
        return ret;
    }

    public Optional<TestFrage> findTestFrageEntity(int id) {
        final String sql = "select f from TestFrage f where f.id =:id";
        return em.createQuery(sql, TestFrage.class).setParameter("id", id).getResultStream().findFirst();
    }

    /**
     * Returns one anzahl value for each question group used in the attempt's test group; questions
     * outside any question group are not counted here.
     */
    public List<Integer> getAnzahlFragenInGruppen(int idTestVersuch) {
        final String sql = "select gr.anzahl from TestVersuch v join v.gruppe g join g.testFragen f join f.gruppeVonFragen gr where v.id = :idTestVersuch "+
                " group by gr.id ";
        return em.createQuery(sql, Integer.class).setParameter("idTestVersuch", idTestVersuch).getResultList();
    }

    /**
     * The left join plus "gr.id is null" keeps only the questions of the attempt's group that
     * belong to no question group. This is the complement of getAnzahlFragenInGruppen.
     */
    public long getAnzahlFragenOhneGruppen(int idTestVersuch) {
        final String sql = "select count(f) from TestVersuch v join v.gruppe g "+
                "    join g.testFragen f left join f.gruppeVonFragen gr " +
                "    where gr.id is null and v.id = :idTestVersuch ";
        return em.createQuery(sql, Long.class).setParameter("idTestVersuch", idTestVersuch).getSingleResult();
    }

    /**
     * The inner joins make the count 1 only when the detail exists and its question belongs to a
     * test group; otherwise it is 0.
     */
    public long checkTestDetailInTest(int idTestDetail) {
        final String sql = "select count(td) from TestDetail td join td.frage f join f.testGruppe g " +
                "where td.id =:idTestDetail";
        return em.createQuery(sql, Long.class).setParameter("idTestDetail", idTestDetail).getSingleResult();
    }

    public Optional<Activity> findActivity(int idActivity) {
        final String sql = "select a from Activity a where a.id = :id";
        return em.createQuery(sql, Activity.class ).setParameter("id", idActivity).getResultStream().findFirst();
    }

    /**
     * Returns the first match if several activities were to reference the same test.
     */
    public Optional<Activity> findActivityByTestId(int idTest) {
        final String sql = "select a from Activity a join a.test t where t.id = :id";
        return em.createQuery(sql, Activity.class ).setParameter("id", idTest).getResultStream().findFirst();
    }

    /**
     * Same result as findTestVersucheByTestId; the explicit join on the test filters the same
     * attempts, with the same inner-join effect of v.user and v.gruppe.
     */
    public List<TestVersuchDto> findTestVersucheDto (int idTest) {
        final String sql = "select new at.letto.data.dto.tests.TestVersuchDto" +
                "(v.id, v.user.id, v.test.id, v.gruppe.id, v.finished, v.punkteIst, v.punkteSoll, v.startdatum, v.stopdatum, " +
                "v.focusLost, v.focusLostCleared, v.focusLostProtokoll, v.gruppe.gruppenName, v.indexStartQuestion, v.openTestTime," +
                "an.id, v.reihenfolge, v.user.name, concat(v.user.nachname, ' ', v.user.vorname), v.user.sokratesID ) "+
                "from TestVersuch v left join v.parentAnonym an " +
                " join v.test t where t.id = :idTest";
        return em.createQuery(sql, TestVersuchDto.class).setParameter("idTest",idTest).getResultList();
    }


    /**
     * Returns managed entities instead of DTOs, so changes to them can be written back within a
     * transaction. The left join on parentAnonym does not drop attempts without one.
     */
    public List<TestVersuch> findTestVersucheEntities (int idTest) {
        final String sql = "select v from TestVersuch v left join v.parentAnonym an " +
                "join v.test t where t.id = :idTest";
        return em.createQuery(sql, TestVersuch.class).setParameter("idTest",idTest).getResultList();
    }

}
