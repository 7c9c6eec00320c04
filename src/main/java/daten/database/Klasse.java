/*
 * Maps a school class of one school year with its department, school type and the student and
 * teacher assignments that point to it. Removing a Klasse cascades the remove to those
 * SchuelerKlasse and LehrerKlasse rows.
 */
package daten.database;

import at.letto.tools.dto.Selectable;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

// School class of one school year
@Entity
@Table(name="klasse")
@Getter @Setter
public class Klasse implements Selectable {

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	private String name;

	@ManyToOne
	@JoinColumn(name="idSchuljahr")
	private Schuljahr schuljahr;

	@ManyToOne
	@JoinColumn(name="idAbteilung")
	private Abteilung abteilung;

	@ManyToOne
	@JoinColumn(name="idSchultyp")
	private SchulTyp schultyp;

	/**
	 * Deleting the class deletes these student assignments with it; the key is held by
	 * SchuelerKlasse.klasse.
	 */
	@OneToMany(mappedBy="klasse", cascade=CascadeType.REMOVE)
	private List<SchuelerKlasse> schuelerKlasses = new ArrayList<>();

	@OneToMany(mappedBy="klasse", cascade=CascadeType.REMOVE)
	private List<LehrerKlasse> lehrerKlasses = new ArrayList<>();

	/**
	 * Returns null when no row has the id; the cast turns a long above the int range into a
	 * different int.
	 */
	public static Klasse find(long id, EntityManager em) {
		return em.find(Klasse.class, (int) id);
	}

	// label in selection lists
	public String getText() {
		return name;
	}
}
