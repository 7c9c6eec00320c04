/*
 * Assessment schema entity with weightings per kind of work, owned by a User. It holds its ordered
 * Beurteilungsart entries and its BeurtGruppe entries, which are saved and removed with it, and
 * equals and hashCode rest on the database id.
 */
package daten.database;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

// Assessment schema
@Entity
@Table(name="beurteilungsconfig")
@Getter @Setter
public class BeurteilungsConfig {

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	private String name;
	private String beschreibung;
	private boolean calcNote;
	private boolean defaultSchema;
	private String gegenstaende;
	private Double gewichtungHue;
	private Double gewichtungRue;
	private Double gewichtungSmue;
	private Double gewichtungSchularbeit;
	private Double gewichtungTests;
	private String gewichtungsString;
	private String schulstufen;
	private String usedModes;
	private boolean anzeigeKatalog;
	private boolean schowNotenSchueler;
	private double minProzent;

	@ManyToOne
	@JoinColumn(name="idUser")
	private User user;

	/**
	 * The position in the list is stored in column beurteilungsarten_ORDER, so the order survives
	 * reloading.
	 */
	@OneToMany(mappedBy="beurteilungsConfig", cascade=CascadeType.ALL)
	@OrderColumn(name="beurteilungsarten_ORDER")
	private List<Beurteilungsart> beurteilungsarten = new ArrayList<>();

	@OneToMany(mappedBy="beurteilungsConfig", cascade=CascadeType.ALL)
	private List<BeurtGruppe> beurtGruppen = new ArrayList<>();

	// entry of global type m named bezeichnung; with any=true else the first entry of type m
	public Beurteilungsart getBeurteilungsart(BeurteilungsartGlobal m, String bezeichnung, boolean any) {
		// One pass: an entry whose bezeichnung equals the argument is returned at once, otherwise
		// the first entry of type m is remembered. E.g. with entries A(m,"x") and B(m,"y"), "y"
		// gives B, while "z" gives null, or A when any is true.
		Beurteilungsart first = null;
		for (Beurteilungsart b : beurteilungsarten) {
			// Entries without a global type or of another type are never returned.
			if (b.getBeurteilungsartGlobal() == null || !b.getBeurteilungsartGlobal().equals(m)) continue;
			if (bezeichnung != null && bezeichnung.equals(b.getBezeichnung())) return b;
			if (first == null) first = b;
		}
		return any ? first : null;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		// Unsaved objects (id 0) equal only themselves, so two new schemas never count as the same
		// one in sets.
		if (obj == null || getClass() != obj.getClass() || id == 0) return false;
		return id == ((BeurteilungsConfig) obj).id;
	}

	@Override
	public int hashCode() {
		// Matches equals, which compares ids.
		return id;
	}
}
