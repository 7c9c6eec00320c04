/*
 * Exercises the static lookup and update helpers of several entities against a throwaway database,
 * a JSF converter that maps select-item values by id, and the clone, copy and XML round trip of
 * grading entities. It also checks the equality and hashing rules of entities that compare by id
 * or by a key field. Finally it checks how Dokument derives its MD5 and file type from an upload
 * read in several chunks, and how Activity.clone handles its link. The database test creates its
 * own schema through Beans.em and drops it in finally, so runs share no rows.
 */
package daten.database;

import static org.junit.jupiter.api.Assertions.*;

import at.letto.data.dto.enums.ConfigTyp;

import at.letto.tools.ENCRYPT;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.faces.component.UISelectItem;
import javax.faces.component.UISelectItems;
import javax.faces.component.UISelectOne;
import javax.persistence.EntityManager;
import javax.xml.parsers.DocumentBuilderFactory;

import letto.xml.XMLconfig;
import letto.xml.XMLsaveable;

import org.junit.jupiter.api.Test;
import org.primefaces.model.file.UploadedFile;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import testsupport.Beans;
import testsupport.Db;

class DatabaseHelpersTest {

    /**
     * A null school is the global row, which load files under key -1.
     */
    static GlobalConfig cfg(String name, String text, Schule s) {
        GlobalConfig c = new GlobalConfig(name, text);
        c.setSchule(s);
        return c;
    }

    /**
     * Used both for rows to persist and as a probe whose id and description drive find.
     */
    static ActivityType type(String description, int id) {
        ActivityType t = new ActivityType();
        t.setDescription(description);
        t.setId(id);
        return t;
    }

    @Test
    void configTypesAndDocuments() throws Exception {
        EntityManager em = Beans.em("t9_daten");
        try {
            em.getTransaction().begin();
            Schule nord = new Schule(), sued = new Schule();
            em.persist(nord); em.persist(sued);
            for (Object o : List.of(cfg("a", "1", null), cfg("a", "2", nord), cfg("b", "x", sued)))
                em.persist(o);
            ActivityType test = type("Test", 0), link = type("Link", 0);
            em.persist(test); em.persist(link);
            for (String md5 : List.of("abc1", "abc2")) {
                Dokument d = new Dokument();
                d.setMd5(md5);
                em.persist(d);
            }
            em.getTransaction().commit();

            Map<Integer, ConcurrentHashMap<String, GlobalConfig>> conf = GlobalConfig.load(em);
            // Sorting through a TreeSet makes the comparison independent of map order: -1 for the
            // row without a school, then the two school ids.
            assertEquals(List.of(-1, nord.getId(), sued.getId()), List.copyOf(new java.util.TreeSet<>(conf.keySet())));
            assertEquals("1", conf.get(-1).get("a").getText());
            assertEquals("2", conf.get(nord.getId()).get("a").getText());
            // Name a matches the global row and the row of school nord, and find gives null rather
            // than picking one.
            assertNull(GlobalConfig.find("a", em), "several rows");
            assertNull(GlobalConfig.find("z", em));
            // The name is used as a LIKE pattern, so b% matches the single row b.
            assertEquals("x", GlobalConfig.find("b%", em).getText(), "LIKE");

            ConcurrentHashMap<String, GlobalConfig> neu = new ConcurrentHashMap<>(Map.of("a", new GlobalConfig("a", "neu"), "c", new GlobalConfig("c", "c")));
            em.getTransaction().begin();
            // Runs inside a transaction; each map entry overwrites the text of every row with that
            // name, and a name with no row yet gets a new one.
            GlobalConfig.updateData(neu, em);
            em.getTransaction().commit();
            // Both a rows now read neu, whatever their school, while b is untouched because it is
            // not in the map; ordering by name and text keeps the list stable.
            assertEquals(List.of("neu", "neu", "x"), Db.query("t9_daten", "select text from globalconfig where name in ('a','b') order by name, text")
                    .stream().map(r -> r[0]).collect(Collectors.toList()), "every row of the name, whatever the school");
            GlobalConfig c = GlobalConfig.find("c", em);
            assertEquals(List.of("c", ConfigTyp.TEXT), List.of(c.getText(), c.getTyp()));
            assertNull(c.getSchule());

            // With true, the probe's id is tried first, so the Test row is returned although the
            // description says Link.
            assertSame(test, ActivityType.find(type("Link", test.getId()), true, em), "by id first");
            assertSame(link, ActivityType.find(type("Link", -1), true, em), "then by description");
            // With false, only the description counts, so the same probe finds the Link row.
            assertSame(link, ActivityType.find(type("Link", test.getId()), false, em));
            // The pattern % matches both descriptions, and an ambiguous lookup gives null.
            assertNull(ActivityType.find(type("%", -1), false, em), "several");
            assertNull(ActivityType.find(type("Quiz", -1), true, em));

            assertEquals("abc2", Dokument.findMD5("abc2", em).getMd5());
            // Unlike the other finders, findMD5 returns the first of several matches instead of
            // null.
            assertTrue(Dokument.findMD5("abc%", em).getMd5().startsWith("abc"), "several: the first");
            assertNull(Dokument.findMD5("zzz", em));
        } finally {
            em.close();
            Db.drop("t9_daten");
        }
    }

    @Test
    void converterBothWays() {
        BeurtGruppenDef a = new BeurtGruppenDef(), b = new BeurtGruppenDef();
        a.setId(7); b.setId(8);
        UISelectOne select = new UISelectOne();
        UISelectItems items = new UISelectItems();
        items.setValue(List.of(a));
        UISelectItem item = new UISelectItem();
        item.setItemValue(b);
        UISelectItem plain = new UISelectItem();
        plain.setItemValue("text");
        // The children mix a plain item with a string value, a UISelectItems list and a single
        // UISelectItem, so both item kinds are searched and non-entity values are passed over.
        select.getChildren().addAll(List.of(plain, items, item));
        GenericConverter g = new GenericConverter();
        assertSame(a, g.getAsObject(null, select, "7"));
        assertSame(b, g.getAsObject(null, select, "8"));
        // No item has id 9.
        assertNull(g.getAsObject(null, select, "9"));
        assertEquals("8", g.getAsString(null, select, b));
        // The string value of the plain item converts to an empty string.
        assertEquals("", g.getAsString(null, select, "text"));
    }

    /**
     * toXML fills the vector with text pieces at indentation 0; they are joined and parsed with
     * the JDK DOM parser, and the root element is what the XML constructors read back.
     */
    static Node xml(XMLsaveable o) throws Exception {
        Vector<String> v = new Vector<>();
        o.toXML(v, 0, new XMLconfig());
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(String.join("", v)))).getDocumentElement();
    }

    @Test
    void beurteilungCloneCopyXml() throws Exception {
        BeurteilungsConfig cfg = new BeurteilungsConfig(), cfg2 = new BeurteilungsConfig();
        BeurtGruppenDef def = new BeurtGruppenDef();
        def.setId(3);
        // The XML special characters in the name show that the round trip escapes and restores
        // them.
        def.setGruppe("Mitarbeit <&>");
        BeurtGruppe g = new BeurtGruppe(cfg);
        g.setId(5); g.setGewichtung(2); g.setBeurtGruppenDef(def);
        def.getBeurtGruppen().add(g);

        // The clone is added to cfg2's list, gets id 0 and takes its text from the definition.
        BeurtGruppe k = g.clone(cfg2);
        assertEquals(List.of(k), cfg2.getBeurtGruppen());
        assertEquals(List.of(0, 2.0, "Mitarbeit <&>", cfg2), List.of(k.getId(), k.getGewichtung(), k.getText(), k.getBeurteilungsConfig()));
        BeurtGruppe dest = new BeurtGruppe(null);
        dest.setId(9);
        // copy carries weight and definition over but keeps the target's own id 9.
        BeurtGruppe.copy(g, dest);
        assertEquals(List.of(9, 2.0, def), List.of(dest.getId(), dest.getGewichtung(), dest.getBeurtGruppenDef()));

        // Read back alone, the group keeps id and weight but not its definition, so its text is
        // empty.
        BeurtGruppe back = new BeurtGruppe(xml(g), null);
        assertEquals(List.of(5, 2.0, ""), List.of(back.getId(), back.getGewichtung(), back.getText()), "without definition");
        BeurtGruppenDef dback = new BeurtGruppenDef(xml(def), null);
        // The definition's XML holds its groups, so group 5 comes back inside it and the two
        // definitions compare equal.
        assertEquals(List.of(3, "Mitarbeit <&>", 1, 5), List.of(dback.getId(), dback.getGruppe(), dback.getBeurtGruppen().size(), dback.getBeurtGruppen().get(0).getId()));
        assertEquals(def, dback);

        Beurteilungsart art = new Beurteilungsart(), art2 = new Beurteilungsart();
        // The text holds the CDATA end sequence, which the XML round trip below must survive.
        Bewertungen b = new Bewertungen("1", "Sehr gut ]]>", 87.5, 80, art);
        b.setId(4);
        Bewertungen bk = b.clone(art2);
        assertEquals(List.of(bk), art2.getBewertungen());
        assertEquals(List.of(0, "1", "Sehr gut ]]>", 87.5, 80.0, art2), List.of(bk.getId(), bk.getSymbol(), bk.getText(), bk.getProzent(), bk.getMinProzent(), bk.getBeurteilungsart()));
        Bewertungen bx = new Bewertungen(xml(b), null, art2);
        assertEquals(List.of(4, "1", "Sehr gut ]]>", 87.5, 80.0), List.of(bx.getId(), bx.getSymbol(), bx.getText(), bx.getProzent(), bx.getMinProzent()));
        // Only the clone joined art2; the XML constructor received art2 but did not add itself to
        // its list.
        assertEquals(1, art2.getBewertungen().size(), "the XML copy is not added to its parent");
    }

    @Test
    void equalEntitiesHashAlikeAndCompareWithoutParts() {
        Activity a = new Activity("A"), a2 = new Activity("B");
        a.setId(3); a2.setId(3);
        HashSet<Activity> acts = new HashSet<>(List.of(a));
        a.setName("umbenannt");
        // Activities compare and hash by id: after renaming, the stored element is still found,
        // and so is another Activity with id 3.
        assertTrue(acts.contains(a) && acts.contains(a2));

        BeurtGruppenDef d = new BeurtGruppenDef(), d2 = new BeurtGruppenDef(), neu = new BeurtGruppenDef();
        d.setId(1); d.setGruppe("A"); d2.setId(1); d2.setGruppe("B"); neu.setGruppe("A");
        // d equals d2 by id despite a different group name, and equals neu, which has no id, by
        // group name.
        assertEquals(List.of(d, d), List.of(d2, neu));
        assertEquals(List.of(d.hashCode(), d.hashCode()), List.of(d2.hashCode(), neu.hashCode()));
        // With neither id nor group name, neu is not equal to an empty definition.
        assertNotEquals(neu, new BeurtGruppenDef(), "no gruppe yet");

        BeurteilungsConfig cfg = new BeurteilungsConfig();
        BeurtGruppe g = new BeurtGruppe(cfg), g2 = new BeurtGruppe(cfg);
        g.setId(5); g2.setId(5); g2.setGewichtung(2); g2.setBeurtGruppenDef(d);
        // Same id and config make two groups equal even with different weight and definition.
        assertEquals(g, g2);
        assertEquals(g.hashCode(), g2.hashCode());
        BeurtGruppe mitDef = new BeurtGruppe(cfg), ohneDef = new BeurtGruppe(cfg);
        mitDef.setBeurtGruppenDef(d);
        assertNotEquals(ohneDef, new BeurtGruppe(), "no config");
        // Without id, a missing config or a missing definition is enough to make two groups
        // differ.
        assertNotEquals(mitDef, ohneDef, "no definition");

        Bewertungen b = new Bewertungen(), b2 = new Bewertungen();
        b.setId(4); b2.setId(4); b2.setSymbol("2");
        // Bewertungen with the same id hash alike and compare equal although their symbols differ.
        assertTrue(new HashSet<>(List.of(b)).contains(b2));

        assertEquals("kurz", new GlobalConfig("a", "kurz").getTextShort());
    }

    @Test
    void uploadReadsAllChunksAndCloneOwnsItsLink() {
        byte[] teil = "Inhalt ".getBytes(), rest = "in zwei Teilen".getBytes();
        // The proxy answers getSize and getFileName and returns a new two-part SequenceInputStream
        // for every other call; a single read(byte[]) of such a stream stops at the end of the
        // first part, so the content is only complete if it is read until the end.
        UploadedFile file = (UploadedFile) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { UploadedFile.class },
                (p, m, x) -> switch (m.getName()) {
                    case "getSize" -> (long) (teil.length + rest.length);
                    case "getFileName" -> "blatt.txt";
                    default -> new SequenceInputStream(new ByteArrayInputStream(teil), new ByteArrayInputStream(rest));
                });
        Dokument d = new Dokument();
        d.setInhalt(file);
        // The MD5 covers all bytes of both parts, and the type is the file name's extension.
        assertEquals(List.of(ENCRYPT.md5falsch("Inhalt in zwei Teilen".getBytes()), "txt"), List.of(d.getMd5(), d.getTyp()));

        Activity a = new Activity("Wiki");
        InetLink l = new InetLink();
        l.setLink("http://wiki.example");
        l.setActivity(a);
        a.setLinks(l);
        a.setQuestion(new Question());
        // The clone shares the Question but gets its own InetLink that points back to the clone,
        // while the original link still points to the original.
        Activity k = a.clone();
        assertSame(a, a.getLinks().getActivity());
        assertSame(a.getQuestion(), k.getQuestion());
        assertNotSame(l, k.getLinks());
        assertEquals(List.of("http://wiki.example", k), List.of(k.getLinks().getLink(), k.getLinks().getActivity()));
    }
}
