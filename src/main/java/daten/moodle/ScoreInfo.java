package daten.moodle;

import daten.database.SubQuestion;

import java.util.HashMap;
import java.util.Map;

// Result of grading an answer: points reached, per subquestion in subInfo.
public class ScoreInfo {
	/**
	 * Holds one nested result per graded subquestion; it starts empty.
	 */
	public Map<SubQuestion, ScoreInfo> subInfo = new HashMap<>();
	public SubQuestion sq;
	public double punkte;
}
