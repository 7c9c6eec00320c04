/*
 * Backs a view-scoped JSF bean that edits GlobalConfig entries for the logged-in user's school
 * through the ConfigApplication cache. upload stores an uploaded file Base64-encoded as the
 * "image" entry, and onEdit saves table cell edits. Both compare the edited entry with its
 * database row by id and skip unchanged text. A global entry (no school) can be cloned into a
 * school-specific copy. The entry is merged in a user transaction and the merged instance is put
 * into the cache.
 */
package melnoRa.dialoge;

import daten.database.GlobalConfig;
import daten.database.Schule;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.annotation.Resource;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.components.Msg;
import letto.config.application.ConfigApplication;
import letto.login.Login;

import org.primefaces.component.datatable.DataTable;
import org.primefaces.event.CellEditEvent;
import org.primefaces.event.FileUploadEvent;

@Named("configadmin")
@ViewScoped
public class ConfigAdmin implements Serializable {

    private static final long serialVersionUID = -1L;

    @PersistenceContext
    private EntityManager em;

    @Resource
    private UserTransaction utx;

    @Inject
    private ConfigApplication confGlobal;

    @Inject
    private Login login;

    public GlobalConfig get(String key) {
        // Looks the key up for the current user's school.
        return confGlobal.get(key, login.getSchule());
    }

    public List<GlobalConfig> getConfigParams(int idSchule) {
        return confGlobal.loadSchulConfig(idSchule);
    }


    /**
     * Returns null when the text is unchanged or the file can't be read. Otherwise it returns "",
     * including after other errors, which are reported through Msg.
     */
    public String upload(FileUploadEvent event) {
        try {
            try (InputStream input = event.getFile().getInputStream()) {
                // Reads the whole upload into a buffer sized by the reported size; sizes above int
                // range overflow the cast.
                byte[] fileContent = new byte[(int) event.getFile().getSize()];
                // readNBytes may stop early at end of stream, leaving the rest of the buffer as
                // zeros.
                input.readNBytes(fileContent, 0, fileContent.length);
                // Base64 grows the data by a third, e.g. 300 bytes become 400 characters.
                String img = Base64.getEncoder().encodeToString(fileContent);
                GlobalConfig c = confGlobal.get("image", login.getSchule());
                c.setText(img);
                // The stored row is fetched by id, because c's text was just replaced in memory.
                GlobalConfig glob = em
                        .createQuery("SELECT c FROM GlobalConfig c where c.id = :id", GlobalConfig.class)
                        .setParameter("id", c.getId()).getSingleResult();
                if (c.getText().equals(glob.getText()))
                    return null;
                // A global entry becomes a clone owned by the school. The unchanged stored copy
                // glob is put back into the cache.
                if (c.getSchule() == null) {
                    c = c.clone();
                    c.setSchule(login.getSchule());
                    confGlobal.put(glob);
                }
                utx.begin();
                // merge returns the managed instance, which is what goes into the cache
                // afterwards.
                c = em.merge(c);
                utx.commit();
                confGlobal.put(c);
            }
            return "";
        } catch (IOException ex) {
            Msg.err("Fehler beim Lesen der Datei", ex.getMessage());
            return null;
        } catch (Exception e) {
            try {
                // Rollback errors are ignored, including the IllegalStateException thrown when no
                // transaction was begun.
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e1) {
            }
            Msg.err(e.getMessage(), Arrays.toString(e.getStackTrace()));
            e.printStackTrace();

        }
        return "";
    }

    // Ajax event
    public void onEdit(CellEditEvent event) {
        // The table has already written the new cell value into this row object.
        GlobalConfig c = (GlobalConfig) ((DataTable) event.getComponent()).getRowData();
        if (c == null) {
            Msg.err("Fehler beim Aktualisieren, Key konnte nicht gefunden werden", "");
            return;
        }
        GlobalConfig glob = em.createQuery("SELECT c FROM GlobalConfig c where c.id = :id", GlobalConfig.class)
                .setParameter("id", c.getId()).getSingleResult();
        // A null stored text never counts as unchanged, so the edit is saved.
        if (glob.getText() != null && glob.getText().equals(c.getText()))
            return;
        // Cloning for the school happens only if the entry is global, school editing is allowed
        // and the user is not in the Global role. In the Global role the global row itself is
        // edited.
        if ((c.getSchule() == null && !c.isDisableSchoolEdit()) && !login.getCurrentRole().equals(Login.UserModes.Global)) {
            c = c.clone();
            c.setSchule(login.getSchule());
            confGlobal.put(glob);
        }
        try {

            utx.begin();
            c = em.merge(c);
            utx.commit();
            confGlobal.put(c);

        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e1) {
            }
            Msg.err(e.getMessage(), e.getStackTrace().toString());
            e.printStackTrace();
            Msg.err("Fehler beim Speichern in der Datenbank", "");
        }
        // This runs after a failed save too. Editing moodle.mac with no school selected
        // reinitialises Maxima.
        if (c.getName().equals("moodle.mac")) {
            if (login.getSchule() == null) {
                confGlobal.initMaxima();
            }
        }
    }

    public Schule getSchule() {
        return login.getSchule();
    }

}
