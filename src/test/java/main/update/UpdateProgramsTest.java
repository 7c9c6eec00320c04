/*
 * Runs each update program's main on small hand-made data in the database it names and compares
 * the resulting rows. data() builds the schema through an EntityManager and inserts rows,
 * Db.output runs the program and captures its console output, and rows() flattens a query result
 * into one string so a single equality check covers the whole table. Each database written here is
 * dropped once after all tests.
 */
package main.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import daten.database.Dorreza;
import daten.database.Gegenstand;
import daten.database.Kompetenz;
import testsupport.Beans;
import testsupport.Db;
import testsupport.NoExit;

class UpdateProgramsTest {

	@AfterAll
	static void dropDbs() throws Exception {
		for (String db : new String[] { "letto", "schule", "lettoschule", "lettokapfenberg", "t3_komp" }) Db.drop(db);
	}

	/** fresh database with the schema, then the given rows */
	static void data(String db, String... sql) throws Exception {
		Beans.em(db).close();
		for (String s : sql) Db.exec(db, s);
	}

	/**
	 * Concatenates Arrays.toString of each row, so rows (1, 2) and (3, 4) give "[1, 2][3, 4]"; no
	 * rows give "".
	 */
	static String rows(String db, String sql) throws Exception {
		StringBuilder b = new StringBuilder();
		for (Object[] r : Db.query(db, sql)) b.append(java.util.Arrays.toString(r));
		return b.toString();
	}

	@Test
	void addSchuleToUsers() throws Exception {
		// User 1 has no school, user 2 has school 1002.
		data("schule", "insert into schule(ID,NAME) values (1001,'A'),(1002,'B')",
				"insert into user(ID,NAME,idSchule) values (1,'ohne',null),(2,'mit',1002)");
		Db.output(() -> AddSchuleToUsers.main(new String[0]));
		// User 1 now has 1001 and user 2 still has 1002, so a school already set is not replaced.
		assertEquals("[1, 1001][2, 1002]", rows("schule", "select ID, idSchule from user order by ID"));
	}

	@Test
	void addUserLK() throws Exception {
		// User 7 has no katalogFremdlehrer row; user 8 has one for each lehrerKlasse.
		data("letto", "insert into user(ID,NAME) values (7,'neu'),(8,'alt')",
				"insert into lehrerKlasse(ID) values (11760714),(1001)",
				"insert into katalogFremdlehrer(ID,idUser,idLehrerKlasse) values (1001,8,11760714),(1002,8,1001)");
		Db.output(() -> AddUserLK.main(new String[0]));
		// The row for lehrerKlasse 11760714 now belongs to user 7, and user 8 keeps only the one
		// for 1001.
		assertEquals("[7, 11760714][8, 1001]", rows("letto", "select idUser, idLehrerKlasse from katalogFremdlehrer order by idUser"));
	}

	@Test
	void dekKlasse() throws Exception {
		// Class 2133585 gets everything that hangs off a class: student and teacher links, a
		// foreign teacher, a folder activity holding a test activity with its test, group, attempt
		// and link, assessments and a competence link. Class 1001 only has a student and a teacher
		// link.
		data("letto", "insert into user(ID,NAME) values (1,'l'),(2,'s')",
				"insert into klasse(ID,NAME) values (2133585,'1A'),(1001,'1B')",
				"insert into schuelerKlasse(ID,idUser,idKlasse) values (1001,2,2133585),(1002,2,1001)",
				"insert into lehrerKlasse(ID,idKlasse,idUser) values (1001,2133585,1),(1002,1001,1)",
				"insert into katalogFremdlehrer(ID,idUser,idLehrerKlasse) values (1001,2,1001)",
				"insert into tests(ID) values (1001)",
				"insert into testGruppe(ID,TEST_ID,testGruppe_ORDER) values (1001,1001,0)",
				"insert into testVersuch(ID,idTest,idUser,GRUPPE_ID) values (1001,1001,2,1001)",
				"insert into activity(ID,NAME,idLehrerKlasse,activities_ORDER) values (1001,'Ordner',1001,0)",
				"insert into inetLink(ID,LINK) values (1001,'x')",
				"insert into activity(ID,NAME,idParentActivity,folder_ORDER,idTest,idLink) values (1002,'Test',1001,0,1001,1001)",
				"insert into klassenBeurteilung(ID,idLehrerKlasse,idActivity) values (1001,1001,1002)",
				"insert into beurteilung(ID,idLehrerKlasse,idActivity,idUser) values (1001,1001,1001,2)",
				"insert into kompetenz(ID) values (1001)",
				"insert into kompetenz_beurteilung(ID,kompetenzID,beurteilungID) values (1001,1001,1001)");
		Db.output(() -> DekKlasse.main(new String[0]));
		// Only the rows of class 1001 are left in the three class tables.
		assertEquals("[1001]", rows("letto", "select ID from klasse"));
		assertEquals("[1002]", rows("letto", "select ID from lehrerKlasse"));
		assertEquals("[1002]", rows("letto", "select ID from schuelerKlasse"));
		StringBuilder left = new StringBuilder();
		// Each of these tables held only rows reached from class 2133585, so each must now be
		// empty; the table name is selected with the ID so a leftover row shows where it is.
		for (String t : new String[] { "activity", "tests", "inetLink", "testGruppe", "testVersuch", "katalogFremdlehrer", "klassenBeurteilung", "beurteilung", "kompetenz_beurteilung" })
			left.append(rows("letto", "select '" + t + "', ID from " + t));
		assertEquals("", left.toString());
	}

	@Test
	void searchKompetenzenFilters() throws Exception {
		// The EntityManager stays open so find can load the filter entities below.
		EntityManager em = Beans.em("t3_komp");
		// lehrinhalt 1 is subject 1, plan 1, year 1 with K1; lehrinhalt 2 is subject 1, plan 2,
		// year 2 with K2; lehrinhalt 3 is subject 2, plan 1, year 1 with K3.
		for (String sql : new String[] { "insert into gegenstand(ID) values (1),(2)", "insert into dorreza(ID) values (1),(2)",
				"insert into kompetenz(ID,KOMPETENZ) values (1,'K1'),(2,'K2'),(3,'K3')",
				"insert into lehrinhalt(ID,idGegenstand,idDorreza,JAHRGANG) values (1,1,1,1),(2,1,2,2),(3,2,1,1)",
				"insert into lehrinhalt_kompetenz(lehrinhalte_ID,kompetenzen_ID) values (1,1),(2,2),(3,3)" })
			Db.exec("t3_komp", sql);
		List<Gegenstand> g1 = List.of(em.find(Gegenstand.class, 1));
		List<Dorreza> d1 = List.of(em.find(Dorreza.class, 1));
		// Worked cases: no plan and year 0 give both competences of subject 1; plan 1 leaves K1;
		// year 2 leaves K2; Update's version with plan 1, subject 2 and year 1 gives K3.
		assertEquals("[K1, K2]", names(DekKlasse.searchKompetenzen(em, null, g1, 0)));
		assertEquals("[K1]", names(DekKlasse.searchKompetenzen(em, d1, g1, 0)));
		assertEquals("[K2]", names(DekKlasse.searchKompetenzen(em, null, g1, 2)));
		assertEquals("[K3]", names(Update.searchKompetenzen(em, d1, List.of(em.find(Gegenstand.class, 2)), 1)));
		em.close();
	}

	static String names(List<Kompetenz> l) {
		// Sorted so the assertion does not depend on the order the query returns.
		return l.stream().map(Kompetenz::getKompetenz).sorted().collect(Collectors.toList()).toString();
	}

	@Test
	void questionUpdate() throws Exception {
		// Types 19, 20, 10, 12, 13 and 11, some with Maxima code on the answer.
		data("letto", "insert into question(ID,QUESTIONTYPE,MAXIMA) values (1,19,''),(2,20,''),(3,10,''),(4,12,''),(5,13,'x: 1'),(6,11,'')",
				"insert into subquestion(ID,PARENT_ID,subQuestions_ORDER,MODE,EINHEIT) values (3,3,0,0,'V'),(4,4,0,0,null),(5,5,0,0,null)",
				"insert into answer(ID,idAnswer,answers_ORDER,MAXIMA) values (3,3,0,'a: 3\nb: a*2'),(4,4,0,'a: 3\n2*a\n'),(5,5,0,'y: 2')");
		Db.output(() -> QuestionUpdate.main(new String[0]));
		// Trace: type 19 becomes 22, 20 becomes 14, 10 becomes 11. For question 3 the answer's
		// Maxima moves to the question and the answer keeps the name of the last variable, b. For
		// question 4 the unnamed last line gets the name erg. Question 5, of type 13, keeps its
		// code.
		assertEquals("[1, 22, ][2, 14, ][3, 11, a: 3\nb: a*2][4, 12, a: 3\nerg: 2*a\n][5, 13, x: 1][6, 11, ]",
				rows("letto", "select ID, QUESTIONTYPE, MAXIMA from question order by ID"));
		// Question 3's subquestion is set to mode 2, and its unit V is copied to the answer.
		assertEquals("[3, 2, V, b][4, 0, null, erg][5, 0, null, y: 2]",
				rows("letto", "select a.ID, sq.MODE, a.EINHEIT, a.MAXIMA from answer a join subquestion sq on sq.ID = a.idAnswer order by a.ID"));
	}

	/** Update and UpdateDelSubquestions keep the first subquestion of the questions of the listed types */
	@Test
	void subquestionTrimming() throws Exception {
		// The same data goes into each database, one per program.
		for (String db : new String[] { "lettoschule", "letto" }) {
			// Question 1 (type 11) has three subquestions, ordered 12, 11, 13 by
			// subQuestions_ORDER; question 2 (type 10) has two; question 3 (type 21) has one.
			data(db, "insert into question(ID,QUESTIONTYPE) values (1,11),(2,10),(3,21)",
					"insert into subquestion(ID,PARENT_ID,subQuestions_ORDER) values (11,1,1),(12,1,0),(13,1,2),(21,2,0),(22,2,1),(31,3,0)",
					"insert into answer(ID,idAnswer,answers_ORDER) values (11,11,0),(12,12,0)");
			Db.output(() -> { if (db.equals("letto")) UpdateDelSubquestions.main(new String[0]); else Update.main(new String[0]); });
			// Only question 1 is trimmed: it keeps 12, the one with order 0 rather than the lowest
			// ID, and answer 11 goes with its subquestion.
			assertEquals("[12][21][22][31]", rows(db, "select ID from subquestion order by ID"), db);
			assertEquals("[12]", rows(db, "select ID from answer"), db);
		}
	}

	@Test
	void updateAntwortTime() throws Exception {
		data("letto", "insert into testAntwort(ID,TIMESTAMP) values (1,null),(2,'2020-01-02 03:04:05')");
		Db.output(() -> UpdateAntwortTime.main(new String[0]));
		// The comparison gives 1 where TIMESTAMP lies within the last hour: the null timestamp got
		// a current time and the fixed one was left.
		assertEquals("[1, 1][2, 0]", rows("letto", "select ID, TIMESTAMP > now() - interval 1 hour from testAntwort order by ID"));
	}

	@Test
	void updateBewertung() throws Exception {
		// Nine global assessment types, and an old config with one group definition, one group and
		// one type.
		data("lettokapfenberg", "insert into beurteilungsartglobal(ID) values (6167751),(6167752),(6167753),(6167754),(6167755),(6167756),(6167757),(6167758),(6167759)",
				"insert into beurtGruppenDef(ID,GRUPPE) values (1,'alt')",
				"insert into beurteilungsconfig(ID,NAME) values (1,'alt')",
				"insert into beurtGruppe(ID,BEURTGRUPPENDEF_ID,BEURTEILUNGSCONFIG_ID) values (1,1,1)",
				"insert into beurteilungsart(ID,idConfig,idBeurteilungsart,BEURTGRUPPE_ID,beurteilungsarten_ORDER) values (1,1,6167751,1,0)");
		Db.output(() -> UpdateBewertung.main(new String[0]));
		// The old config is replaced by the single config 6167759 named default.
		assertEquals("[6167759, default]", rows("lettokapfenberg", "select ID, NAME from beurteilungsconfig"));
		// The new config has nine types in three groups.
		assertEquals("[9, 3]", rows("lettokapfenberg", "select (select count(*) from beurteilungsart), (select count(*) from beurtGruppe)"));
		// Group definition 1 is gone and three definitions with these IDs take its place.
		assertEquals("[7768329][7768330][7768331]", rows("lettokapfenberg", "select ID from beurtGruppenDef order by ID"));
	}

	/** its System.exit after the first step is stopped by NoExit */
	@Test
	void updateTestGruppierung() throws Exception {
		// Tests 1 and 2 have no grouping, test 3 has grouping 1001.
		data("letto", "insert into gruppierung(ID) values (1001)", "insert into tests(ID,GRUPPIERUNG_ID) values (1,null),(2,null),(3,1001)");
		// An array, so the lambda can store the status.
		int[] status = new int[1];
		// NoExit turns the program's System.exit into the returned status.
		String out = Db.output(() -> status[0] = NoExit.run(() -> UpdateTestGruppierung.main(new String[0])));
		assertEquals(0, status[0], out);
		// The text "Summenbidung" marks the second step, which must not have run.
		assertTrue(out.contains("Gruppierung erzeugt!") && !out.contains("Summenbidung"), out);
		// Three distinct groupings and three grouping rows: tests 1 and 2 each got a new one.
		assertEquals("[3, 3]", rows("letto", "select count(distinct GRUPPIERUNG_ID), (select count(*) from gruppierung) from tests"));
		assertEquals("[1001]", rows("letto", "select GRUPPIERUNG_ID from tests where ID = 3"));
	}

	/** duplicates of a competence (also without department) merge into the first one with links, a longer name is no duplicate;
	 * plans get competences of their department */
	@Test
	void updateMultichoice() throws Exception {
		// Competences 101 to 103 are "Ohm" of department 1, 104 and 106 are "Watt" without a
		// department, and 105 has the longer name. Class 2, the assessment 3 and plan 1 belong to
		// department 2.
		data("letto", "insert into abteilung(ID) values (1),(2)", "insert into schultyp(ID) values (1)", "insert into user(ID,NAME) values (1,'u')",
				"insert into klasse(ID,NAME,idAbteilung,idSchultyp) values (1,'1A',1,1),(2,'2A',2,1)", "insert into gegenstand(ID,KUERZEL) values (1,'M')",
				"insert into lehrerKlasse(ID,idKlasse,idGegenstand,idUser) values (1,1,1,1),(2,2,1,1)",
				"insert into beurteilung(ID,idLehrerKlasse,idUser) values (1,1,1),(2,1,1),(3,2,1)",
				"insert into kompetenz(ID,KOMPETENZ,idAbteilung,idSchultyp) values (101,'Ohm',1,1),(102,'Ohm',1,1),(103,'Ohm',1,1),(104,'Watt',null,null),(105,'Ohmsches Gesetz',1,1),(106,'Watt',null,null)",
				"insert into kompetenz_beurteilung(ID,kompetenzID,beurteilungID) values (11,102,1),(12,103,2),(13,103,3)",
				"insert into question(ID,QUESTIONTYPE) values (1,22)", "insert into subquestion(ID,PARENT_ID,subQuestions_ORDER,MODE) values (1,1,0,1)",
				"insert into answer(ID,idAnswer,answers_ORDER,ANSWER,TEXT) values (1,1,0,'','x'),(2,1,1,'y',''),(3,1,2,'a','b')",
				"insert into kompetenz_subquestion(ID,kompetenzID,subQuestionsID) values (1,103,1)",
				"insert into category(ID) values (1)", "insert into category_kompetenz(kompetenzCategories_ID,kompetenzen_ID) values (1,102)",
				"insert into dorreza(ID,idAbteilung,idSchultyp) values (1,2,1)", "insert into lehrinhalt(ID,idDorreza,idGegenstand) values (1,1,1)",
				"insert into lehrinhalt_kompetenz(lehrinhalte_ID,kompetenzen_ID) values (1,103),(1,104)");
		Db.output(() -> UpdateMultichoice.main(new String[0]));
		// Newly made competences show as null and sort last. 101 and 103 merged into 102, the
		// first one with links; 106 merged into 104, which took department 2. A new "Ohm" of
		// department 2 was made.
		assertEquals("[102, Ohm, 1][104, Watt, 2][105, Ohmsches Gesetz, 1][null, Ohm, 2]", rows("letto", "select if(ID > 100, ID, null), KOMPETENZ, idAbteilung from kompetenz order by ID > 100 desc, ID"));
		// Assessment 3 belongs to class 2, so it now points to the new "Ohm" of department 2.
		assertEquals("[1, 102][2, 102][3, null]", rows("letto", "select beurteilungID, if(kompetenzID > 100, kompetenzID, null) from kompetenz_beurteilung order by 1"));
		// The subquestion's link moved from 103 to 102.
		assertEquals("[102]", rows("letto", "select kompetenzID from kompetenz_subquestion"));
		// Plan 1, of department 2, now links both competences of department 2.
		assertEquals("[Ohm, 2][Watt, 2]", rows("letto", "select k.KOMPETENZ, k.idAbteilung from lehrinhalt_kompetenz l join kompetenz k on k.ID = l.kompetenzen_ID order by 1"));
		// The category keeps 102 and also gets the new department 2 copy.
		assertEquals("[Ohm, 1][Ohm, 2]", rows("letto", "select k.KOMPETENZ, k.idAbteilung from category_kompetenz c join kompetenz k on k.ID = c.kompetenzen_ID order by 2"));
		// An empty ANSWER takes TEXT, an empty TEXT takes ANSWER, and a row with both set is left.
		assertEquals("[x, x][y, y][a, b]", rows("letto", "select ANSWER, TEXT from answer order by ID"));
	}
}
