/*
 * Loads the descriptors and learning contents of one subject for the object returned by
 * parent.getDorreza(), for all school levels or for one given level, and groups them per level.
 * Each level gets a LehrzieleProSchulstufe holding its descriptors plus a default descriptor that
 * collects contents without a descriptor. put routes every loaded object into that structure.
 * getLehrinhalte flattens a level's descriptors into one list, cached in jahrgMap and dropped by
 * every put. getLehrinhalt and setLehrinhalt address a level by its index in the sorted level
 * list, not by its number.
 */
package dorreza;

import daten.database.Deskriptor;
import daten.database.Gegenstand;
import daten.database.Lehrinhalt;
import daten.database.DorrezaComp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

public class SelectedLehrinhalte {

    /**
     * Cache from level to its flattened contents. Every put sets it to null, and buildJahrgMap
     * rebuilds it on demand.
     */
    private Map<Integer, List<Lehrinhalt>>  jahrgMap = new HashMap<>();

    /**
     * Speichert für eine Schulstufe die Deskriptoren samt einem Default-Deskriptor
     * für nicht zugeordnete Lehrinhalte
     */
    public class LehrzieleProSchulstufe {

        private List<Deskriptor> deskriptoren = new ArrayList<>();

        /**
         * Package-visible so that put in the outer class can replace it when a descriptor with id
         * 0 is loaded.
         */
        Deskriptor defaultDeskriptor = new Deskriptor();

        public LehrzieleProSchulstufe( int schulstufe){
            defaultDeskriptor.setDeskriptor("Nicht zugeordneter Desktriptor");
            defaultDeskriptor.setKurzbezeichnung("Keine Zuordnung");
            defaultDeskriptor.setKompetenzbereich("Nicht zugeordneter Kompetenzbereich");
            defaultDeskriptor.setJahrgang(schulstufe);
        }

        /**
         * The duplicate check relies on Deskriptor.equals.
         */
        public void add( Deskriptor d){
            if (! deskriptoren.contains(d))
                deskriptoren.add(d);
        }

        public void removeDeskriptor( Deskriptor d){
            deskriptoren.remove(d);
        }

        /**
         * Builds a new list on each call, so adding to or removing from the result leaves the
         * stored descriptor list unchanged.
         */
        public List<Deskriptor> getDeskriptoren() {
            // Default-Deskriptor für nicht zugeordnete Lehrinhalte vor die realen Descriptoren setzen
            List<Deskriptor> erg = new ArrayList<>();
            erg.add(defaultDeskriptor);
            erg.addAll(deskriptoren);

            return erg;
        }
    }

    private Map<Integer, LehrzieleProSchulstufe> descriptorMap = new HashMap<>();

    /**
     * Sorted level keys, built on the first getJahrgaenge call and then reused.
     */
    private List<Integer> jahrgList = null;

    private Gegenstand selGegenstand = null;


    public SelectedLehrinhalte( DorrezaBean parent, Gegenstand gegenstand, EntityManager em){
        init(parent, gegenstand, em, -1);
    }

    public SelectedLehrinhalte( DorrezaBean parent, Gegenstand gegenstand, int jahrgang, EntityManager em){
        init(parent, gegenstand, em, jahrgang);
    }

    private void init( DorrezaBean parent, Gegenstand gegenstand, EntityManager em, int jahrgang){
        // Evicts every entity from the factory's shared cache, so both queries below read current
        // rows instead of cached instances.
        em.getEntityManagerFactory().getCache().evictAll();
        setSelGegenstand(gegenstand);

        String sql = "select d from Deskriptor d join d.dorreza lp join d.gegenstand g  where g = :g and lp = :lp ";
        if(jahrgang >= 0)
            sql += " and d.jahrgang = :jahrg ";
        sql += "order by d.semester ";

        // Creating the entry up front makes a selected level appear in getJahrgaenge even when
        // neither query returns a row for it.
        if(jahrgang >= 0)
            initDeskriptorForJahrgang( jahrgang);

        TypedQuery<Deskriptor> queryD = em.createQuery(sql, Deskriptor.class).setParameter("g", gegenstand).setParameter("lp", parent.getDorreza());
        if(jahrgang >= 0)
            queryD.setParameter("jahrg", jahrgang);


        List<Deskriptor> deskriptoren = queryD.getResultList();
        // Descriptors are put before contents, so a content whose first descriptor is already
        // listed replaces that entry instead of appending a second copy.
        deskriptoren.forEach(d -> put(d));

        // Nur einmal Lehrinhalte joinen
        sql = "select li from Lehrinhalt li join li.dorreza lp join li.gegenstand g  where g = :g and lp = :lp ";
        if(jahrgang >= 0)
            sql += " and li.jahrgang = :jahrg ";
        sql += "order by li.semester ";

        TypedQuery<Lehrinhalt> query = em.createQuery(sql, Lehrinhalt.class).
                setParameter("g", gegenstand).setParameter("lp", parent.getDorreza());
        if(jahrgang >= 0)
            query.setParameter("jahrg", jahrgang);

        List<Lehrinhalt> lehrinhalte = query.getResultList();
        lehrinhalte.forEach(li -> put(li));
    }


    /**
     * Liste des gewählten Jahrgangs kann nachträglich mit noch nicht vorhandenen Deskriptoren gefüllt werden.
     * Hier wird der Jahrgang dazu initialisiert.
     * @param jahrgang
     */
    public void initDeskriptorForJahrgang( int jahrgang){
        if(!descriptorMap.containsKey(jahrgang)) {
            LehrzieleProSchulstufe descr = new LehrzieleProSchulstufe(jahrgang);
            descriptorMap.put(jahrgang, descr);
        }

    }


    /**
     * Fügt ein Objekt zur Map hinzu.
     * @param o
     */
    public void put( DorrezaComp o){
        // Any change drops the flattened cache, and the next getLehrinhalte call rebuilds it.
        jahrgMap = null; // Lazy init

        int j = o.getJahrgang();
        initDeskriptorForJahrgang(j);

        LehrzieleProSchulstufe lz = descriptorMap.get(j);
        if(o instanceof Deskriptor){
            Deskriptor d = (Deskriptor)o;
            // A descriptor with a positive id that is already listed replaces the stored instance
            // at its position. Id 0 replaces the default descriptor. Any other descriptor, such as
            // one with a positive id that is not yet listed, is appended.
            if(d.getId() > 0 && lz.deskriptoren.contains(d)) {
                int pos = lz.deskriptoren.indexOf(d);
                lz.deskriptoren.set(pos, d);
            }else if(d.getId() == 0){
                lz.defaultDeskriptor = d;
            }else
                lz.deskriptoren.add(d);
        }else if(o instanceof Lehrinhalt){
            Lehrinhalt li = (Lehrinhalt)o;
            // A content is stored only through its first descriptor, under that descriptor's own
            // level. If it has descriptors A and B, A is put. The content is then seen only
            // through A's own content list.
            if(li.getDeskriptoren().size() > 0){
                put( li.getDeskriptoren().get(0));
            }else{
                // Kein Deskriptor vorhanden -> Default-Deskriptor mit "normalen" Lehrinhalten anreichern
                List<Lehrinhalt> liList = lz.defaultDeskriptor.getLehrinhalte();
                // indexOf uses Lehrinhalt.equals, so an equal content replaces the stored one
                // instead of being listed twice.
                int pos = liList.indexOf(li);
                if(pos >= 0)
                    liList.set(pos, li);
                else
                    liList.add(li);
            }
        }
    }

    public void removeDeskriptor( Deskriptor d){
        // Requires an entry for the descriptor's level to exist already.
        descriptorMap.get(d.getJahrgang()).removeDeskriptor(d);
    }

    public void removeLehrinhaltFromDefault( Lehrinhalt li){
        int j = li.getJahrgang();
        // Creates the level entry if it is missing, so the lookup below never returns null.
        initDeskriptorForJahrgang(j);

        LehrzieleProSchulstufe lz = descriptorMap.get(j);
        lz.defaultDeskriptor.getLehrinhalte().remove(li);
    }

    /**
     * Liefert eine Liste mit allen vorhandenen Jahrgängen in aufsteigender Reihenfolge
     * @return
     */
    public List<Integer> getJahrgaenge(){
        if(jahrgList == null){
            if(descriptorMap == null)
                return null;

            // For example, keys {3, 1, 2} give [1, 2, 3].
            jahrgList = new ArrayList<>(descriptorMap.keySet());
            Collections.sort(jahrgList);
        }

        return jahrgList;
    }

    public List<Deskriptor> getDeskriptoren( int jahrgang){
        try {
            // For a level without an entry, get returns null. The exception this causes is turned
            // into a null result.
            return descriptorMap.get(jahrgang).getDeskriptoren();
        }catch (Exception e){
            return null;
        }
    }

    public Deskriptor getDefaultDeskriptor( int jahrgang){
        try {
            return descriptorMap.get(jahrgang).defaultDeskriptor;
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Liefert alle Lehrinhalte eines Jahrgangs. Dabei wird aus allen vorhandenen Deskriptoren desses Jahrgangs eine neue List erstellt.
     * @param jahrgang
     * @return
     */
    public List<Lehrinhalt> getLehrinhalte( int jahrgang){
        if(jahrgMap == null)
            buildJahrgMap();

        return jahrgMap.get(jahrgang);
    }

    public Lehrinhalt getLehrinhalt( int jahr, int liNr){
        try {
            // jahr is an index into the sorted level list: with levels [1, 3], jahr 1 means level
            // 3. liNr indexes that level's flattened list. Any out-of-range index yields null.
            return getLehrinhalte(getJahrgaenge().get(jahr)).get(liNr);
        }catch(Exception e){
            return null;
        }
    }

    public void setLehrinhalt( int jahr, int liNr, Lehrinhalt li){
        try {
            // Writes only into the cached flattened list; the descriptors' own content lists stay
            // unchanged, and the next put discards this list.
            getLehrinhalte(getJahrgaenge().get(jahr)).set(liNr, li);
        }catch(Exception e){
            // Ignorieren
        }
    }

    // Erstellt für alle Deskriptoren eine Lehrinhaltsmap
    private void buildJahrgMap(){
        jahrgMap = new HashMap<>();
        for(Integer j: descriptorMap.keySet()){
            List<Lehrinhalt> liList = new ArrayList<>();
            // The default descriptor comes first in getDeskriptoren, so the unassigned contents
            // lead each level's list, followed by each descriptor's contents in list order.
            descriptorMap.get(j).getDeskriptoren().forEach(d -> liList.addAll(d.getLehrinhalte()));
            jahrgMap.put(j, liList);
        }
    }

    public Gegenstand getSelGegenstand() {
        return selGegenstand;
    }

    public void setSelGegenstand(Gegenstand selGegenstand) {
        this.selGegenstand = selGegenstand;
    }

}
