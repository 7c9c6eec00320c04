/*
 * Maps the grant of one user to the catalogue of one LehrerKlasse; LehrerKlasse.checkRechte scans
 * these rows to answer fremdLehrer.
 */
package daten.database;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

// Guest teacher with access to the catalogue of a LehrerKlasse
@Entity
@Table(name="katalogFremdlehrer")
@Getter @Setter @NoArgsConstructor
public class KatalogFremdlehrer {

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	@ManyToOne
	@JoinColumn(name="idUser")
	private User user;

	@ManyToOne
	@JoinColumn(name="idLehrerKlasse")
	private LehrerKlasse lehrerKlasse;

	/**
	 * Does not add itself to lehrerKlasse.fremdLehrer; checkRechte and the cascade there only see
	 * it once it is added to that list.
	 */
	public KatalogFremdlehrer(User user, LehrerKlasse lehrerKlasse) {
		this.user = user;
		this.lehrerKlasse = lehrerKlasse;
	}
}
