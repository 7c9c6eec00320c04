/*
 * Persistent record of one student's attempt at a test: its answers as TestDetail rows, timing,
 * focus-loss data and the totals. calcPoints derives the totals from the details. markTestVersuch,
 * called on any attempt, re-chooses across all attempts of the same test which one per user feeds
 * the catalogue.
 */
package daten.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BinaryOperator;

import javax.persistence.*;

import lombok.Getter;
import lombok.Setter;

// One attempt of a student at a test.
@Entity
@Table(name="testVersuch")
@Getter @Setter
public class TestVersuch {

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	@ManyToOne
	@JoinColumn(name="idTest")
	private Test test;

	@ManyToOne
	@JoinColumn(name="idUser")
	private User user;

	@ManyToOne
	private TestGruppe gruppe;

	@ManyToOne
	private TestVersuch parentAnonym;

	@OneToMany(mappedBy="testVersuch", cascade=CascadeType.ALL)
	private List<TestDetail> testDetails = new ArrayList<>();

	private boolean finished, focusLost, focusLostCleared, usedForKatalog;
	private double punkteIst, punkteSoll;
	@Temporal(TemporalType.TIMESTAMP)
	private Date startdatum, stopdatum, openTestTime;
	@Lob
	private String focusLostProtokoll;
	@Lob
	private String reihenfolge;
	private int indexStartQuestion;

	// punkteSoll = points of the questions of the attempt, punkteIst = points of their latest answers
	public void calcPoints() {
		// Both totals are reset before summing so that repeated calls do not accumulate; an empty
		// testDetails yields 0 for both.
		punkteSoll = 0;
		punkteIst = 0;
		for (TestDetail d : testDetails) {
			punkteSoll += d.getFrage().getPoints();
			TestAntwort a = d.getLastAnswer();
			// A detail with no answer adds its possible points to punkteSoll but nothing to
			// punkteIst.
			if (a != null) punkteIst += a.getPoints();
		}
	}

	// Per user of this test exactly one attempt gets usedForKatalog: the best (punkteIst) if best, else the latest.
	public void markTestVersuch(EntityManager em, boolean best) {
		// In latest mode, a missing start date sorts as oldest, and equal dates fall back to the
		// higher id, so exactly one attempt wins.
		Comparator<TestVersuch> c = best ? Comparator.comparingDouble(TestVersuch::getPunkteIst)
				: Comparator.comparing(TestVersuch::getStartdatum, Comparator.nullsFirst(Comparator.naturalOrder()))
						.thenComparingInt(TestVersuch::getId);
		Map<User, TestVersuch> sel = new HashMap<>();
		for (TestVersuch v : em.createQuery("select v from TestVersuch v where v.test = :t", TestVersuch.class)
				.setParameter("t", test).getResultList()) {
			v.usedForKatalog = false;
			// merge passes the kept attempt first, and maxBy returns it on a tie, so in best mode
			// equal scores keep the attempt the query returned first.
			sel.merge(v.user, v, BinaryOperator.maxBy(c));
		}
		// Every attempt was cleared above, so exactly one per user ends up true.
		sel.values().forEach(v -> v.usedForKatalog = true);
	}
}
