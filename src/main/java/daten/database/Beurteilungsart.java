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
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

// Assessment type within a schema
@Entity
@Table(name="beurteilungsart")
@Getter @Setter
public class Beurteilungsart {

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	private String bezeichnung;
	private double gewichtung;
	private boolean prozAnzeige;
	private boolean prozVisible;
	private String subBeurteilungen;
	private boolean zwischenNoten;

	@ManyToOne
	@JoinColumn(name="idConfig")
	private BeurteilungsConfig beurteilungsConfig;

	@ManyToOne
	@JoinColumn(name="idBeurteilungsart")
	private BeurteilungsartGlobal beurteilungsartGlobal;

	@ManyToOne
	private BeurtGruppe beurtGruppe;

	@OneToMany(mappedBy="beurteilungsart", cascade=CascadeType.ALL)
	private List<Bewertungen> bewertungen = new ArrayList<>();
}
