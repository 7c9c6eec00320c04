/*
 * Request-scoped bean "database" that runs ad-hoc lookups and statements through the persistence
 * context and exposes the results to a page. A caller first sets className, id, jpaQuery, top,
 * update and nativesql through the setters, then calls search, which picks one of three paths.
 * With an empty jpaQuery it loads one entity by class and id and copies its readable bean
 * properties into erg. Otherwise jpaQuery runs as native SQL or as JPQL: in update mode inside a
 * UserTransaction, in read mode into results, whose first row setFields turns into property paths
 * in fieldNames. getProperty resolves such a path against any result row, so pages can show a
 * table of every row.
 */
package letto;

import at.letto.userManagement.service.UserService;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import javax.annotation.Resource;
import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.transaction.UserTransaction;

import letto.components.Msg;
import letto.login.Login;

@Named("database")
@RequestScoped
public class DatabaseObject implements Serializable {

    /**
     * className and id are used only when jpaQuery is empty; id is inserted into the query text as
     * written, so a numeric id is compared as a number.
     */
    private static final long serialVersionUID = -4328504997724401912L;

    @PersistenceContext
    private EntityManager em;

    @Resource
    private UserTransaction utx;

    private String className = "";
    private String id = "";
    private String jpaQuery = "";
    /**
     * top defaults to true, so read queries return at most 50 rows unless a caller turns it off.
     */
    private boolean top = true;
    private boolean update = false;
    private boolean nativesql = false;
    /**
     * erg maps property name to value of the entity loaded by class and id, in introspection
     * order.
     */
    LinkedHashMap<String,Object> erg = new LinkedHashMap<>();
    /**
     * setFields appends paths here; as the bean is request-scoped, the list starts empty for each
     * request.
     */
    Vector<String> fieldNames = new Vector<>();
    /**
     * Each row is a single object, or an Object[] when the query selects several columns.
     */
    List<Object> results = new Vector<>();

    @Inject
    Login l;

    public void search() throws Exception {
        // erg is reset first, so a query-mode search leaves it empty.
        erg = new LinkedHashMap<>();
        if (jpaQuery.isEmpty()) {
            // For example className "User" and id "5" give "select x from User x where x.id = 5".
            String query = String.format("select x from %s x where x.id = %s", className, id);
            try {
                // getSingleResult throws when no row or several rows match; that is not an
                // IntrospectionException, so it propagates out of search.
                final Object obj = em.createQuery(query).getSingleResult();
                for (PropertyDescriptor pd : Introspector.getBeanInfo(obj.getClass()).getPropertyDescriptors()) {
                    try {
                        // Stripping the prefix and lower-casing the first letter turns "getName"
                        // into "name" and "isActive" into "active"; getClass also yields a "class"
                        // entry. Properties without a read method throw here and are skipped by
                        // the inner catch.
                        String n = pd.getReadMethod().getName()
                                .replaceFirst("^(get|is)", "");
                        n = Character.toLowerCase(n.charAt(0)) + n.substring(1);
                        erg.put(n, pd.getReadMethod().invoke(obj));
                    } catch (Exception e) {
                    }
                }
            } catch (IntrospectionException e) {
                e.printStackTrace();
            }
        } else if (nativesql){
            if (update) {
                // begin must come before joinTransaction so the entity manager enlists in this
                // transaction; on any failure the transaction is rolled back and the original
                // exception is rethrown to the caller.
                utx.begin();
                try {
                    em.joinTransaction();
                    em.createNativeQuery(jpaQuery).executeUpdate();
                    utx.commit();
                } catch (Exception e) {
                    try { utx.rollback(); } catch (Exception e2) { }
                    throw e;
                }
                // Only reached after a successful commit.
                Msg.info("SQL-Update erfolgreich", jpaQuery);
            } else {
                final Query query = em.createNativeQuery(jpaQuery);
                if (top) query.setMaxResults(50);
                results = query.getResultList();
                // Paths are derived from the first row alone; the other rows are read with the
                // same paths by getProperty.
                if (results.size() > 0) {
                    Object obj = results.get(0);
                    setFields(obj,"");
                }
            }
        } else {
            if (update) {
                utx.begin();
                try {
                    // Creating the query inside the try means a JPQL parse error also rolls the
                    // transaction back.
                    final TypedQuery<Object> query = em.createQuery(jpaQuery, Object.class);
                    em.joinTransaction();
                    query.executeUpdate();
                    utx.commit();
                } catch (Exception e) {
                    try { utx.rollback(); } catch (Exception e2) { }
                    throw e;
                }
                Msg.info("Update-Query erfolgreich", jpaQuery);
            } else {
                final TypedQuery<Object> query = em.createQuery(jpaQuery, Object.class);
                if (top) query.setMaxResults(50);
                results = query.getResultList();
                if (results.size() > 0) {
                    Object obj = results.get(0);
                    setFields(obj,"");
                }
            }
        }
    }

    public void anonymize() {
        // The service is handed this bean's entity manager and transaction.
        UserService userService = new UserService(em,utx);
        userService.anonymizeStudents();
        l.logout();
    }

    /**
     * Records one path per leaf value under the prefix pre. For a row [user, 3L] it adds "0<o>"
     * followed by each user property name (such as "0<o>name"), and then "1<o>"; a null value adds
     * just the prefix.
     */
    private void setFields(Object obj, String pre) {
        if (obj == null) {
            fieldNames.add(""+pre);
            return;
        }
        if (obj instanceof Object[]) {
            // Mehrfachergebnis-Array durchgehen
            Integer n = 0;
            for (Object o : (Object[])obj) {
                // n counts 0, 1, 2 … so the number before "<o>" is the column index.
                String x = pre+(n++)+"<o>";
                setFields(o,x);
            }
            return;
        }
        String clsName = obj.getClass().getSimpleName();
        // The empty cases fall through to the String case, so Long, Integer, Double and String
        // values are leaves recorded as the bare prefix; any other type is introspected for its
        // properties.
        switch (clsName) {
            case  "Long":
                ;
            case  "Integer":
                ;
            case  "Double":
                ;
            case  "String":
                fieldNames.add(""+pre);
                return;
            default:
        }
        try {
            // Only names are collected here; values are fetched later by getProperty.
            for (PropertyDescriptor pd: Introspector.getBeanInfo(obj.getClass()).getPropertyDescriptors()) {
                try {
                    String n = pd.getReadMethod().getName()
                            .replaceFirst("^(get|is)", "");
                    n = Character.toLowerCase(n.charAt(0)) + n.substring(1);
                    fieldNames.add(pre+n);
                } catch (Exception e) {
                }
            }
        } catch (IntrospectionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inverse of setFields: "1<o>" on an Object[] row returns column 1 itself, and "0<o>name"
     * returns the name property of column 0.
     */
    public Object getProperty(String name, Object o) {
        try {
            if (o instanceof Object[] && name.contains("<o>")) {
                // Aufteilen des Arrays
                int pos = name.indexOf("<o>");
                try {
                    // If the text before "<o>" is not a number or the index is out of range, the
                    // error is swallowed and the whole name is matched as a property of the array.
                    int ind = Integer.parseInt(name.substring(0, pos));
                    name = name.substring(pos + 3);
                    return getProperty(name,((Object[])o)[ind]);
                } catch (Exception e) {}
            }
            // An empty remaining name returns the value itself, which is how scalar columns and
            // scalar rows are shown.
            if (name == null || name.isEmpty()) return o;
            for (PropertyDescriptor pd : Introspector.getBeanInfo(o.getClass()).getPropertyDescriptors()) {
                try {
                    String n = pd.getReadMethod().getName()
                            .replaceFirst("^(get|is)", "");
                    // Case-insensitive, so "name" from setFields matches the stripped "Name".
                    if (n.toLowerCase().equals(name.toLowerCase())) {
                        return pd.getReadMethod().invoke(o);
                    }
                } catch (Exception e) {
                }
            }
            // "" rather than null when no property matches.
            return "";
        } catch (IntrospectionException e) {
            return "";
        }
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJpaQuery() {
        return jpaQuery;
    }

    public void setJpaQuery(String jpaQuery) {
        this.jpaQuery = jpaQuery;
    }

    public boolean isTop() {
        return top;
    }

    public void setTop(boolean top) {
        this.top = top;
    }

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    public boolean isNativesql() {
        return nativesql;
    }

    public void setNativesql(boolean nativesql) {
        this.nativesql = nativesql;
    }

    public LinkedHashMap<String, Object> getErg() {
        return erg;
    }

    public void setErg(LinkedHashMap<String, Object> erg) {
        this.erg = erg;
    }

    public Vector<String> getFieldNames() {
        return fieldNames;
    }

    public void setFieldNames(Vector<String> fieldNames) {
        this.fieldNames = fieldNames;
    }

    public List<Object> getResults() {
        return results;
    }

    public void setResults(List<Object> results) {
        this.results = results;
    }
}
