package daten.moodle;

// A category cannot be added to the category tree.
public class MoodleCategoryException extends MoodleException {
	/**
	 * A fixed serialVersionUID keeps serialized instances compatible across builds.
	 */
	private static final long serialVersionUID = 1L;

	public MoodleCategoryException(String info) {
		super(info);
	}
}
