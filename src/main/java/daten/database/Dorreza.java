/*
 * Maps a curriculum that ties a department to a school type and lists its learning contents; the
 * named query findAll loads every row.
 */
package daten.database;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

// Curriculum (Lehrplan) of a department and school type
@Entity
@Table(name="dorreza")
@NamedQueries({
	@NamedQuery(name="Dorreza.findAll", query="SELECT d FROM Dorreza d")
})
@Getter @Setter
public class Dorreza {

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	@ManyToOne
	@JoinColumn(name="idAbteilung")
	private Abteilung abteilung;

	@ManyToOne
	@JoinColumn(name="idSchultyp")
	private SchulTyp schultyp;

	// Inverse side of Lehrinhalt.dorreza: the key lives in lehrinhalt.idDorreza, so adding to this
	// list without setting that field stores nothing.
	@OneToMany(mappedBy="dorreza")
	private List<Lehrinhalt> lehrinhalte = new ArrayList<>();
}
