/*
 * Entity for a LehrerKlasse's assessment group, stored in table beurtGruppeLK with only an id and
 * its BeurtGruppenDef.
 */
package daten.database;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

// BeurtGruppe of a group definition for one LehrerKlasse
@Entity
@Table(name="beurtGruppeLK")
@Getter @Setter
public class BeurtGruppeLK {

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	@ManyToOne
	private BeurtGruppenDef beurtGruppenDef;
}
