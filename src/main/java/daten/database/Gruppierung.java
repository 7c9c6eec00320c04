/*
 * Maps a grouping row whose only content is the list of tests that point to it.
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

// Group of tests
@Entity
@Table(name="gruppierung")
@Getter @Setter
public class Gruppierung {

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	/**
	 * Inverse side: membership is stored by each Test's gruppierung field, not by this list.
	 */
	@OneToMany(mappedBy="gruppierung")
	private List<Test> tests = new ArrayList<>();
}
