/*
 * Backs a print dialog for a single request: the page's form fills in the output format, print
 * mode, page selection and layout flags through the setters, and print() turns them into a
 * download. print() parses the page selection into zero-based indices and maps the numeric mode to
 * a Tex print mode. It builds a LettoConfigDto from the login licence and config values, then
 * generates either a TeX file (or zip) or a PDF from the object the LettoWeb bean currently holds
 * for printing. Any exception becomes an error download instead of propagating.
 */
package melnoRa.dialoge;

import at.letto.tools.LettoConfigDto;
import at.letto.tools.tex.Tex;
import at.letto.tools.tex.TexPrintContext;
import at.letto.tools.tex.TexPrintMode;
import at.letto.tools.tex.TexPrintable;

import daten.database.Category;
import daten.moodle.MoodleException;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Vector;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.Tools;
import letto.components.Msg;
import letto.login.Login;

import melnoRa.LettoWeb;

/**
 * Generelle Druckfunktionen ausgeben der Config Daten 
 */
@Named("pdf")
@RequestScoped
public class PDFBean implements Serializable {
    private static final long serialVersionUID = -1L;
    
    @PersistenceContext
    private EntityManager em;
    
    @Resource
    private UserTransaction utx;

    /**
     * Supplies the object to print; isRekursivVisible also reads it.
     */
    @Inject private LettoWeb bp;
    /**
     * Provides the licence for the config DTO, and the user whose name goes into file names.
     */
    @Inject private Login login;
    /**
     * Key lookup for the Maxima path, the Moodle key and the LaTeX document fragments used for PDF
     * output.
     */
    @Inject private ConfigBean config;

    @PostConstruct
    public void init(){
    }
    
    
    
    
    /***** attribute ******/
    private static final int ausgPdf = 0;
    private static final int ausgTex = 1;
    private int ausgTyp = ausgPdf;
    
    /**
     * Print mode code: 1 result, 2 formula, 3 info; 0 and any other value keep the question mode.
     */
    private int ausgArt = 0;
    /**
     * Page selection in the form parsed by getDatasetNumbers; the default "1" selects index 0.
     */
    private String datasets = "1";
    private boolean rekursiv = true;
    private boolean newPage = false;
    private boolean line = false;
    
    
    
    public void print(){
       try {
           // Seitenangaben
           Vector<Integer> pages = getDatasetNumbers(datasets);
           if (pages.isEmpty()) return; // nothing readable: the page shows the message

           // Ausgangstyp
           Tex.PRINTMODE printmode = Tex.PRINTMODE.PRINTFRAGE;
           // Separate ifs rather than a chain; at most one matches because each tests a different
           // value.
           if (ausgArt == 1) printmode = Tex.PRINTMODE.PRINTERGEBNIS;
           if (ausgArt == 2) printmode = Tex.PRINTMODE.PRINTFORMEL;
           if (ausgArt == 3) printmode = Tex.PRINTMODE.PRINTINFO;

           // LettoConfigDto erzeugen
           LettoConfigDto lettoConfigDto = new LettoConfigDto(login.getLicence(),config.get("maximaPath"),config.get("moodle.mac"));
           
           if (ausgTyp == ausgTex) {
               // Default name used when the print object is not TexPrintable; otherwise it is
               // replaced by the name generateTex returns.
               String filename = "Bsp-"+login.getUser().getName();
               if (bp.getPrintObject() instanceof TexPrintable) {
                   filename = Tex.generateTex(
                           (TexPrintable)bp.getPrintObject(),
                           filename,
                           new TexPrintMode(printmode, pages, rekursiv, newPage, line),
                           lettoConfigDto,
                           login.getUser()
                   );
               }
               // The MIME type follows the returned file's suffix, so a name ending in ".zip" is
               // sent as a zip archive.
               if (filename.endsWith(".zip")) Tools.downloadFile(filename,"application/zip");
               else Tools.downloadFile(filename,"text/plain");
           }
           if (ausgTyp == ausgPdf) {
               String filename = "";
               if (bp.getPrintObject() instanceof TexPrintable) {
                   TexPrintContext context = new TexPrintContext(
                           (TexPrintable)bp.getPrintObject(),
                           login.getUser().getName(),
                           new TexPrintMode(printmode, pages, rekursiv, newPage, line),
                           lettoConfigDto,
                           login.getUser()
                   );
                   // The document fragments are copied into the context's print parameters and
                   // must be in place before generatePDF reads the context.
                   context.getPp().DocInit            = config.get("DocInit");
                   context.getPp().DocInitTest        = config.get("DocInitTest");
                   context.getPp().DocStartTest       = config.get("DocStartTest");
                   context.getPp().DocInitQuestion    = config.get("DocInitQuestion");
                   context.getPp().DocStart           = config.get("DocStart");
                   context.getPp().DocStartQuestion   = config.get("DocStartQuestion");
                   
                   filename = Tex.generatePDF(context);
               }
               Tools.downloadPDF(filename);
           }
       } catch (Exception e){
           // A MoodleException carries its own readable info; every other exception is reported
           // through its stack trace.
           if (e instanceof MoodleException){
               Tools.downloadError("Fehler beim Drucken\n\n"+((MoodleException) e).getInfo());
           }
           else Tools.downloadError("Fehler beim Drucken\n\n"+Arrays.toString(e.getStackTrace()));
       }
    }

    
    
    /**
     * Extrahiert Datenbanknummern für Auswahl bei mehreren Aufgabenzeigermöglichkeiten
     * @param dsDef : String mit folgentem Inhalt:  all, -1,1,3-5
     * @return Vector mit ausgefilterten Zahlen
     */
    public static Vector<Integer> getDatasetNumbers(String dsDef){
        // Page numbers are entered 1-based and stored 0-based. Example: "1; 3-5" becomes "1,3-5"
        // and yields [0, 2, 3, 4].
        Vector<Integer> erg = new Vector<>();
        String t = dsDef.replaceAll(";", ",");
        t = t.replaceAll("\\s", "");
        
        // "all" anywhere in the text overrides any numbers and selects the fixed indices 0 to 39.
        if (t.contains("all")) {
            for (int i=0; i<40; i++) erg.add(i);
        } else
        try {
            String p[] = t.split(",");
            for (int i=0; i<p.length; i++) {
                if (p[i].contains("-")) {
                    int b  = Integer.parseInt(p[i].split("-")[0]);
                    int e  = Integer.parseInt(p[i].split("-")[1]);
                    // A reversed range such as "5-3" adds nothing, because the loop never runs.
                    for(int j=b; j<=e; j++) erg.add(j-1);
                } else {
                    erg.add(Integer.parseInt(p[i])-1);
                }
            }
        } catch (NumberFormatException e) {
            // Indices parsed before the bad token are kept: "2,x" returns [1] together with the
            // error message.
            Msg.err("Fehler bei der Eigabe der Seitenzahlen!<br>Bitte Geben Sie die Seiten in der Form 1,3,5-7,... ein.", "");
        }
        return erg;
    }
    
    
    
    
    
    /***** getter - setter *****/
    public void setAusgTyp(int ausgTyp) { this.ausgTyp = ausgTyp;  }
    public int  getAusgTyp(){ return this.ausgTyp;}
    
    public int getAusgArt() { return ausgArt; }
    public void setAusgArt(int ausgArt) { this.ausgArt = ausgArt; }
    
    public String getDatasets() {return datasets; }
    public void setDatasets(String datasets) {this.datasets = datasets; }
    
    public boolean isRekursiv() { return rekursiv; }
    public void setRekursiv(boolean rekursiv) { this.rekursiv = rekursiv; }
    
    /**
     * The recursion option is offered only when a Category is being printed.
     */
    public boolean isRekursivVisible() { return bp.getPrintObject() instanceof Category; }
    
    public boolean isNewPage() { return newPage; }
    public void setNewPage(boolean newPage) { this.newPage = newPage; }
    
    public boolean isLine() { return line; }
    public void setLine(boolean line) { this.line = line; }
    
}
