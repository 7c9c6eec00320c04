/*
 * Downloads files, unpacks ZIP archives and probes URLs, reporting progress through the shared
 * static state text. downloadJsLibs and downloadJsLibCodePrettify build a URL from server() and a
 * fixed archive name, save the archive into the target folder with downloadFile, then unpack it
 * there with unzip, stopping at the first step that fails. The checkUrl methods send HEAD requests
 * and choose http or https for a requested Protokoll.
 */
package letto.config.application;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.SSLHandshakeException;

import letto.Log;

public class Download {

    /**
     * Latest progress or result text of downloadFile, unzip and the two install methods; being
     * static, concurrent runs overwrite each other's text.
     */
    public static String state = "";

    /** Adresse des Download-Servers; die Einstellung LETTO_UPDATE_URL (Umgebung oder Java-Property) ersetzt sie */
    public static String server() {
        String u = ConfigApplication.leTToProperties.propertyString("LETTO_UPDATE_URL");
        return u != null ? u : "https://files.example/download/public";
    }

    /**
     * Copies the resource at url into storePath, creating or overwriting the file, and returns
     * false on any exception after printing the stack trace; a partly written file then stays on
     * disk.
     */
    public static boolean downloadFile(String url, String storePath) {
        state = "Download aktiv ...";
        try (BufferedInputStream inputStream = new BufferedInputStream(new URL(url).openStream());
                FileOutputStream fileOS = new FileOutputStream(storePath)) {
            byte data[] = new byte[1024 * 10];
            long i = 0;
            int byteContent;
            while ((byteContent = inputStream.read(data, 0, 1024 * 10)) != -1) {
                fileOS.write(data, 0, byteContent);
                // i counts read calls of up to 10 KB each, so 100 calls show as about 1 MB; when i
                // is 250 the text reads 2.5MB.
                state = "Downloading ... " + i / 100.0 + "MB";
                i++;
            }
            state = "Download abgeschlossen";
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            state = "Download fehlgeschalgen!";
        }
        return false;
    }

    /**
     * Extracts every entry below outFolder, keeping the entry paths, and returns true only if all
     * entries were written; an IOException, including a rejected entry or a missing archive,
     * yields false and leaves files already extracted in place.
     */
    public static boolean unzip(String zipPath, String outFolder) {
        state = "UNZIP in progress ....\n";
        outFolder += outFolder.endsWith("/") ? "" : "/"; // Ordnername abschliessen

        try (ZipFile zipFile = new ZipFile(zipPath)) {
            File baseDir = new File(outFolder).getCanonicalFile();
            int i = 0;
            for (Enumeration<?> enu = zipFile.entries(); enu.hasMoreElements();) {
                ZipEntry zipEntry = (ZipEntry) enu.nextElement();

                String name = outFolder + zipEntry.getName();
                File file = new File(name);
                // An entry such as ../x resolves above baseDir, so extraction stops with an
                // IOException before anything is written for it.
                if (!isInsideFolder(baseDir, file)) {
                    throw new IOException("Eintrag liegt ausserhalb des Zielordners: " + zipEntry.getName());
                }
                if (name.endsWith("/")) {
                    file.mkdirs();
                    continue;
                }

                // File entries may come before or without their directory entries, so missing
                // parent folders are created here.
                File parent = file.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }

                try (InputStream is = zipFile.getInputStream(zipEntry);
                        FileOutputStream fos = new FileOutputStream(file)) {
                    byte[] bytes = new byte[1024];
                    int length;
                    while ((length = is.read(bytes)) >= 0) {
                        fos.write(bytes, 0, length);
                    }
                }
                state = "UNZIP in progress ....\n" + file.getName() + " (" + (i++) + " Dateien entpackt)";
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false; // fehler
    }

    /**
     * baseDir must already be canonical. Path.startsWith compares whole name elements, so /out/abc
     * does not count as inside /out/ab.
     */
    private static boolean isInsideFolder(File baseDir, File file) throws IOException {
        return file.getCanonicalFile().toPath().startsWith(baseDir.toPath());
    }

    /**
     * ermittelt das Protokoll für den übergebenen Pfad für das Protokoll: <br>
     * gewünschtes Protokoll = HTTP => HTTP-Pfad => test => OK: HTTP <br>
     * gewünschtes Protokoll = HTTPS => HTTPS-Pfad => test => OK: HTTPS <br>
     * gewünschtes Protokoll = HTTP_or_HTTPS => HTTPS-Pfad => test => OK: HTTPS (sonst) <br>
     * gewünschtes Protokoll = HTTP_or_HTTPS => HTTP-Pfad => test => OK: HTTP <br>
     * sonst null
     * 
     * @param path
     *            Pfad, der zu testen ist
     * @param prot
     *            gewünschtes Protokoll
     * @return gefundenes Protokoll, wenn über Pfad erreichbar, sonst null
     */
    public static Protokoll checkUrl(String path, Protokoll prot) {
        Log.lettoLog("protokoll.log", prot + " - " + path);
        // A null prot makes this switch throw a NullPointerException. The return value is the
        // protocol actually reached, or null when the probe fails.
        switch (prot) {
            case HTTP:
                path = path.replaceFirst("https:", "http:");
                if (checkUrl(path)) {
                    return Protokoll.HTTP;
                } else {
                    return null;
                }
            case HTTPS:
                path = path.replaceFirst("http:", "https:");
                if (checkUrl(path)) {
                    return Protokoll.HTTPS;
                } else {
                    return null;
                }
            case HTTP_or_HTTPS:
                // erst https versuchen
                path = path.replaceFirst("http:", "https:");
                if (checkUrl(path)) {
                    return Protokoll.HTTPS;
                } else {
                    // dann http versuchen
                    path = path.replaceFirst("https:", "http:");
                    if (checkUrl(path)) {
                        return Protokoll.HTTP;
                    }
                }
                return null;
            default:
                return null;
        }
    }

    /**
     * testet ob Url über den jeweiligen Pfad erreichbar ist
     * 
     * @param path
     *            Pfad, der zu testen ist
     * @return true wenn über Pfad erreichbar
     */
    public static boolean checkUrl(String path) {
        try {
            URL url = new URL(path);
            // A non-HTTP URL fails this cast; the ClassCastException is caught below and yields
            // false, as does any connection or I/O error.
            HttpURLConnection huc = (HttpURLConnection) url.openConnection();
            huc.setRequestMethod("HEAD");
            Log.lettoLog("protokoll.log", "Open Connection: " + path);
            int resp = huc.getResponseCode();
            Log.lettoLog("protokoll.log", "Response: " + resp);
            // Only status 200 counts as reachable; other codes such as 404 or 500 give false.
            return resp == HttpURLConnection.HTTP_OK;
        } catch (SSLHandshakeException ex) {
            // Kein Zertifikat auf Server => über diesen HTTPS-Pfad nicht erreichbar; HTTP probiert
            // checkUrl(path, HTTP_or_HTTPS) selbst
        } catch (Exception e) {
            Log.lettoLog("protokoll.log", "CONNECTION ERROR: " + e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * Creates path if missing, downloads the ZIP into it and unpacks it there; the archive file
     * stays beside the extracted files. On false, state keeps the text of the step that stopped.
     */
    public static boolean downloadJsLibs(String path) {
        state = "Ausführung wird gestartet!";
        path += path.endsWith("/") ? "" : "/";

        File dir = new File(path);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }

        String out = path + "lettojavascript.zip";

        if (!downloadFile(server() + "/lettojavascript.zip", out)) {
            return false;
        }

        if (!unzip(out, path)) {
            return false;
        }

        state = "Installation aller Dateien war erfolgreich";
        return true;
    }

    public static boolean downloadJsLibCodePrettify(String path) {
        state = "Ausführung wird gestartet!";
        path += path.endsWith("/") ? "" : "/";

        File dir = new File(path);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }

        String out = path + "prettify-small.zip";
        if (!downloadFile(server() + "/prettify-small.zip", out)) {
            return false;
        }

        if (!unzip(out, path)) {
            return false;
        }

        state = "Installation aller Dateien war erfolgreich";
        return true;
    }

}
