/*
 * Session-scoped bean "qr" that lets a teacher share a course by link and QR code and then handle
 * sign-ups. loadKurs remembers the LehrerKlasse and, if it has no course key yet, creates one as
 * an MD5 of course name, teacher name and current time and stores it through setKennung. loadQr
 * then builds the registration link with that key and renders it as a 200×200 PNG QR image, kept
 * Base64-encoded in qrImage. loadTeilnehmer lists the course's SchuelerKlasse entries whose key
 * still equals the course key; commitTeilnehmer and rejectTeilnehmer act on one entry and then
 * reload that list. Lombok @Data generates the accessors.
 */
package letto;

import at.letto.tools.Cmd;
import at.letto.tools.ENCRYPT;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import daten.database.LehrerKlasse;
import daten.database.SchuelerKlasse;
import daten.database.User;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.components.Msg;

import lombok.Data;

@Named("qr")
@SessionScoped
@Data
public class QrCode implements Serializable {

    @PersistenceContext
    private EntityManager em;

    @Resource
    private UserTransaction utx;

    @Inject
    moodle m;

    private LehrerKlasse lk;
    private String kursLink;
    private String qrImage;

    private List<SchuelerKlasse> teilnehmerOpen;

    public String loadKurs(final LehrerKlasse lk) {
        this.lk = lk;
        // prüfen ob dem Kurs bereits eine Kennung zugeordnet ist
        if (Cmd.isEmpty(lk.getKurskennung())) {
            // Es existiert noch keine, daher eine neue erzeugen aus Kursname.Lehrer.Datum
            String md5 = ENCRYPT.md5(lk.getName()+"."+lk.getUser().getName()+"."+new Date().toString());
            // Including the current time makes keys differ across calls for the same course and
            // teacher.
            setKennung(md5,lk);
        } else {
            loadQr(lk.getKurskennung());
        }
        return "";
    }

    public void setKennung(String kennung, LehrerKlasse lk) {
        // neue Kennung setzen und abspeichern
        String alt = lk.getKurskennung();
        // The key is set on the in-memory entity before saving; alt keeps the old value so a
        // failed save can restore it.
        lk.setKurskennung(kennung);
        try{
            utx.begin();
            em.merge(lk);
            utx.commit();
        } catch (Exception e) {
            e.printStackTrace();
            // ohne gespeicherte Kennung kein QR-Code: Anmeldungen damit würden keinen Kurs finden
            try { utx.rollback(); } catch (Exception e2) { }
            lk.setKurskennung(alt);
            // Both link and image are cleared so nothing from an earlier course stays on screen.
            kursLink = qrImage = null;
            Msg.err("Die Kurskennung konnte nicht gespeichert werden!", e.getMessage());
            return;
        }
        loadQr(kennung);
    }

    public void loadQr(String kennung){
        ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
        String base = ec.getRequestContextPath();
        // The scheme is always https; the key is passed as the kurskey parameter of register.jsf
        // under the application's context path.
        this.kursLink = "https://"+ec.getRequestServerName()+base+"/register.jsf?kurskey="+kennung;
        try {
            this.qrImage =  Base64.getEncoder().encodeToString(getQRCodeImage(kursLink, 200, 200));
        } catch (Exception e) {
            e.printStackTrace();
        }
        m.setViewName("qr", "qr", "loadQr", kennung);
    }

    /**
     * Encodes the text into a QR bit matrix of the given size and writes it as PNG bytes;
     * WriterException signals text that cannot be encoded.
     */
    private byte[] getQRCodeImage(String text, int width, int height) throws WriterException, IOException {
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        BitMatrix bitMatrix = qrCodeWriter.encode(text, BarcodeFormat.QR_CODE, width, height);
        ByteArrayOutputStream pngOutputStream = new ByteArrayOutputStream();
        MatrixToImageWriter.writeToStream(bitMatrix, "PNG", pngOutputStream);
        return pngOutputStream.toByteArray();
    }

    public String loadTeilnehmer() {
        // With no course loaded, teilnehmerOpen keeps its previous content.
        if (lk == null) {
            return "";
        }
        // noch nicht bestätigte Schüler des Kurses laden
        teilnehmerOpen = em.createQuery(
                "select sk from SchuelerKlasse sk join sk.klasse k join k.lehrerKlasses lk where lk.id = :lkId and sk.kurskennung = lk.kurskennung ",
                 SchuelerKlasse.class).setParameter("lkId",lk.getId()).getResultList();
        return "";
    }

    /**
     * Clearing the key means the entry no longer equals the course key, so it drops out of the
     * list reloaded at the end.
     */
    public String commitTeilnehmer(SchuelerKlasse sk){
        try{
            sk.setKurskennung("");
            utx.begin();
            em.merge(sk);
            utx.commit();
        } catch (Exception e) {
            e.printStackTrace();
            try { utx.rollback(); } catch (Exception e2) { }
            Msg.err("Die Anmeldung konnte nicht bestätigt werden!", e.getMessage());
        }
        loadTeilnehmer();
        return "";
    }

    public String rejectTeilnehmer(SchuelerKlasse sk){
        try{
            // wenn dieser User höchstens zwei Klassen hat, dann den ganzen User löschen
            if (sk.getUser().getSchuelerKlasses().size() <= 2) {
                User u = sk.getUser();
                utx.begin();
                // merge returns the managed copy, and remove must be given that instance rather
                // than the detached one passed in.
                u = em.merge(u);
                em.remove(u);
                utx.commit();
            } else {
                // Kann nicht gelöscht werden weil in anderen Klassen bereits registriert. In diesem Fall nur die Verknüpfung löschen
                utx.begin();
                // Same reason: only the managed copy returned by merge can be removed.
                sk = em.merge(sk);
                em.remove(sk);
                utx.commit();
            }
        } catch (Exception e) {
            // Failures are only printed; the list is reloaded either way.
            e.printStackTrace();
        }
        loadTeilnehmer();
        return "";
    }
}
