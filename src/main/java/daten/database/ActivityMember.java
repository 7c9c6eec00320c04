package daten.database;

// Object belonging to an Activity
public interface ActivityMember {

	/**
	 * May be null when the object is not attached to an activity.
	 */
	Activity getActivity();

	void setActivity(Activity activity);

	LehrerKlasse getLehrerKlasse();

	Klasse getKlasse();
}
