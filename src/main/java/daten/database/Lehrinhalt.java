/*
 * Maps a learning content text of one curriculum and subject with its year and semester, listed by
 * descriptors and linked to competences.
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
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

// Learning content of a curriculum
@Entity
@Table(name="lehrinhalt")
@Getter @Setter
public class Lehrinhalt implements DorrezaComp {

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	@Lob
	private String lehrinhalt;

	private int jahrgang;
	private int semester;

	@ManyToOne
	@JoinColumn(name="idDorreza")
	private Dorreza dorreza;

	@ManyToOne
	@JoinColumn(name="idGegenstand")
	private Gegenstand gegenstand;

	/**
	 * Inverse of Deskriptor.lehrinhalte; change the descriptor's list to change the join table.
	 */
	@ManyToMany(mappedBy="lehrinhalte")
	private List<Deskriptor> deskriptoren = new ArrayList<>();

	/**
	 * Owning side toward Kompetenz.lehrinhalte; persisting or merging a Lehrinhalt cascades to the
	 * competences in this list.
	 */
	@ManyToMany(cascade={ CascadeType.PERSIST, CascadeType.MERGE })
	private List<Kompetenz> kompetenzen = new ArrayList<>();
}
