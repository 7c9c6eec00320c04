/*
 * Entity for table project that holds only a generated id and the inverse side of the one-to-one
 * link from Activity.
 */
package daten.database;

import javax.persistence.*;

import lombok.Getter;
import lombok.Setter;

// Project of an Activity.
@Entity
@Table(name="project")
@Getter @Setter
public class Project {

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	@OneToOne(mappedBy="project")
	private Activity activity;
}
