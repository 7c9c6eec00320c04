package daten.database;

import javax.persistence.*;

import lombok.Getter;
import lombok.Setter;

// Group of test questions of which anzahl are chosen per attempt; nr numbers the groups of a TestGruppe.
@Entity
@Table(name="fragengruppe")
@Getter @Setter
public class FragenGruppe {

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	private int anzahl;

	private int nr;

	public FragenGruppe() {
	}

	/**
	 * Leaves id at 0, so the copy is stored as a new row. Until then it equals no other instance.
	 */
	FragenGruppe copy() {
		FragenGruppe g = new FragenGruppe();
		g.anzahl = anzahl;
		g.nr = nr;
		return g;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		return id != 0 && id == ((FragenGruppe) obj).id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
