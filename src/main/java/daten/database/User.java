/*
 * Persisted account of a school, marked as a student or not by isStudent, with its class
 * memberships as SchuelerKlasse rows that are deleted along with it. Once saved, users compare by
 * database id, and toString yields the login name.
 */
package daten.database;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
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

@Entity
@Table(name="user")
@NamedQueries({
	@NamedQuery(name="User.findAnz", query="SELECT count(u) FROM User u")
})
@Getter @Setter
public class User {

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	private String name;		// Login-Name
	private String nachname;
	private String vorname;
	private String sokratesID;
	// Register stores the result of ENCRYPT.md5 here, not the typed text.
	private String password;
	private String email;
	private boolean isStudent;
	private boolean useCurrentYear;

	@ManyToOne
	@JoinColumn(name="idSchule")
	private Schule schule;

	// The cascade covers REMOVE only: deleting a user deletes these rows, but new rows must be
	// persisted separately, as Register does.
	@OneToMany(mappedBy="user", cascade=CascadeType.REMOVE)
	private List<SchuelerKlasse> schuelerKlasses = new ArrayList<>();

	public static User findUser(int id, EntityManager em) {
		return em.find(User.class, id);
	}

	public boolean getIsStudent() {
		return isStudent;
	}

	public void setIsStudent(boolean isStudent) {
		this.isStudent = isStudent;
	}

	// saved users compare by id, unsaved ones by identity
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass() || id == 0) return false;
		return id == ((User) obj).id;
	}

	@Override
	public int hashCode() {
		// All unsaved users share hash 0, which stays consistent with equals because they compare
		// only by identity.
		return id;
	}

	@Override
	public String toString() {
		return name;
	}
}
