/*
 * Builds the schema with DatabaseTemplate on a recreated "letto" database, then runs native SQL
 * copied from the update programs and repositories against it. Such a statement only runs if each
 * table and column it names exists with a fitting type. Apart from the insert count, the results
 * are not checked; the database has only to accept each statement.
 */
package main.testprogramme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import testsupport.Db;

class DatabaseTemplateTest {

	@AfterAll
	static void dropDb() throws Exception {
		Db.drop("letto");
	}

	@Test
	void createsSchemaThatTheNativeSqlRunsOn() throws Exception {
		// Starts from an empty database, so every table must come from DatabaseTemplate itself.
		Db.recreate("letto");
		String out = Db.output(() -> DatabaseTemplate.main(new String[0]));
		// The whole output is the failure message, so a failed run shows where it stopped.
		assertTrue(out.contains("Start") && out.contains("Done"), out);

		// statements of QuestionUpdate, UpdateBewertung, UpdateMultichoice, TestsRepository and CalcErgebnisse
		Db.exec("letto", "update question q set questiontype=22 where  questiontype = 19");
		Db.exec("letto", "update answer a join subquestion sq  on a.idAnswer = sq.id set a.einheit = sq.einheit");
		// The insert names each column of beurteilungsconfig that the update code writes; exactly
		// one row must be affected.
		assertEquals(1, Db.exec("letto", "INSERT INTO `beurteilungsconfig` (`ID`, `BESCHREIBUNG`, `CALCNOTE`, `DEFAULTSCHEMA`, `GEGENSTAENDE`, `GEWICHTUNGHUE`, `GEWICHTUNGRUE`, `GEWICHTUNGSMUE`, `GEWICHTUNGSCHULARBEIT`, `GEWICHTUNGTESTS`, `GEWICHTUNGSSTRING`, `NAME`, `SCHULSTUFEN`, `USEDMODES`, `idUser`, `ANZEIGEKATALOG`, `SCHOWNOTENSCHUELER`, `MINPROZENT`) VALUES "
				+ "(6167759, '', 1, 1, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 'default', NULL, '[Hausuebung, Test]', NULL, 0, 0, 37.5)"));
		// The duplicate search groups on three columns, so kompetenz must hold all three.
		Db.query("letto", "select kompetenz, idSchultyp, idAbteilung from kompetenz group by kompetenz, idSchultyp, idAbteilung having count(*) > 1");
		// Touches the tables behind the test questions and their groups; an empty result is fine.
		Db.query("letto", "select f.id, q.id as idQuestion, f.idTestGruppe as idTestGruppe, c.id as idCategory, "
				+ "f.points as points, f.GRUPPEVONFRAGEN_ID as gruppierung, fg.anzahl as anzahlInGruppe, q.name "
				+ "from testFrage f join question q on q.id = f.idQuestion left join category c on c.id = q.idCategory "
				+ "left join fragengruppe fg on fg.ID = f.GRUPPEVONFRAGEN_ID where f.idTestGruppe in (1) order by f.testFragen_ORDER");
		// Needs every join table to exist; the correlated subquery picks the latest testAntwort
		// per test detail by TIMESTAMP.
		Db.query("letto", "select u.nachname, u.vorname, k.kompetenz, ks.level, sum(f.Points), sum(a.Points), t.mode, act.folder_ORDER, act.activities_ORDER "
				+ "from testVersuch v join testDetails td on td.idTestVersuch = v.ID join testFrage f on td.question = f.id "
				+ "join question q on q.id = f.idQuestion join subquestion sq on sq.PARENT_ID = q.ID "
				+ "join kompetenz_subquestion ks on ks.subQuestionsID = sq.id join kompetenz k on k.ID = ks.kompetenzID "
				+ "join tests t on t.id = v.idTest join activity act on act.idTest = t.id "
				+ "join deskriptor_kompetenz dk on k.id = dk.kompetenzen_ID join deskriptor d on d.id = dk.deskriptoren_ID "
				+ "join user u on u.ID = v.idUser left join lehrerKlasse lk on lk.ID = act.idLehrerKlasse "
				+ "left join testAntwort a on a.idTestDetail = td.ID and a.TIMESTAMP = (select max(TIMESTAMP) from testAntwort where a.idTestDetail = idTestDetail) "
				+ "where v.idUser in (select idUser from schuelerKlasse s where idklasse = 1) group by td.idTestVersuch");
	}
}
