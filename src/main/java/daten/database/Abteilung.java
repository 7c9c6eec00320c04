/*
 * Department entity of a school, mapped to table abteilung; it belongs to one Schule, lists its
 * Klasse entities, and serves as a Selectable with its name as label.
 */
package daten.database;

import at.letto.tools.dto.Selectable;

import java.util.ArrayList;
import java.util.List;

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

// Abteilung (department) of a school
@Entity
@Table(name="abteilung")
@Getter @Setter
public class Abteilung implements Selectable {

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	private String name;

	@ManyToOne
	@JoinColumn(name="idSchule")
	private Schule schule;

	/**
	 * Inverse side: the link is stored by the abteilung field of Klasse, so adding to this list
	 * alone writes nothing.
	 */
	@OneToMany(mappedBy="abteilung")
	private List<Klasse> klasses = new ArrayList<>();

	/**
	 * Departments of the school with that id, ordered by name; an empty list when there are none.
	 */
	public static List<Abteilung> findAbteilungenBySchule(int idSchule, EntityManager em) {
		return em.createQuery("SELECT a FROM Abteilung a where a.schule.id = :id order by a.name", Abteilung.class)
				.setParameter("id", idSchule).getResultList();
	}

	// label in selection lists
	public String getText() {
		return name;
	}
}
