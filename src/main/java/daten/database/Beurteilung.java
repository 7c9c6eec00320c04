/*
 * Entity of one student's assessment, tied to one Activity, a LehrerKlasse and the assessed User.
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
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

// Individual assessment of a student attached to an Activity
@Entity
@Table(name="beurteilung")
@Getter @Setter
public class Beurteilung {

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	/**
	 * Owning side of the link to the Activity; the foreign key is column idActivity.
	 */
	@OneToOne
	@JoinColumn(name="idActivity")
	private Activity activity;

	@ManyToOne
	@JoinColumn(name="idLehrerKlasse")
	private LehrerKlasse lehrerKlasse;

	@ManyToOne
	@JoinColumn(name="idUser")
	private User user;

	/**
	 * Owned by the beurteilung field of KompetenzBeurteilung; removing this entity through the
	 * EntityManager also removes its competence ratings.
	 */
	@OneToMany(mappedBy="beurteilung", cascade=CascadeType.REMOVE)
	private List<KompetenzBeurteilung> kompetenzenLink = new ArrayList<>();
}
