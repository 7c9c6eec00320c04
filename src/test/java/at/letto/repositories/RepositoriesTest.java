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
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.Beans;
import testsupport.Db;

/** The repositories on a real EntityManager over rows put into t9_repo. */
class RepositoriesTest {

    static EntityManager em;
    static Schule nord, sued;
    static User anna, bert, anna2, ohne;
    static LehrerKlasse lk;
    static BeurteilungsartGlobal mTest, mHue;
    static daten.database.Test t1, t2, t3;
    static Activity act1;
    static TestGruppe g1, b1;
    static TestFrage f1, f2;
    static FragenGruppe fg;
    static Question q1;
    static Category cat;
    static TestVersuch v1;
    static TestDetail d1;
    static Beurteilung beurteilung;
    static final Date day = new Date(1_600_000_000_000L), later = new Date(1_700_000_000_000L);

    static <T> T p(T e) { em.persist(e); return e; }

    static User user(String name, Schule s) {
        User u = new User();
        u.setName(name); u.setNachname("Huber"); u.setVorname("Anna"); u.setSchule(s); u.setSokratesID("S1");
        return p(u);
    }

    static Date at(int sec) { return new Date(day.getTime() + sec * 1000L); }

    static TestAntwort answer(TestDetail d, int sec, double points) {
        TestAntwort a = new TestAntwort();
        a.setTestDetail(d); a.setTimestamp(at(sec)); a.setPoints(points);
        d.getTestAntworten().add(a);
        return p(a);
    }

    static daten.database.Test test(String name, BeurteilungsartGlobal mode) {
        Activity a = new Activity(name);
        a.setLehrerKlasse(lk); a.setIdLk(lk.getId());
        daten.database.Test t = new daten.database.Test();
        t.setMode(mode); t.setTestDatum(day); t.setActivity(a);
        a.setTest(t);
        lk.getActivities().add(a);
        p(a);
        return t;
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
        em.flush();
        mTest = new BeurteilungsartGlobal(); mTest.setName("Test"); mTest.setTestversuchAnlegen(true); mTest.setErlaubteVersuche(2); p(mTest);
        mHue = new BeurteilungsartGlobal(); mHue.setName("HUE"); p(mHue);
        t1 = test("SA1", mTest); t2 = test("HUE1", mHue); t3 = test("Frei", null);
        act1 = t1.getActivity();
        g1 = new TestGruppe(); g1.setGruppenName("A"); g1.setTest(t1); t1.getTestGruppe().add(g1);
        b1 = new TestGruppe(); b1.setGruppenName("B1"); b1.setParent(g1); b1.setProzentBereich(60); g1.getBereiche().add(b1);
        cat = p(new Category());
        q1 = new Question(); q1.setName("Ohm"); q1.setCategory(cat); p(q1);
        Question q2 = new Question(); q2.setName("Frei"); p(q2);
        fg = new FragenGruppe(); fg.setAnzahl(1);
        f1 = new TestFrage(q1, g1); f1.setPoints(2); f1.setGruppeVonFragen(fg);
        f2 = new TestFrage(q2, g1); f2.setPoints(4);
        g1.getTestFragen().addAll(List.of(f1, f2));
        p(g1);
        v1 = new TestVersuch(); v1.setTest(t1); v1.setUser(anna); v1.setGruppe(g1); p(v1);
        d1 = new TestDetail(); d1.setFrage(f1); d1.setTestVersuch(v1); v1.getTestDetails().add(d1); p(d1);
        TestDetail d2 = new TestDetail(); d2.setFrage(f2); d2.setTestVersuch(v1); v1.getTestDetails().add(d2); p(d2);
        answer(d1, 0, 0); answer(d1, 60, 1); answer(d2, 30, 4);
        beurteilung = new Beurteilung(); beurteilung.setLehrerKlasse(lk); p(beurteilung);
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
    void userRepository() {
        UserRepository r = new UserRepository(em, Beans.utx(em));
        assertEquals("bert", r.findUser(bert.getId()).get().getName());
        assertEquals(anna2, r.findById(anna2.getId()).get());
        assertTrue(r.findById(-1).isEmpty());
        assertEquals(anna, r.findByNameAndSchule_Id("anna", nord.getId()).get());
        assertTrue(r.findByNameAndSchule_Id("%", nord.getId()).isEmpty(), "several");
        assertEquals(bert, r.findByName("be%").get(), "LIKE");
        assertTrue(r.findByName("anna").isEmpty(), "same name at two schools");
        assertEquals(2, r.findAlleSchulen().size());
        assertEquals(sued, r.findSchuleByUser(anna2.getId()).get());
        assertTrue(r.findSchuleByUser(ohne.getId()).isEmpty());
        assertEquals(nord, r.findSchuleByUserName("%er%").get(), "distinct: bert and lehrer");
        assertTrue(r.findSchuleByUserName("anna").isEmpty());
    }

    @Test
    void schulRepository() {
        SchulRepository r = new SchulRepository(em, Beans.utx(em));
        assertEquals(2, r.findAlleSchulen(0).size());
        assertEquals(Set.of(nord, sued), Set.copyOf(r.findByUserName("ann_")));
        assertEquals(sued, r.findByName("HTL S%").get());
        assertTrue(r.findByName("HTL%").isEmpty(), "several");
        assertEquals(nord, r.findById(nord.getId()).get());
        assertTrue(r.findById(0).isEmpty());
    }

    @Test
    void kompetenzRepository() {
        KompetenzRepository r = new KompetenzRepository(em, Beans.utx(em));
        assertEquals(lk, r.findBeurteilung(beurteilung.getId()).get().getLehrerKlasse());
        assertTrue(r.findBeurteilung(-1).isEmpty());
        List<BeurteilungDTO> l = r.findByLK(lk.getId());
        assertEquals(1, l.size());
        BeurteilungDTO b = l.get(0);
        assertEquals(List.of(v1.getId(), act1.getId(), t1.getId()),
                List.of(b.getTestVersuch().getId(), b.getActivity().getId(), b.getTest().getId()));
        // only the latest answer of each detail counts: 1 of 2 and 4 of 4 points
        assertEquals(List.of(6.0, 5.0, 2L, 1.5), List.of(b.getSollPkt(), b.getIstPkt(), b.getFragenAnz(), b.getBeantworteteFragen()));
        assertTrue(r.findByLK(lk.getId() + 1000).isEmpty());
    }

    @Test
    void questionRepositories() throws Exception {
        QuestionRepository r = new QuestionRepository(em, Beans.utx(em));
        assertEquals("Ohm", r.findQuestionById(q1.getId()).get().getName());
        assertTrue(r.findQuestionById(-1).isEmpty());
        assertEquals(Set.of("KEY-NORD", "KEY-GLOBAL"), Set.copyOf(r.findLizenzen()));

        QuestionTextRepository t = new QuestionTextRepository(em, Beans.utx(em));
        QuestionTextHistory h = new QuestionTextHistory();
        h.setIdQuestion(q1.getId()); h.setText("P = U*I"); h.setTimestamp(at(60));
        t.save(h);
        assertTrue(h.getId() > 0);
        h.setInfos("korrigiert");
        t.save(h);
        assertEquals("korrigiert", t.findById(h.getId()).get().getInfos());
        assertTrue(t.findById(-1).isEmpty());
        assertTrue(t.containsText(q1.getId(), "%U*I"));
        assertFalse(t.containsText(q1.getId() + 1, "%U*I"));
        List<QuestionTextHistoryDTO> l = t.findTextHistory((int) q1.getId());
        assertEquals(List.of("P = U*I", "R = U/I"), l.stream().map(QuestionTextHistoryDTO::getText).collect(Collectors.toList()), "newest first");
        assertEquals("korrigiert", l.get(0).getInfos());
    }

    @Test
    void testsRepository() {
        TestsRepository r = new TestsRepository(em, Beans.utx(em));
        Function<List<CreateEmptyTestVersuchDTO>, Set<List<Integer>>> pairs =
                l -> l.stream().map(x -> List.of(x.getIdTest(), x.getIdUser())).collect(Collectors.toSet());
        // bert still lacks attempts; only the mode of t1 asks for them, and only for tests dated before
        assertEquals(Set.of(List.of(t1.getId(), bert.getId())), pairs.apply(r.findStudentsForCreateVersuch(later, lk.getId())));
        assertTrue(r.findStudentsForCreateVersuch(day, lk.getId()).isEmpty());
        // by ids neither date nor mode condition, so also the test without mode
        Set<List<Integer>> all = pairs.apply(r.findStudentsForCreateVersuch(Set.of(t1.getId(), t2.getId(), t3.getId())));
        assertEquals(5, all.size());
        assertTrue(all.contains(List.of(t3.getId(), bert.getId())));
        assertFalse(all.contains(List.of(t1.getId(), anna.getId())));
        assertTrue(r.findStudentsForCreateVersuch(Set.of()).isEmpty());

        SelectEmptyTestsDTO e = r.findTestsForCreateVersuch(later, lk.getId(), List.of(mTest.getId())).get(0);
        assertEquals(List.of(t1.getId(), "SA1", 1L, false, "Test"), List.of(e.getIdTest(), e.getActivityName(), e.getCount(), e.getSelected(), e.getModeName()));
        assertEquals(2, r.findTestsForCreateVersuch(later, lk.getId(), List.of(mTest.getId(), mHue.getId())).size());
        assertTrue(r.findTestsForCreateVersuch(later, lk.getId(), List.of()).isEmpty());
        SelectEmptyTestsDTO o = r.findOpenVersuche(later, lk.getId(), List.of(mTest.getId())).get(0);
        assertEquals(List.of(t1.getId(), 1L), List.of(o.getIdTest(), o.getCount()), "one open attempt, counted once");
        assertTrue(r.findOpenVersuche(later, lk.getId(), List.of()).isEmpty());

        // both bounds exclusive
        assertEquals(List.of(v1.getId()), r.findTestVersucheInTimePeriod(at(-1), at(1), lk.getId()));
        assertTrue(r.findTestVersucheInTimePeriod(at(0), at(30), lk.getId()).isEmpty());
        assertEquals(List.of(v1.getId()), r.findTestVersucheInTimePeriod(at(-1), at(61), lk.getId()), "distinct");

        assertEquals(t1, r.findTestById(t1.getId()).get());
        assertTrue(r.findTestById(-1).isEmpty());
        assertEquals("A", r.findTestGruppeById(g1.getId()).get().getGruppenName());
        TestEigenschaftsDto te = r.findTestEigenschaftenById(t1.getId()).get();
        assertEquals(List.of("SA1", "Test", 2, lk.getId(), act1.getId(), ""),
                List.of(te.getName(), te.getModeName(), te.getErlaubteVersuche(), te.getIdLk(), te.getIdActivity(), te.getLicense()));
        TestEigenschaftsDto frei = r.findTestEigenschaftenByActivityId(t3.getActivity().getId()).get();
        assertEquals(t3.getId(), frei.getId());
        assertNull(frei.getModeName(), "left join without mode");
        assertTrue(r.findTestEigenschaftenById(-1).isEmpty());
        assertEquals("KEY-NORD", r.findLicenseForTest(lk.getId()).get());

        assertEquals(v1, r.findTestVersuchById(v1.getId()).get());
        assertEquals(List.of(v1), r.findTestVersucheById(List.of(v1.getId(), -1)));
        TestVersuchDto vd = r.findTestVersuchDto(v1.getId()).get();
        assertEquals(List.of(v1.getId(), anna.getId(), t1.getId(), g1.getId(), "A", "anna", "Huber Anna", "S1"),
                List.of(vd.getId(), vd.getIdUser(), vd.getIdTest(), vd.getIdGruppe(), vd.getGruppenName(), vd.getUserName(), vd.getNachnameVorname(), vd.getSokratesID()));
        assertEquals(0, vd.getIdParentAnonym(), "left join without parent: EclipseLink gives 0");
        for (List<TestVersuchDto> l : List.of(r.findTestVersucheByTestId(t1.getId()), r.findOpenTestVersucheByTestId(t1.getId()),
                r.findTestVersucheByUserId(anna.getId(), t1.getId()), r.findTestVersucheDto(t1.getId())))
            assertEquals(List.of(v1.getId()), l.stream().map(TestVersuchDto::getId).collect(Collectors.toList()));
        assertTrue(r.findTestVersucheByUserId(bert.getId(), t1.getId()).isEmpty());
        assertTrue(r.findTestVersucheByTestId(t2.getId()).isEmpty());
        assertEquals(List.of(v1), r.findTestVersucheEntities(t1.getId()));

        TestGruppeDto gd = r.findTestGruppen(t1.getId()).get(0);
        assertEquals(List.of(g1.getId(), t1.getId(), "A"), List.of(gd.getId(), gd.getIdTest(), gd.getGruppenName()));
        TestBereichDto bd = r.findTestBereiche(t1.getId()).get(0);
        assertEquals(List.of(b1.getId(), g1.getId(), "B1", 60.0), List.of(bd.getId(), bd.getIdParent(), bd.getGruppenName(), bd.getProzentBereich()));

        List<TestFrageDto> fr = r.findTestFragen(Set.of(g1.getId(), -5));
        assertEquals(2, fr.size());
        TestFrageDto a = fr.get(0), b = fr.get(1);
        assertEquals(List.of(f1.getId(), (int) q1.getId(), g1.getId(), cat.getId(), 2.0, fg.getId(), 1, "Ohm"),
                List.of(a.getId(), a.getIdQuestion(), a.getIdTestGruppe(), a.getIdCategory(), a.getPoints(), a.getGruppierung(), a.getAnzahlInGruppe(), a.getName()));
        assertEquals(List.of(f2.getId(), 0, 4.0, 0, 0), List.of(b.getId(), b.getIdCategory(), b.getPoints(), b.getGruppierung(), b.getAnzahlInGruppe()), "nulls become 0");
        assertNull(a.getQuestion());
        assertTrue(r.findTestFragen(Set.of()).isEmpty());
        assertEquals(f2, r.findTestFrageEntity(f2.getId()).get());

        assertEquals(List.of(1), r.getAnzahlFragenInGruppen(v1.getId()));
        assertEquals(1L, r.getAnzahlFragenOhneGruppen(v1.getId()));
        assertEquals(1L, r.checkTestDetailInTest(d1.getId()));
        assertEquals(0L, r.checkTestDetailInTest(-1));
        assertEquals(act1, r.findActivity(act1.getId()).get());
        assertEquals(act1, r.findActivityByTestId(t1.getId()).get());
        assertTrue(r.findActivityByTestId(-1).isEmpty());
    }
}
