/*
 * Entity for table schule with a generated id, a name and its Abteilung list; the named query
 * loads every school row.
 */
package daten.database;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name="schule")
@NamedQueries({
	@NamedQuery(name="Schule.findAll", query="SELECT s FROM Schule s")
})
@Getter @Setter
public class Schule {

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	private String name;

	// Inverse side: Abteilung.schule holds the stored link, so adding here alone saves nothing,
	// and no cascade is set.
	@OneToMany(mappedBy="schule")
	private List<Abteilung> abteilungs = new ArrayList<>();
}
