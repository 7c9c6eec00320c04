/*
 * Builds one subject's descriptors and contents in a throwaway database and checks how
 * SelectedLehrinhalte groups them by level, sorts descriptors and keeps a default descriptor per
 * level. The fields em, lp and m are set at the start of the test and read by the helpers p, d and
 * li, so those helpers work only after that. The second test checks the level lists and equality
 * of ImportGegenstand and GegenstandKlasse.
 */
package dorreza;

import static org.junit.jupiter.api.Assertions.*;

import daten.database.Deskriptor;
import daten.database.Dorreza;
import daten.database.Gegenstand;
import daten.database.Lehrinhalt;

import java.util.List;
import java.util.HashSet;
import java.util.Vector;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;

import testsupport.Beans;
import testsupport.Db;

class SelectedLehrinhalteTest {

    EntityManager em;
    Dorreza lp;
    Gegenstand m;

    <T> T p(T e) { em.persist(e); return e; }

    /**
     * Persists a descriptor of lp for a subject, level and semester; it must run inside the open
     * transaction.
     */
    Deskriptor d(Gegenstand g, int jahrgang, int semester) {
        Deskriptor d = new Deskriptor();
        d.setDorreza(lp); d.setGegenstand(g); d.setJahrgang(jahrgang); d.setSemester(semester);
        return p(d);
    }

    /**
     * A non-null descriptor is linked on both sides by hand, since both lists are read later.
     */
    Lehrinhalt li(int jahrgang, Deskriptor d) {
        Lehrinhalt l = new Lehrinhalt();
        l.setDorreza(lp); l.setGegenstand(m); l.setJahrgang(jahrgang);
        if (d != null) { d.getLehrinhalte().add(l); l.getDeskriptoren().add(d); }
        return p(l);
    }

    @Test
    void groupsByLevel() throws Exception {
        em = Beans.em("t9_dorreza");
        try {
            em.getTransaction().begin();
            lp = p(new Dorreza());
            m = p(new Gegenstand());
            Gegenstand other = p(new Gegenstand());
            // d1 and d2 share level 1 with semesters 2 and 1, so sorting by semester puts d2
            // first.
            Deskriptor d1 = d(m, 1, 2), d2 = d(m, 1, 1), d3 = d(m, 2, 1);
            // A descriptor of another subject, which the selection for m must skip.
            d(other, 1, 1);
            Lehrinhalt l1 = li(1, d1), l2 = li(1, null), l3 = li(2, null), l4 = li(2, d3);
            em.getTransaction().commit();
            DorrezaBean bean = new DorrezaBean();
            bean.setDorreza(lp);

            SelectedLehrinhalte s = new SelectedLehrinhalte(bean, m, em);
            assertEquals(List.of(1, 2), s.getJahrgaenge());
            // The selection builds this default descriptor and gives it the level's contents that
            // have no descriptor.
            Deskriptor def = s.getDefaultDeskriptor(1);
            assertEquals(List.of(def, d2, d1), s.getDeskriptoren(1), "default first, then by semester");
            assertEquals(List.of(l2), def.getLehrinhalte(), "contents without descriptor");
            assertEquals(List.of(l2, l1), s.getLehrinhalte(1));
            assertEquals(List.of(l3, l4), s.getLehrinhalte(2));
            // The first argument counts positions in the level list, not level numbers, so 1 means
            // level 2, where l4 is second.
            assertEquals(l4, s.getLehrinhalt(1, 1), "index 1 of the levels is level 2");
            // Position 2 lies past the two levels, so the result is null.
            assertNull(s.getLehrinhalt(2, 0));
            assertNull(s.getDeskriptoren(3));
            s.removeLehrinhaltFromDefault(l2);
            s.removeDeskriptor(d2);
            assertEquals(List.of(def, d1), s.getDeskriptoren(1));
            assertEquals(List.of(l2, l1), s.getLehrinhalte(1), "content list is kept until the next put");
            // put rebuilds the content list of l1's level, from which l2 has been removed.
            s.put(l1);
            assertEquals(List.of(l1), s.getLehrinhalte(1));

            // Passing a level limits the selection to that one level.
            SelectedLehrinhalte two = new SelectedLehrinhalte(bean, m, 2, em);
            assertEquals(List.of(2), two.getJahrgaenge());
            assertEquals(List.of(l3, l4), two.getLehrinhalte(2));
            SelectedLehrinhalte none = new SelectedLehrinhalte(bean, m, 5, em);
            // Level 5 has no rows, yet still gets its default descriptor.
            assertEquals(5, none.getDeskriptoren(5).get(0).getJahrgang(), "a chosen level exists even when empty");
        } finally {
            em.close();
            Db.drop("t9_dorreza");
        }
    }

    @Test
    void subjectsAndLevels() {
        ImportGegenstand g = new ImportGegenstand("M", 1);
        g.addSchulstufe(2);
        g.addSchulstufe(1);
        assertEquals(List.of(1, 2), g.getSchulstufen());
        ImportGegenstand h = new ImportGegenstand("M", 2);
        h.addSchulstufe(1);
        // addSchulstufe skips a level already present, so g stays at 1, 2 while h holds 2, 1, and
        // equality compares the lists in order.
        assertNotEquals(g, h, "order of the levels counts");
        h.setSchulstufen(new Vector<>(List.of(1, 2)));
        assertEquals(g, h);
        // Equal name and level make two GegenstandKlasse equal and hash alike, leaving two
        // distinct entries.
        assertEquals(2, new HashSet<>(List.of(new GegenstandKlasse("M", 1), new GegenstandKlasse("M", 1), new GegenstandKlasse("M", 2))).size());
    }
}
