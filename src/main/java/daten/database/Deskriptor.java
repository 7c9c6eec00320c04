/*
 * Maps a curriculum descriptor with its text, short label, competence area, year and semester,
 * linked to one curriculum and one subject. Descriptors own both join tables, deskriptor_kompetenz
 * and deskriptor_lehrinhalt, which Kompetenz and Lehrinhalt only read through their mappedBy
 * lists.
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
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

// Descriptor of a curriculum: groups learning contents and competences
@Entity
@Table(name="deskriptor")
@Getter @Setter
public class Deskriptor implements DorrezaComp {

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	@Lob
	private String deskriptor;
	private String kurzbezeichnung;
	private String kompetenzbereich;
	private int jahrgang;
	private int semester;

	@ManyToOne
	@JoinColumn(name="idDorreza")
	private Dorreza dorreza;

	@ManyToOne
	@JoinColumn(name="idGegenstand")
	private Gegenstand gegenstand;

	/**
	 * Owning side: changes to this list, not to Kompetenz.deskriptoren, are what get written to
	 * deskriptor_kompetenz.
	 */
	@ManyToMany
	@JoinTable(name="deskriptor_kompetenz", joinColumns=@JoinColumn(name="deskriptoren_ID"), inverseJoinColumns=@JoinColumn(name="kompetenzen_ID"))
	private List<Kompetenz> kompetenzen = new ArrayList<>();

	/**
	 * Owning side of deskriptor_lehrinhalt; Lehrinhalt.deskriptoren only mirrors it.
	 */
	@ManyToMany
	@JoinTable(name="deskriptor_lehrinhalt", joinColumns=@JoinColumn(name="deskriptoren_ID"), inverseJoinColumns=@JoinColumn(name="lehrinhalte_ID"))
	private List<Lehrinhalt> lehrinhalte = new ArrayList<>();
}
