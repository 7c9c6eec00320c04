package daten.database;

import javax.persistence.*;

import lombok.Getter;
import lombok.Setter;

// Question placed in a test group with its points.
@Entity
@Table(name="testFrage")
@Getter @Setter
public class TestFrage {

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	@ManyToOne(cascade={ CascadeType.PERSIST, CascadeType.MERGE })
	@JoinColumn(name="idQuestion")
	private Question question;

	@ManyToOne
	@JoinColumn(name="idTestGruppe")
	private TestGruppe testGruppe;

	private double points;

	@ManyToOne(cascade={ CascadeType.PERSIST, CascadeType.MERGE })
	@JoinColumn(name="GRUPPEVONFRAGEN_ID")
	private FragenGruppe gruppeVonFragen;

	public TestFrage() {
	}

	public TestFrage(Question question, TestGruppe testGruppe) {
		this.question = question;
		this.testGruppe = testGruppe;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		return id != 0 && id == ((TestFrage) obj).id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
