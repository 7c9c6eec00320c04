/*
 * Maps one competence of one SubQuestion with its level; it owns the link that
 * Kompetenz.subQuestionsLink reads through kompetenzID.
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
import lombok.Setter;

// Competence of a subquestion with level 0..4 (Wiedergeben .. Entwickeln)
@Entity
@Table(name="kompetenz_subquestion")
@Getter @Setter
public class KompetenzSubquestion {

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	/**
	 * The class comment gives 0..4, but the field itself accepts any int.
	 */
	private int level;

	@ManyToOne
	@JoinColumn(name="kompetenzID")
	private Kompetenz kompetenz;

	@ManyToOne
	@JoinColumn(name="subQuestionsID")
	private SubQuestion subQuestion;
}
