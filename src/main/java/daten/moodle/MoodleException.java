package daten.moodle;

// Error with a readable text for the user (getInfo).
public class MoodleException extends Exception {
	private static final long serialVersionUID = 1L;

	public MoodleException(String info) {
		super(info);
	}

	/**
	 * The text passed to the constructor, meant to be shown to the user.
	 */
	public String getInfo() {
		return getMessage();
	}
}
