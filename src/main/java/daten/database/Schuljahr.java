package daten.database;

import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.Setter;

// School year from von to bis; immerGueltig marks the pseudo-year of question collections
@Entity
@Table(name="schuljahr")
@Getter @Setter
public class Schuljahr {

	@Id
	@GeneratedValue(strategy=GenerationType.AUTO)
	@Column(name="ID", unique=true, nullable=false)
	private int id;

	private String name;

	@Temporal(TemporalType.DATE)
	private Date von;

	@Temporal(TemporalType.DATE)
	private Date bis;

	private boolean immerGueltig;

	// the school year containing today, null if none
	public static Schuljahr current(EntityManager em) {
		// The pseudo-year is excluded and only the date part is compared. If years overlap, the
		// one starting latest wins.
		List<Schuljahr> l = em.createQuery("SELECT s FROM Schuljahr s where s.immerGueltig = false and s.von <= :d and s.bis >= :d order by s.von desc", Schuljahr.class)
				.setParameter("d", new Date(), TemporalType.DATE).getResultList();
		return l.isEmpty() ? null : l.get(0);
	}

	// von and bis are whole days (bis inclusive)
	public boolean fitsDate(Date d) {
		// 86400000 ms is 24 h, so any time on the bis day still fits. immerGueltig skips the
		// check, and only then may von and bis be null.
		return immerGueltig || (!d.before(von) && d.getTime() < bis.getTime() + 86400000L);
	}
}
