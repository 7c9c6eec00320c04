package daten.database;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

// Class-wide assessment activity of a LehrerKlasse
@Entity
@Table(name="klassenBeurteilung")
@Getter @Setter
public class KlassenBeurteilung {

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	@OneToOne
	@JoinColumn(name="idActivity")
	private Activity activity;

	@ManyToOne
	@JoinColumn(name="idLehrerKlasse")
	private LehrerKlasse lehrerKlasse;

	@ManyToOne
	@JoinColumn(name="idKompetenz")
	private Kompetenz selKompetenz;

	@ManyToOne
	@JoinColumn(name="idBeurteilungsartGlobal")
	private BeurteilungsartGlobal beurteilungsartGlobal;
}
