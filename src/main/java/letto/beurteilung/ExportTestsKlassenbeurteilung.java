/*
 * Builds an LTO export of one teacher class and sends it to the browser as a download. exportXML
 * collects XML fragments in a list: an opening root element, the class's own XML written by
 * LehrerKlasse.toXML with four options, and a closing tag. The same fragments are also written to
 * a server file named after the class under the base directory. setExportInfo (or setIdLk and
 * setKlassenName) has to run before exportXML, because the lookup and the file name come from
 * those fields.
 */
package letto.beurteilung;

import daten.database.LehrerKlasse;

import java.io.BufferedWriter;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;

import javax.annotation.Resource;
import javax.faces.view.ViewScoped;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.Tools;
import letto.config.application.ConfigApplication;
import letto.xml.XMLconfig;
import letto.xml.XMLfile;

/***
 * Exportfunktion für LTO-Klassenbeurteilungsformulare
 */
@Named("exportLk")
@ViewScoped
public class ExportTestsKlassenbeurteilung implements Serializable {

	private static final long serialVersionUID = 8295394056134471658L;

	@PersistenceContext
    private EntityManager em;

    @Resource
    private  UserTransaction utx ;

    /**
     * Id of the LehrerKlasse to export and the name used for the server-side file, both usually
     * set together through setExportInfo.
     */
    private int idLk;
    private String klassenName;
    /**
     * The four export options go to XMLconfig as 1 for true and 0 for false under the keys
     * NoQuestions, ExportKlassenbeurteilungen, ExportTests and ExportAll.
     */
    private boolean exportKlassenweiseBeurteilungen=true;
    private boolean exportTests=true;
    private boolean exportWithoutQuestions=true;
    private boolean exportAll=false;


    /**
     * Stores the target for the next exportXML call; without it the lookup runs with id 0 and the
     * file name is built from a null name.
     */
    public void setExportInfo ( int idLk, String klassenName ) {
        this.idLk=idLk;
        this.klassenName=klassenName;
    }

    public void exportXML() {
        // Each fragment keeps its own line breaks, so the output is just the fragments joined in
        // order.
        Vector<String> xml = new Vector<String>();
        String databaseInfo="sql";
        xml.add( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
                "<letto mode=\""+ XMLfile.FILEVERSION.LETTO_XML_V1+"\" databaseinfo=\""+databaseInfo+"\">\n");
        LehrerKlasse lk = LehrerKlasse.find(idLk,em);
        XMLconfig conf = new XMLconfig();
        conf.set("NoQuestions", exportWithoutQuestions ? 1 : 0);
        conf.set("ExportKlassenbeurteilungen", exportKlassenweiseBeurteilungen ? 1 : 0);
        conf.set("ExportTests", exportTests ? 1 : 0);
        conf.set("ExportAll", exportAll ? 1 : 0);
        // The class appends its XML fragments to the same list, and the closing tag has to follow
        // them.
        lk.toXML(xml,1, conf);
        xml.add("</letto>\n");

        // Write the file:
        String dir = ConfigApplication.leTToProperties.propertyString("LETTO_BASE_DIR");
        // A missing LETTO_BASE_DIR property falls back to /opt/letto; normalizing lets the check
        // below compare plain paths.
        Path base = Paths.get(dir != null ? dir : "/opt/letto").toAbsolutePath().normalize();
        Path path = base.resolve(klassenName+".lto").normalize();
        // The file is written only if the resolved name stays inside the base directory: "4A"
        // gives base/4A.lto, while "../x" resolves outside base and no file is written.
        if (path.startsWith(base) && !path.equals(base)) {
            // Write errors are swallowed, so a failed server copy does not stop the download
            // below.
            try (BufferedWriter writer = Files.newBufferedWriter(path)) {
                for (String s:xml) writer.write(s);
                writer.close();
            } catch (Exception e1) { }
        }
        // The download is built from the same fragments whether or not the file was written, and
        // it is always offered as lehrerklasse.lto.
        String outXML="";
        for (String s:xml) outXML += s;
        Tools.downloadString( outXML, "lehrerklasse.lto", Tools.ExportTyp.xml);
    }

    // getter / setter

    public EntityManager getEm() {
        return em;
    }

    public UserTransaction getUtx() {
        return utx;
    }

    public int getIdLk() {
        return idLk;
    }

    public String getKlassenName() {
        return klassenName;
    }


    public boolean isExportKlassenweiseBeurteilungen() {
        return exportKlassenweiseBeurteilungen;
    }

    public boolean isExportTests() {
        return exportTests;
    }

    public boolean isExportWithoutQuestions() {
        return exportWithoutQuestions;
    }

    public boolean isExportAll() {
        return exportAll;
    }

    public void setEm(EntityManager em) {
        this.em = em;
    }

    public void setUtx(UserTransaction utx) {
        this.utx = utx;
    }

    public void setIdLk(int idLk) {
        this.idLk = idLk;
    }

    public void setKlassenName(String klassenName) {
        this.klassenName = klassenName;
    }

    public void setExportKlassenweiseBeurteilungen(boolean exportKlassenweiseBeurteilungen) {
        this.exportKlassenweiseBeurteilungen = exportKlassenweiseBeurteilungen;
    }

    public void setExportTests(boolean exportTests) {
        this.exportTests = exportTests;
    }

    public void setExportWithoutQuestions(boolean exportWithoutQuestions) {
        this.exportWithoutQuestions = exportWithoutQuestions;
    }

    public void setExportAll(boolean exportAll) {
        this.exportAll = exportAll;
    }
}
