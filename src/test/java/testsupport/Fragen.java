package testsupport;

import at.letto.tools.enums.SQMODE;

import daten.database.Answer;
import daten.database.MoodleDatasetDefinition;
import daten.database.Question;
import daten.database.SubQuestion;

/** Questions built for tests: subquestions with one answer, datasets with their values. */
public class Fragen {

	/** A CALCULATED subquestion T0, T1, ... of q with one answer (expected answer, result name/formula, tolerance). */
	public static SubQuestion teil(Question q, double grade, String answer, String maxima, String tolerance) {
		SubQuestion sq = new SubQuestion();
		sq.setParent(q);
		// Named from the count before adding: the first gets T0, the second T1.
		sq.setName("T" + q.getSubQuestions().size());
		sq.setMode(SQMODE.CALCULATED);
		sq.setGrade(grade);
		Answer a = new Answer();
		a.setParent(sq);
		a.setAnswer(answer);
		a.setMaxima(maxima);
		a.setTolerance(tolerance);
		// Linked both ways, parent and list, so each side finds the other before anything is
		// persisted.
		sq.getAnswers().add(a);
		q.getSubQuestions().add(sq);
		return sq;
	}

	public static MoodleDatasetDefinition ds(Question q, String name, String... werte) {
		MoodleDatasetDefinition d = new MoodleDatasetDefinition();
		d.setQuestion(q);
		d.setName(name);
		// Values stay in the given order; none gives an empty dataset.
		for (String w : werte) d.getDatasetItems().add(w);
		q.getDatasetDefinitions().add(d);
		return d;
	}
}
