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

// Student in a class; kurskennung holds the course key until a teacher confirms the registration ("")
@Entity
@Table(name="schuelerKlasse")
@Getter @Setter
public class SchuelerKlasse {

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	@ManyToOne
	@JoinColumn(name="idUser")
	private User user;

	@ManyToOne
	@JoinColumn(name="idKlasse")
	private Klasse klasse;

	/**
	 * "" means confirmed. A non-empty value is the course key still waiting for a teacher.
	 */
	private String kurskennung = "";
}
