/*
 * Integration tests of the user, school, competence, question, question text and tests
 * repositories against a real EntityManager. fill builds one shared data set once, before all
 * tests. The set has two schools, and a class at the first with two students and a teacher. It
 * also has three tests in that class with different modes, one group with an area and two
 * questions, and one attempt by anna with timed answers. The expected ids, counts and point sums
 * below trace back to fill; drop closes the EntityManager and removes the database afterwards.
 */
package at.letto.repositories;

import static org.junit.jupiter.api.Assertions.*;

import at.letto.data.dto.beurteilung.BeurteilungDTO;
import at.letto.data.dto.question.QuestionTextHistoryDTO;
import at.letto.data.dto.tests.*;
import at.letto.testquestion.repository.QuestionRepository;
import at.letto.testquestion.repository.QuestionTextRepository;
import at.letto.testquestion.repository.TestsRepository;

import daten.database.*;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.Beans;
import testsupport.Db;

/** The repositories on a real EntityManager over rows put into t9_repo. */
class RepositoriesTest {

    /**
     * Set once in fill and never reset, so rows added by one test, such as those in
     * kompetenzRepository and questionRepositories, stay for the others.
     */
    static EntityManager em;
    static Schule nord, sued;
    /**
     * anna2 shares the name anna at the second school, and ohne has no school; these cases produce
     * the empty results of the name and school lookups.
     */
    static User anna, bert, anna2, ohne;
    static LehrerKlasse lk;
    static BeurteilungsartGlobal mTest, mHue;
    static daten.database.Test t1, t2, t3;
    static TestGruppe g1, b1;
    static TestFrage f1, f2;
    static Question q1;
    static TestVersuch v1;
    static TestDetail d1;
    /**
     * Every timestamp is an offset from day; later lies after day, so tests dated day count as
     * earlier than later.
     */
    static final Date day = new Date(1_600_000_000_000L), later = new Date(1_700_000_000_000L);

    /**
     * Persists e and returns it, so an entity can be created and persisted in one expression; it
     * needs an open transaction, as in fill.
     */
    static <T> T p(T e) { em.persist(e); return e; }

    /**
     * Seconds after day; the 1000L keeps the multiplication in long.
     */
    static Date at(int sec) { return new Date(day.getTime() + sec * 1000L); }

    /**
     * Every user gets the last name Huber and the first name Anna, which gives the "Huber Anna"
     * checked in testsRepositoryAttempts.
     */
    static User user(String name, Schule s) {
        User u = new User();
        u.setName(name); u.setNachname("Huber"); u.setVorname("Anna"); u.setSchule(s);
        return p(u);
    }

    /**
     * Each test gets its own activity in lk, dated day; mode may be null, as for t3. Both sides of
     * the activity–test and lk–activity links are set so the objects in memory match the rows.
     */
    static daten.database.Test test(String name, BeurteilungsartGlobal mode) {
        Activity a = new Activity(name);
        a.setLehrerKlasse(lk); a.setIdLk(lk.getId()); lk.getActivities().add(a);
        daten.database.Test t = new daten.database.Test();
        t.setMode(mode); t.setTestDatum(day); t.setActivity(a); a.setTest(t);
        p(a);
        return t;
    }

    /**
     * secPoints holds pairs of seconds and points, one answer per pair. For example, detail(f1, 0,
     * 0, 60, 1) gives an answer of 0 points at 0 s and one of 1 point at 60 s. Every detail
     * belongs to v1.
     */
    static TestDetail detail(TestFrage f, int... secPoints) {
        TestDetail d = new TestDetail(); d.setFrage(f); d.setTestVersuch(v1); v1.getTestDetails().add(d); p(d);
        for (int i = 0; i < secPoints.length; i += 2) {
            TestAntwort a = new TestAntwort(); a.setTestDetail(d); a.setTimestamp(at(secPoints[i])); a.setPoints(secPoints[i + 1]);
            d.getTestAntworten().add(a); p(a);
        }
        return d;
    }

    @BeforeAll
    static void fill() throws Exception {
        em = Beans.em("t9_repo");
        em.getTransaction().begin();
        nord = new Schule(); nord.setName("HTL Nord"); p(nord);
        sued = new Schule(); sued.setName("HTL Sued"); p(sued);
        anna = user("anna", nord); bert = user("bert", nord); anna2 = user("anna", sued); ohne = user("ohne", null);
        Abteilung ab = new Abteilung(); ab.setSchule(nord); nord.getAbteilungs().add(ab); p(ab);
        Klasse k = new Klasse(); k.setAbteilung(ab); ab.getKlasses().add(k); p(k);
        for (User u : List.of(anna, bert)) {
            SchuelerKlasse sk = new SchuelerKlasse(); sk.setUser(u); sk.setKlasse(k); k.getSchuelerKlasses().add(sk); p(sk);
        }
        lk = new LehrerKlasse(); lk.setKlasse(k); lk.setUser(user("lehrer", nord)); k.getLehrerKlasses().add(lk); p(lk);
        // Writes the rows so far, so lk carries its id before test() copies lk.getId() into each
        // activity.
        em.flush();
        mTest = new BeurteilungsartGlobal(); mTest.setName("Test"); mTest.setTestversuchAnlegen(true); p(mTest);
        mHue = new BeurteilungsartGlobal(); mHue.setName("HUE"); p(mHue);
        // t1 uses the mode that asks for attempts, t2 the other mode and t3 none.
        t1 = test("SA1", mTest); t2 = test("HUE1", mHue); t3 = test("Frei", null);
        g1 = new TestGruppe(); g1.setGruppenName("A"); g1.setTest(t1); t1.getTestGruppe().add(g1);
        // b1 is an area below g1, linked only to g1 and not to t1.
        b1 = new TestGruppe(); b1.setGruppenName("B1"); b1.setParent(g1); b1.setProzentBereich(60); g1.getBereiche().add(b1);
        q1 = new Question(); q1.setName("Ohm"); q1.setCategory(p(new Category())); p(q1);
        FragenGruppe fg = new FragenGruppe(); fg.setAnzahl(1);
        // f1 is worth 2 points and sits in a question group of size 1; f2 is worth 4 points, has
        // no group, and its question has neither name nor category.
        f1 = new TestFrage(q1, g1); f1.setPoints(2); f1.setGruppeVonFragen(fg);
        f2 = new TestFrage(p(new Question()), g1); f2.setPoints(4);
        g1.getTestFragen().addAll(List.of(f1, f2));
        p(g1);
        v1 = new TestVersuch(); v1.setTest(t1); v1.setUser(anna); v1.setGruppe(g1); p(v1);
        // anna's answers: on f1, 0 points at 0 s and 1 point at 60 s; on f2, 4 points at 30 s.
        d1 = detail(f1, 0, 0, 60, 1);
        detail(f2, 30, 4);
        // One licence is bound to nord and one has no school.
        GlobalConfig lz = new GlobalConfig("lizenz", "KEY-NORD"); lz.setSchule(nord); p(lz);
        p(new GlobalConfig("lizenz", "KEY-GLOBAL"));
        QuestionTextHistory h = new QuestionTextHistory(); h.setIdQuestion(q1.getId()); h.setText("R = U/I"); h.setTimestamp(at(0)); p(h);
        em.getTransaction().commit();
    }

    @AfterAll
    static void drop() throws Exception {
        em.close();
        Db.drop("t9_repo");
    }

    @Test
    void userAndSchulRepository() {
        UserRepository r = new UserRepository(em, Beans.utx(em));
        assertEquals(bert, r.findUser(bert.getId()).get());
        assertTrue(r.findById(-1).isEmpty());
        assertEquals(anna, r.findByNameAndSchule_Id("anna", nord.getId()).get());
        // "%" as a LIKE pattern matches all three users at nord, and more than one hit gives an
        // empty result, as in several checks below.
        assertTrue(r.findByNameAndSchule_Id("%", nord.getId()).isEmpty(), "several");
        assertEquals(bert, r.findByName("be%").get(), "LIKE");
        assertTrue(r.findByName("anna").isEmpty(), "same name at two schools");
        assertEquals(sued, r.findSchuleByUser(anna2.getId()).get());
        assertTrue(r.findSchuleByUser(ohne.getId()).isEmpty());
        // bert and lehrer both contain "er" and both belong to nord, so a single school is
        // returned.
        assertEquals(nord, r.findSchuleByUserName("%er%").get(), "distinct: bert and lehrer");
        assertTrue(r.findSchuleByUserName("anna").isEmpty());

        SchulRepository s = new SchulRepository(em, Beans.utx(em));
        assertEquals(2, s.findAlleSchulen(0).size());
        // "ann_" matches anna and anna2, whose schools are nord and sued.
        assertEquals(Set.of(nord, sued), Set.copyOf(s.findByUserName("ann_")));
        assertEquals(sued, s.findByName("HTL S%").get());
        assertTrue(s.findByName("HTL%").isEmpty(), "several");
        assertEquals(nord, s.findById(nord.getId()).get());
    }

    @Test
    void kompetenzRepository() {
        KompetenzRepository r = new KompetenzRepository(em, Beans.utx(em));
        em.getTransaction().begin();
        Beurteilung b = p(new Beurteilung());
        em.getTransaction().commit();
        // The same instance comes back because the lookup runs on the EntityManager that persisted
        // it.
        assertSame(b, r.findBeurteilung(b.getId()).get());
        assertTrue(r.findBeurteilung(-1).isEmpty());
        BeurteilungDTO d = r.findByLK(lk.getId()).get(0);
        assertEquals(List.of(v1, t1.getActivity(), t1), List.of(d.getTestVersuch(), d.getActivity(), d.getTest()));
        // only the latest answer of each detail counts: 1 of 2 and 4 of 4 points
        assertEquals(List.of(6.0, 5.0, 2L, 1.5), List.of(d.getSollPkt(), d.getIstPkt(), d.getFragenAnz(), d.getBeantworteteFragen()));
        assertTrue(r.findByLK(lk.getId() + 1000).isEmpty());
    }

    @Test
    void questionRepositories() {
        QuestionRepository r = new QuestionRepository(em, Beans.utx(em));
        assertEquals("Ohm", r.findQuestionById(q1.getId()).get().getName());
        assertTrue(r.findQuestionById(-1).isEmpty());
        // Both the school-bound key and the key without a school are returned.
        assertEquals(Set.of("KEY-NORD", "KEY-GLOBAL"), Set.copyOf(r.findLizenzen()));

        QuestionTextRepository t = new QuestionTextRepository(em, Beans.utx(em));
        QuestionTextHistory h = new QuestionTextHistory();
        h.setIdQuestion(q1.getId()); h.setText("P = U*I"); h.setTimestamp(at(60));
        // Saving the same object twice keeps one row, so the changed infos are read back under its
        // id.
        t.save(h);
        h.setInfos("korrigiert");
        t.save(h);
        assertEquals("korrigiert", t.findById(h.getId()).get().getInfos());
        assertTrue(t.findById(-1).isEmpty());
        // The failing save runs on a second EntityManager from the same factory, closed
        // afterwards, so the shared em never takes part in it.
        EntityManager em2 = em.getEntityManagerFactory().createEntityManager();
        QuestionTextHistory lang = new QuestionTextHistory();
        lang.setIdQuestion(q1.getId()); lang.setText("U = R*I"); lang.setInfos("x".repeat(300));
        assertThrows(IllegalStateException.class, () -> new QuestionTextRepository(em2, Beans.utx(em2)).save(lang), "infos longer than its column");
        em2.close();
        // The text argument is a LIKE pattern; the leading % covers "P = ".
        assertTrue(t.containsText(q1.getId(), "%U*I"));
        assertFalse(t.containsText(q1.getId() + 1, "%U*I"));
        List<QuestionTextHistoryDTO> l = t.findTextHistory((int) q1.getId());
        // The text saved at 60 s comes before the one from fill at 0 s.
        assertEquals(List.of("P = U*I", "R = U/I"), l.stream().map(QuestionTextHistoryDTO::getText).collect(Collectors.toList()), "newest first");
    }

    static Set<List<Integer>> pairs(List<CreateEmptyTestVersuchDTO> l) {
        // Turns each result into a (test id, user id) pair so results compare independent of
        // order.
        return l.stream().map(x -> List.of(x.getIdTest(), x.getIdUser())).collect(Collectors.toSet());
    }

    @Test
    void testsRepositoryAttempts() {
        TestsRepository r = new TestsRepository(em, Beans.utx(em));
        // bert lacks an attempt; only the mode of t1 asks for one, and only for tests dated before
        assertEquals(Set.of(List.of(t1.getId(), bert.getId())), pairs(r.findStudentsForCreateVersuch(later, lk.getId())));
        // With day itself as the bound, the tests dated day are excluded and nothing is left.
        assertTrue(r.findStudentsForCreateVersuch(day, lk.getId()).isEmpty());
        // by ids neither date nor mode counts, so the test without mode is there too
        Set<List<Integer>> all = pairs(r.findStudentsForCreateVersuch(Set.of(t1.getId(), t2.getId(), t3.getId())));
        // Three tests times two students gives 6 pairs; removing anna's existing attempt on t1
        // leaves 5.
        assertEquals(5, all.size());
        assertTrue(all.contains(List.of(t3.getId(), bert.getId())));
        // An empty id set gives an empty list.
        assertTrue(r.findStudentsForCreateVersuch(Set.of()).isEmpty());

        SelectEmptyTestsDTO e = r.findTestsForCreateVersuch(later, lk.getId(), List.of(mTest.getId())).get(0);
        assertEquals(List.of(t1.getId(), "SA1", 1L, false, "Test"), List.of(e.getIdTest(), e.getActivityName(), e.getCount(), e.getSelected(), e.getModeName()));
        // An empty mode list matches no mode, here and in findOpenVersuche.
        assertTrue(r.findTestsForCreateVersuch(later, lk.getId(), List.of()).isEmpty());
        SelectEmptyTestsDTO o = r.findOpenVersuche(later, lk.getId(), List.of(mTest.getId())).get(0);
        // v1 has two details and three answers yet counts as a single attempt.
        assertEquals(List.of(t1.getId(), 1L), List.of(o.getIdTest(), o.getCount()), "one open attempt, counted once");
        assertTrue(r.findOpenVersuche(later, lk.getId(), List.of()).isEmpty());

        // both bounds exclusive, each attempt once
        assertEquals(List.of(v1.getId()), r.findTestVersucheInTimePeriod(at(-1), at(61), lk.getId()));
        // v1's answers lie at 0, 30 and 60 s: 0 and 30 sit on the exclusive bounds and 60 lies
        // after, so none falls inside.
        assertTrue(r.findTestVersucheInTimePeriod(at(0), at(30), lk.getId()).isEmpty());

        assertEquals(v1, r.findTestVersuchById(v1.getId()).get());
        // The unknown id -1 is skipped without failing the lookup.
        assertEquals(List.of(v1), r.findTestVersucheById(List.of(v1.getId(), -1)));
        TestVersuchDto vd = r.findTestVersuchDto(v1.getId()).get();
        // The name comes from user() as last name then first name; idParentAnonym reads 0 because
        // fill sets none.
        assertEquals(List.of(anna.getId(), g1.getId(), "A", "Huber Anna", 0),
                List.of(vd.getIdUser(), vd.getIdGruppe(), vd.getGruppenName(), vd.getNachnameVorname(), vd.getIdParentAnonym()));
        // Four lookups by test or by user each return v1's DTO first.
        for (List<TestVersuchDto> l : List.of(r.findTestVersucheByTestId(t1.getId()), r.findOpenTestVersucheByTestId(t1.getId()),
                r.findTestVersucheByUserId(anna.getId(), t1.getId()), r.findTestVersucheDto(t1.getId())))
            assertEquals(vd.getId(), l.get(0).getId());
        // bert has no attempt on t1.
        assertTrue(r.findTestVersucheByUserId(bert.getId(), t1.getId()).isEmpty());
    }

    @Test
    void testsRepositoryTests() {
        TestsRepository r = new TestsRepository(em, Beans.utx(em));
        assertEquals(t1, r.findTestById(t1.getId()).get());
        assertTrue(r.findTestById(-1).isEmpty());
        assertEquals(g1, r.findTestGruppeById(g1.getId()).get());
        TestEigenschaftsDto te = r.findTestEigenschaftenById(t1.getId()).get();
        assertEquals(List.of("SA1", "Test", lk.getId()), List.of(te.getName(), te.getModeName(), te.getIdLk()));
        // t3 has no mode; the left join still returns it, with a null mode name.
        assertNull(r.findTestEigenschaftenByActivityId(t3.getActivity().getId()).get().getModeName(), "left join without mode");
        // lk belongs to a class at nord, so nord's key comes back, not the key without a school.
        assertEquals("KEY-NORD", r.findLicenseForTest(lk.getId()).get());
        assertEquals(t2.getActivity(), r.findActivityByTestId(t2.getId()).get());

        // Only g1 is listed; b1 is linked to g1 as parent, not to t1, and findTestBereiche returns
        // it with parent id and percent.
        assertEquals(List.of(g1.getId()), r.findTestGruppen(t1.getId()).stream().map(TestGruppeDto::getId).collect(Collectors.toList()));
        TestBereichDto bd = r.findTestBereiche(t1.getId()).get(0);
        assertEquals(List.of(b1.getId(), g1.getId(), 60.0), List.of(bd.getId(), bd.getIdParent(), bd.getProzentBereich()));

        // The unknown group id -5 adds nothing; f1 comes before f2.
        List<TestFrageDto> fr = r.findTestFragen(Set.of(g1.getId(), -5));
        TestFrageDto a = fr.get(0), b = fr.get(1);
        assertEquals(List.of(f1.getId(), (int) q1.getId(), g1.getId(), q1.getCategory().getId(), 2.0, f1.getGruppeVonFragen().getId(), 1, "Ohm"),
                List.of(a.getId(), a.getIdQuestion(), a.getIdTestGruppe(), a.getIdCategory(), a.getPoints(), a.getGruppierung(), a.getAnzahlInGruppe(), a.getName()));
        // f2's question has no category, group or name, and these read as 0, 0, 0 and an empty
        // name.
        assertEquals(List.of(f2.getId(), 0, 0, 0, ""), List.of(b.getId(), b.getIdCategory(), b.getGruppierung(), b.getAnzahlInGruppe(), b.getName()), "nulls");
        assertTrue(r.findTestFragen(Set.of()).isEmpty());

        // f1 sits in a question group of size 1, giving [1]; f2 has no group, giving a count of 1.
        assertEquals(List.of(1), r.getAnzahlFragenInGruppen(v1.getId()));
        assertEquals(1L, r.getAnzahlFragenOhneGruppen(v1.getId()));
        // d1 is a detail of v1 and so belongs to t1, giving 1.
        assertEquals(1L, r.checkTestDetailInTest(d1.getId()));
    }
}
