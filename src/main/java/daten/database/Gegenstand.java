/*
 * Maps a school subject with its name and short code; the code is what LehrerKlasse appends to its
 * names and paths.
 */
package daten.database;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

// School subject
@Entity
@Table(name="gegenstand")
@Getter @Setter
public class Gegenstand {

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	private String name;
	private String kuerzel;

	/**
	 * Read-only inverse of Lehrinhalt.gegenstand; link a content by setting the subject on the
	 * Lehrinhalt.
	 */
	@OneToMany(mappedBy="gegenstand")
	private List<Lehrinhalt> lehrinhalte = new ArrayList<>();
}
