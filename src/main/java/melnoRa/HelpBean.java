/*
 * Backs a view-scoped JSF bean that holds a help text, or a help link, for the page. The reload
 * method reads the request's "key" and takes one of three paths. Keys starting with "/parser" load
 * the parser's help. Other keys starting with "/" instantiate a plugin class in daten.plugins by
 * reflection and show its help. Any other key loads an HTML resource. The three keyword loaders
 * share one normalisation: keep the last colon-separated segment, then join its slash parts with
 * every part after the first capitalised.
 */
package melnoRa;

import at.letto.globalinterfaces.LettoPlugin;
import at.letto.math.calculate.Calculate;

import daten.database.Question;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.faces.context.FacesContext;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import letto.Conf;
import letto.moodle;

import org.primefaces.PrimeFaces;

@Named("help")
@ViewScoped
public class HelpBean implements Serializable {

    private static final long serialVersionUID = 4060724539929317264L;


    /**
     * Shown until one of the load methods replaces it.
     */
    private String help = "makeLetto";

    @Inject
    moodle m;

    public void helpFile(String file) {

    }

    public void setHelpInView(String param) {
        help = param;
        m.setViewName("help", "help", "setHelpInView", moodle.param(param));
    }

    public void reload() {
        Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        String keyword = params.get("key");
        // Requires the "key" parameter, since without it keyword is null and startsWith throws.
        // Any key starting with "/parser", such as "/parserX", gets the parser help.
        if (keyword.startsWith("/parser"))
            loadParserHelp();
        else if (keyword.startsWith("/")) {
            // For example "/Foo" becomes the class name "daten.plugins.Foo".
            String name = "daten.plugins." + keyword.substring(1);

            try {

                Class<?> c = Class.forName(name);

                // evtl. nicht public und daher keine Instanz bildbar


                Constructor<?> constructor = c.getConstructor(String.class, String.class);
                LettoPlugin plugin = (LettoPlugin) constructor.newInstance("Plugin", "");
                loadPluginHelp(plugin);

            } catch (Exception e) {

            }
        } else
            loadHelp(keyword);
    }

    public void loadParserHelp() {
        help = Calculate.getParser().getHelp();
    }

    public void loadPluginHelp(LettoPlugin pi) {
        help = pi.getHelp();
    }

    public void loadHelpInfo() {
        loadHelp("info");
        // The revision heading is prepended to whatever loadHelp produced, including its bare-name
        // fallback.
        help = "<h3>Revision: " + Conf.getRevision() + "</h3>" + help;
    }

    public void loadHelpQuestion(Question q) {
        try {
            // Any exception, for example a null question type, leaves help unchanged.
            loadHelp(q.getQuestionType().toString());
        } catch (Exception ee) {

        }
    }

    /**
     * lädt den HTML-Hilfetext zum Schlüsselwort aus den Ressourcen
     *
     * @param keyword - key im Url-Format
     */
    public void loadHelp(String keyword) {

        String word[] = keyword.split(":");
        // split drops trailing empty strings, so the length is 0 only for keys made of colons
        // alone, such as "::". Those keys are shown as they are.
        if (word.length == 0) {
            help = keyword;
            return;
        }
        // Keeps the last colon segment, e.g. "a:b/c" becomes "b/c".
        keyword = word[word.length - 1];

        String[] parts = keyword.split("/");
        String erg = "";
        // Joins the parts, capitalising each after the first, e.g. "input/number/x" gives
        // "inputNumberX". An empty part makes substring throw, is caught and adds nothing. While
        // erg is still empty the next part is not capitalised, so "/x" gives "x".
        for (String p : parts) {
            if (erg.length() > 0) {
                try {
                    p = p.substring(0, 1).toUpperCase() + p.substring(1);
                } catch (Exception e) {

                }
            }
            erg += p;
        }

        // Looks the resource up from the classpath root under /help/de.
        InputStream in = this.getClass().getResourceAsStream("/help/de/" + erg + ".html");

        // For a missing resource in is null and the reader construction throws inside the try, so
        // the catch sets help to the bare name. On success the name is prepended above the file's
        // lines.
        try (BufferedReader buffer = new BufferedReader(new InputStreamReader(in))) {
            help = erg + "<br/>" + buffer.lines().collect(Collectors.joining("\n"));
        } catch (Exception e2) {
            help = erg;
        }
    }



    public void loadHelpNew(String keyword) {
        String word[] = keyword.split(":");
        if (word.length == 0) {
            help = keyword;
            return;
        }
        keyword = word[word.length - 1];
        String[] parts = keyword.split("/");
        String erg = "";
        for (String p : parts) {
            if (erg.length() > 0) {
                try {
                    p = p.substring(0, 1).toUpperCase() + p.substring(1);
                } catch (Exception e) {

                }
            }
            erg += p;
        }

        // Names like "inp3" open one fixed page title. All others open the title Conf.Help returns
        // for the name.
        if (erg.matches("inp[0-9]+")){
            PrimeFaces.current().executeScript("openHelpInBrowser('Eingabe von Resultaten in Letto')");
        } else PrimeFaces.current().executeScript("openHelpInBrowser('" +  Conf.Help(erg) + "')");
    }

    /**
     * Set only by loadHelpInIFrame and read through getHelpLink. It stays empty until then.
     */
    String helpLink="";
    public void loadHelpInIFrame(String keyword) {
        String word[] = keyword.split(":");
        // The colon-only case sets help, not helpLink, so the link keeps its previous value.
        if (word.length == 0) {
            help = keyword;
            return;
        }
        keyword = word[word.length - 1];
        String[] parts = keyword.split("/");
        String erg = "";
        for (String p : parts) {
            if (erg.length() > 0) {
                try {
                    p = p.substring(0, 1).toUpperCase() + p.substring(1);
                } catch (Exception e) {

                }
            }
            erg += p;
        }
        // The "inp" plus digits names get a fixed wiki page. Others get a title query built from
        // Conf.Help.
        if (erg.matches("inp[0-9]+")){
            helpLink = "https://wiki.example/wiki/index.php/Eingabe_von_Resultaten_in_LeTTo";
        } else helpLink = "https://wiki.example/wiki/index.php?title=" +  Conf.Help(erg);
    }


    public void callHelpFromServer() {
        Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        // Reads the keyword from the request parameter "id".
        loadHelp(params.get("id"));
    }

    public void callHelpFromServerNew() {
        Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        loadHelpNew(params.get("id"));
    }

    @PostConstruct
    public void init() {
    }

    public String getHelp() {
        return help;
    }

    public void setHelp(String help) {
        this.help = help;
    }

    public String getHelpLink() {
        return helpLink;
    }
}
