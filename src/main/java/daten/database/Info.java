/*
 * Maps a plain name/value row with a generated id; nothing here makes names unique or looks them
 * up.
 */
package daten.database;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

// Key/value row (health check)
@Entity
@Table(name="info")
@Getter @Setter
public class Info {

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	private String name;
	private String wert;
}
