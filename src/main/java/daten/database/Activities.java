package daten.database;

import java.util.List;

// Container of activities (folder or LehrerKlasse)
public interface Activities extends TestTreeObject {

	/**
	 * Implementations return their own list; changes to it are changes to the container.
	 */
	List<Activity> getActivities();

	void setActivities(List<Activity> activities);

	LehrerKlasse getLehrerKlasse();
}
