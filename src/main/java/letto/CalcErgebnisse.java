/*
 * Builds HTML result reports for one LehrerKlasse using native SQL over test attempts. The
 * constructor collects the ids of all non-folder activities, recursing into folders, and turns
 * them into the IN list that both queries filter on. showErgebnisse lists, per student, mode and
 * test, the points and solved questions. It closes each block through endBlock, which reads and
 * then resets running totals kept in fields. showKompetenzen lays out the points reached per
 * competence or descriptor across five level columns. Both return the bare body in txt and a
 * complete styled page in html.
 */
package letto;

import daten.database.Activity;
import daten.database.BeurteilungsartGlobal;
import daten.database.LehrerKlasse;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

public class CalcErgebnisse {
	
	/**
	 * Report result: txt is the body fragment, and html is the same fragment wrapped in a full
	 * document with styles.
	 */
	public class Erg{
		public String txt;
		public String html;
	}
	
	private List<Integer> actIds = new ArrayList<Integer>();
	/**
	 * Comma-separated activity ids, inserted as text into both queries' IN clause.
	 */
	private String actIDs = "";
	public String getActIDs(){
		return actIDs;
	}
	/**
	 * Prints at most two decimals and none for whole numbers, e.g. 62.5 and 85.
	 */
	private DecimalFormat df = new DecimalFormat("#.##");
	/**
	 * Depth-first walk: folders are descended into, and the id of every other activity is
	 * collected.
	 */
	private void addActivityIDs(Activity folder) {
		for (Activity a : folder.getActivities()) {
			if(!a.isFolder())
				actIds.add(a.getId());
			if (a.isFolder()) {
				addActivityIDs(a);
			}
		}
	}
	
	/**
	 * Running totals for the current student and mode block. showErgebnisse adds to them, and
	 * endBlock reports and resets them.
	 */
	String testName = "";
	double sumSoll = 0;
	double sumIst = 0;
	double sumTest = 0;
	double sumProz = 0;
	int sumNote = 0;
	int anz = 0;
	boolean inTable = false;
	private LehrerKlasse lk;
	private EntityManager em;
	
	public CalcErgebnisse(LehrerKlasse lk, EntityManager em){
		this.em = em;
		
		this.lk = lk;
		for (Activity a : lk.getActivities()) {
			if(!a.isFolder())
				actIds.add(a.getId());
			if (a.isFolder()) {
				addActivityIDs(a);
			}
		}
		// List.toString gives "[3, 7, 9]". Stripping the brackets leaves "3, 7, 9" for the SQL IN
		// list. SQL allows no empty IN list, so a class without activities gives "null", which
		// matches no activity.
		actIDs = actIds.isEmpty() ? "null" : actIds.toString().replaceAll("\\[", "").replaceAll("\\]", "");
	}
	
	public Erg showErgebnisse(BeurteilungsartGlobal mode) {
		long idKlasse = lk.getKlasse().getId();
		// Each question detail is joined only to its latest answer (max TIMESTAMP), so earlier
		// answers are ignored. The left join keeps unanswered questions, whose points are null.
		// There is one row per attempt: column 3 holds the possible points, 4 the points reached,
		// 7 the question count and 8 the sum of the per-question point fractions.
		String sql =  "select u.nachname, u.vorname, act.name, sum(f.Points) as sollPkt, sum(a.Points) as istPkt, act.id, t.mode,"
				+ " sum(1) as fragenAnz, sum(a.Points/f.POINTS) as beantworteteFragen "
				+ "from testVersuch v "
				+ "join testDetails d on d.idTestVersuch = v.ID "
				+ "join testFrage f on d.question = f.id "
				+ "join tests t on t.id = v.idTest "
				+ "join activity act on act.idTest = t.id "
				+ "left join lehrerKlasse lk on lk.ID = act.idLehrerKlasse "
				+ "join user u on u.ID = v.idUser "
				+ "left join testAntwort a on a.idTestDetail = d.ID and a.TIMESTAMP = "
				+ "     (select max(TIMESTAMP) from testAntwort where a.idTestDetail = idTestDetail) "
				+ "where v.idUser in (select idUser from schuelerKlasse s where idklasse = " + idKlasse + " ) and act.ID in (" + actIDs + ") ";
		// Without a mode, all modes are listed, each under its own heading.
		if(mode != null)
			sql += "and t.mode = ?mode ";
		sql +=  "group by d.idTestVersuch, act.name, act.id, u.nachname, u.VORNAME "
				+ "order by u.nachname, u.vorname, t.mode, act.folder_ORDER, act.activities_ORDER";
		Query query = em.createNativeQuery(sql);
		if(mode != null)
			query.setParameter("mode", mode.getId());
		List<?> res = query.getResultList();
		
		String html =  "";
				
		String htmlHead = "<html><head><meta charset=\"utf-8\"><title>Ergebnisse für Gegenstand</title><style> "
				+ "table { border-collapse: collapse; border: 3px solid black; padding: 10px;} "
				+ "th, td { border-collapse: collapse; border: 1px solid black; padding: 5px;} "
				+ "table {	width: 80%;} "
				+ "tr:nth-child(even) {background-color: #f2f2f2} "
				+ ".frame { border-right: 3px solid black; } "
				+ ".red { background-color: #FFCCCC; } .green { background-color: #CCFFCC; } "
				+ ".center { text-align: center;}"
				+ ".break { page-break-before: always; } </style> </head> <body>";
		
		String lastName = "";
		BeurteilungsartGlobal lastModus = null;
		for (Object x : res) {
			Object[] line = (Object[])x;
			String nachname = (String)line[0];
			String vorname = (String)line[1];
			
			String test = (String)line[2];
			Double sollPunkte = (Double) line[3];
			Double istPunkte = (Double) line[4]; istPunkte = istPunkte != null ? istPunkte : 0;
			// Column 6 holds the mode id; the entity is looked up separately for each row.
			BeurteilungsartGlobal modus = em.find(BeurteilungsartGlobal.class, line[6]); 
			int qAnz = ((BigDecimal)line[7]).intValueExact();
			Double qSolved = (Double) line[8]; qSolved = qSolved != null ? qSolved : 0;
			
			// Rows are ordered by name and then mode, so a change in either starts a new block.
			// endBlock first closes the previous block and emits nothing before the first table.
			if(!lastName.equals(nachname + " " + vorname)) {
				lastName = nachname + " " + vorname;
				// Resetting lastModus forces a new heading and table for the next student, even
				// when the mode stays the same.
				lastModus = null;
				// sumIst + sumTest includes the best attempt of the block's last test, which has
				// not yet been moved into sumIst.
				html += endBlock(sumIst + sumTest, sumSoll); 			
				html += "<h2>" + lastName + "</h2>";
			}
			
			if(!modus.equals(lastModus)) {
				lastModus = modus;
				html += endBlock(sumIst + sumTest, sumSoll); 
				html += "<h3>" + modus.getName() + "</h3>";
				
				html += "<table><tr><th>Bezeichnung</th><th>erreichte <br/>Punkte</th><th>Soll-<br/>Punkte</th>"
						+ "<th class='center frame'>Prozent<br/>Punkte</th>"
						+ "<th>gelöste <br/>Fragen</th>"
						+ "<th>Fragen-<br/>Anzahl</th>"
						+ "<th class='center frame'>Prozent<br/>Beispiele</th></tr>";
				inTable = true;
			}
						
			// Attempts at one test arrive in consecutive rows, and only the best one is counted.
			// For example, attempts with 4 and then 7 of 10 points keep sumTest at 7. When the
			// next test starts, 7 moves into sumIst, while the 10 possible points were added to
			// sumSoll only once.
			if(test.equals(testName)) { // Highestscore
				if(sumTest < istPunkte)
					sumTest = istPunkte;
			}else { // next test
				sumIst += sumTest; 
				sumSoll += sollPunkte;
				sumTest = istPunkte;
				testName = test;
				sumProz += istPunkte / sollPunkte;
				anz ++;
			}
			
			// Each row shows the percentages of its own attempt, e.g. 7 of 10 points gives 70 %
			// and 2.5 of 4 questions gives 62.5 %. Values up to 50 % are shaded red, higher values
			// green.
			double proz  = istPunkte / sollPunkte * 100;
			double proz2 = qSolved / qAnz * 100;
			html += "<tr><td >" + test
					+ "</td><td class='center'>" + df.format(istPunkte) + "</td><td class='center'>" + sollPunkte
					+ "</td><td class='center " + (proz <= 50 ? "red" : "green") + " frame'>" + df.format(proz) + " %" 
					+ "</td><td class='center'>" + df.format(qSolved) 
					+ "</td><td class='center'>" + qAnz
					+ "</td><td class='center " + (proz2 <= 50 ? "red" : "green")  + " frame'>" + df.format(proz2) + " %"
					+ "</td></tr>";
		}
		
		// Closes the last block the same way as a change of student or mode.
		html += endBlock(sumIst + sumTest, sumSoll); 

		Erg ret = new Erg();
		ret.txt = html;
		ret.html = htmlHead + html + "</body></html>";
		return ret;
	}
	
	/**
	 * komp chooses the descriptor short name with its id as the label instead of the competence
	 * name. sel drops the mode filter. sort makes one table per competence with a row per student
	 * instead of one table per student with a row per competence.
	 */
	public Erg showKompetenzen(boolean komp, BeurteilungsartGlobal mode, boolean sel, boolean sort) {
		long idKlasse = lk.getKlasse().getId();
		// With komp, the label looks like "K1 (12)", but grouping uses the short name alone.
		String anzFeld = komp ? "concat(d.kurzbezeichnung, ' (',d.id, ')')" : "k.kompetenz";
		String grpFeld = komp ? "d.kurzbezeichnung" : "k.kompetenz";
		
		// Points are summed per label, level and student over all questions linked through a
		// subquestion to a competence and a descriptor, again counting only the latest answer per
		// question detail.
		String sql = "select u.nachname, u.vorname, " + anzFeld + ", ks.level, sum(f.Points) as sollPkt, sum(a.Points) as istPkt "
				+ "from testVersuch v "
				+ "join testDetails td on td.idTestVersuch = v.ID "
				+ "join testFrage f on td.question = f.id "
				+ "join question q on q.id = f.idQuestion "
				+ "join subquestion sq on sq.PARENT_ID = q.ID "
				+ "join kompetenz_subquestion ks on ks.subQuestionsID = sq.id "
				+ "join kompetenz k on k.ID = ks.kompetenzID "
				+ "join tests t on t.id = v.idTest "
				+ "join activity act on act.idTest = t.id "
				+ "join deskriptor_kompetenz	 dk on k.id = dk.kompetenzen_ID "
				+ "join deskriptor d on d.id = dk.deskriptoren_ID "
				+ "join user u on u.ID = v.idUser "
				+ "left join testAntwort a on a.idTestDetail = td.ID and a.TIMESTAMP = "
				+ "     (select max(TIMESTAMP) from testAntwort where a.idTestDetail = idTestDetail)  "
				+ "where v.idUser in (select idUser from schuelerKlasse s where idklasse = " + idKlasse + " ) and act.ID in (" + actIDs + ") ";
		// When sel is false, mode must be non-null, because both its id and its name are read.
		if(!sel)
			sql += "and t.mode = ?mode ";
		sql +=  "group by " + grpFeld + ", ks.level, u.nachname, u.vorname ";
		if(sort)
			sql += "order by " + grpFeld + ", u.nachname, u.vorname, ks.level";
		else 
			sql += "order by u.nachname, u.vorname, " + grpFeld + ", ks.level";
		
		Query query = em.createNativeQuery(sql);
		if(!sel)
			query.setParameter("mode", mode.getId());
		List<?> res = query.getResultList();
		
		String htmlHead = "<html><head><meta charset=\"utf-8\"><title>Ergebnisse für Gegenstand</title>"
				+ "<style>"
				+ " .break { page-break-before: always; }"
				+ "</style> </head> <body>";
		String html = "<h2>Auswertung über alle ";
		html += sel ? "Online-Tests" : "Arbeiten der Kategorie " + mode.getName();
		html += " für " + lk.getKlasse().getName() + "</h2>";
		
		String lastName = "";
		String lastKompetenz = "";
		int lastLevel = -1;
		boolean nameChanged = false, kompetenzChanged = false;
		for(Object x : res) {
			Object[] line = (Object[])x;
			String nachname = (String)line[0];
			String vorname = (String)line[1];
			String kompetenz = (String)line[2];
			// The level may arrive as Double or Integer; any other type leaves it at 0.
			int level = 0;
			if(line[3] instanceof Double)
				level = ((Double)line[3]).intValue();
			if(line[3] instanceof Integer)
				level = (Integer)line[3];
			
			
			Double sollPunkte = (Double) line[4];
			Double istPunkte = (Double) line[5]; istPunkte = istPunkte != null ? istPunkte : 0;
			
			if(sort) {
				if(!lastKompetenz.equals(kompetenz)) {
					if(!lastName.isEmpty()) {
						// Pads the previous row to five level columns: after level 2, i runs over
						// 1 and 2, adding two empty cells for levels 3 and 4.
						for(int i = 1; 5 - lastLevel - i > 0; i++) {
							html += "<td></td>";
						}
						html += "</tr></table>";
					}
					lastKompetenz = kompetenz;
					// Clearing lastName makes the first row of the new table open a name cell,
					// even if the student is the same as before.
					lastName = "";
					html += "<h3>" + lastKompetenz + "</h3>";
					html += "<table border='1' width='100%'><tr><th>Kompetenz</th><th>Wiedergeben</th><th>Verstehen</th><th>Anwenden</th><th>Analysieren</th><th>Entwickeln</th></tr>";
					kompetenzChanged = true;
				}
				
				if(!lastName.equals(nachname + " " + vorname)) {
					// Right after a new table header there is no open row to pad and close.
					if(!kompetenzChanged) {
						for(int i = 1; 5 - lastLevel - i > 0; i++) {
							html += "<td></td>";
						}
						html += "</tr>";
					}
					lastLevel = -1;
					lastName = nachname + " " + vorname;
					kompetenzChanged = false;
					html += "<td>" + lastName + "</td>";
				}
				
				// Fills skipped levels. lastLevel starts at -1, so a first entry at level 2 adds
				// two empty cells and lands in the third level column.
				for(int i = 1; level - lastLevel - i > 0; i++) {
					html += "<td></td>";
				}
				lastLevel = level;
				
				// The bar width is the percentage with a floor of 1, e.g. 0 of 8 points still
				// draws a 1 % bar, while 6 of 8 draws 75 %.
				html += "<td width='20%'>"
					+ "<table width='100%' height='25pt' color='red' border='0'>"
					+ "<tr><td style='background-color:lightgreen;' width='"
					+ ((istPunkte/sollPunkte*100 > 1 ) ? df.format(istPunkte/sollPunkte*100) : 1)
					+ "%'/><td></td></tr>"
					+ "</table>"
					+ "<table width='100%' height='25pt' border='0'>"
					+ "<tr><td>" + df.format(istPunkte/sollPunkte*100)
					+ "%  </td><td ALIGN='RIGHT'><b>" + df.format(istPunkte) + "</b> / " + sollPunkte + " Pkt.</td></tr>"
					+ "</table> </td>";				
			}else {
				// The same layout with the roles swapped: a table per student and a row per
				// competence, with nameChanged playing the part of kompetenzChanged.
				if(!lastName.equals(nachname + " " + vorname)) {
					if(!lastKompetenz.isEmpty()) {
						for(int i = 1; 5 - lastLevel - i > 0; i++) {
							html += "<td></td>";
						}
						html += "</tr></table>";
					}
					lastKompetenz = "";
					lastName = nachname + " " + vorname;
					html += "<h3>" + lastName + "</h3>";
					html += "<table border='1' width='100%'><tr><th>Kompetenz</th><th>Wiedergeben</th><th>Verstehen</th><th>Anwenden</th><th>Analysieren</th><th>Entwickeln</th></tr>";
					nameChanged = true;
				}
				
				if(!lastKompetenz.equals(kompetenz)) {
					if(!nameChanged) {
						for(int i = 1; 5 - lastLevel - i > 0; i++) {
							html += "<td></td>";
						}
						html += "</tr>";
					}
					lastLevel = -1;
					lastKompetenz = kompetenz;
					nameChanged = false;
					html += "<td>" + kompetenz + "</td>";
				}
				
				for(int i = 1; level - lastLevel - i > 0; i++) {
					html += "<td></td>";
				}
				lastLevel = level;
				
				html += "<td width='20%'>"
					+ "<table width='100%' height='25pt' color='red' border='0'>"
					+ "<tr><td style='background-color:lightgreen;' width='"
					+ ((istPunkte/sollPunkte*100 > 1 ) ? df.format(istPunkte/sollPunkte*100) : 1)
					+ "%'/><td></td></tr>"
					+ "</table>"
					+ "<table width='100%' height='25pt' border='0'>"
					+ "<tr><td>" + df.format(istPunkte/sollPunkte*100)
					+ "%  </td><td ALIGN='RIGHT'><b>" + df.format(istPunkte) + "</b> / " + sollPunkte + " Pkt.</td></tr>"
					+ "</table> </td>";
			}
		}
		// Closes the row and the table left open by the last result row.
		html += "</tr></table>";			
		
		Erg ret = new Erg();
		ret.txt = html;
		ret.html = htmlHead + html + "</body></html>";
		return ret;
	}
				
		
	/**
	 * Emits the summary only while a table is open. For example, ist 17 and soll 20 give 85 %, and
	 * sumProz 1.6 over anz 2 gives 80 % as the per-test average.
	 */
	private String endBlock(double ist, double soll) {
		String ret = "";
		if(inTable) {
			ret += "</table>Punkteschnitt: <b>" + df.format(ist / soll * 100) + 
					"%</b> ("+ df.format(ist) + "/" + df.format(soll) + ")  ;  ";
			ret +=  "Prozent pro Test gemittelt: <b>" + df.format(sumProz / anz * 100) + "%</b> ; ";
		}
		// The reset runs whether or not a table was open, so every block starts from zero totals
		// and an empty test name.
		inTable = false;
		sumIst = 0;
		sumSoll = 0;
		sumTest = 0;
		sumProz = 0;
		anz = 0;
		testName = "";
		return ret;
	}
	
	
}
