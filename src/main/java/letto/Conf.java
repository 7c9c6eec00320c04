package letto;

import daten.database.GlobalConfig;
import daten.database.Schule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import letto.config.application.ConfigApplication;
import letto.config.application.Download;

/** Static access to revision, web update, help titles and the global configuration. */
public class Conf {

    /** revision of this build, from revision.properties */
    public static String getRevision() {
        // Reads the classpath resource on every call. The result is null when the file has no
        // revision key.
        try (InputStream in = Conf.class.getResourceAsStream("/revision.properties")) {
            Properties p = new Properties();
            p.load(in);
            return p.getProperty("revision");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** newest revision offered by the update server */
    public static String getWebRevision() {
        try (InputStream in = new URL(Download.server() + "/revision.txt").openStream()) {
            // trim drops the trailing line break of revision.txt.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** downloads letto.zip from the update server and unpacks it into java.io.tmpdir/letto-update */
    public static void WebUpdate() {
        File dir = new File(System.getProperty("java.io.tmpdir"), "letto-update");
        dir.mkdirs();
        String zip = new File(dir, "letto.zip").getPath();
        // The short-circuit runs unzip only after a successful download; Download.state carries
        // the reason for the exception text.
        if (!Download.downloadFile(Download.server() + "/letto.zip", zip) || !Download.unzip(zip, dir.getPath()))
            throw new IllegalStateException("Web-Update fehlgeschlagen: " + Download.state);
    }

    /** wiki page title for a camel-cased help key, e.g. questionCalcX -> Question_Calc_X */
    public static String Help(String key) {
        // Adds an underscore where a lowercase letter or digit meets an uppercase one; for example
        // aB1C becomes a_B1_C.
        String t = key.replaceAll("(?<=[a-z0-9])(?=[A-Z])", "_");
        // An empty key stays empty and is not indexed.
        if (!t.isEmpty()) t = t.substring(0, 1).toUpperCase() + t.substring(1);
        // URL-encoded for a link, so a space becomes +.
        return URLEncoder.encode(t, StandardCharsets.UTF_8);
    }

    /** global configuration text, "" when the key is not set */
    public static String Get(String key) {
        GlobalConfig c = ConfigApplication.find(key, null);
        return c == null ? "" : c.getText();
    }

    public static void setLizenz(String licenceKey, Schule schule) {
        ConfigApplication.save("lizenz", licenceKey, schule);
    }
}
