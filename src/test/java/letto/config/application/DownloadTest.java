/*
 * Tests Download's static helpers against servers on the loopback address. A JDK HttpServer serves
 * a fixed map of paths, a raw socket server answers HTTP but fails every TLS handshake, and zip
 * files are built in memory. LETTO_UPDATE_URL points the library downloads at the HttpServer; the
 * property is cleared and the server stopped in finally. After the download calls the test checks
 * the status string in Download.state.
 */
package letto.config.application;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Downloads from a loopback HTTP server that LETTO_UPDATE_URL points at. */
class DownloadTest {

    @TempDir Path dir;

    /** a zip of name/text pairs; a name ending in "/" is a folder */
    static byte[] zip(String... entries) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            // Entries are read two at a time as name and content, so an odd count throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry(entries[i]));
                z.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return b.toByteArray();
    }

    @Test
    void downloadsAndUrls() throws Exception {
        // Paths live under /dl, matching the base URL set below; /dl/ok has an empty body and
        // serves only the URL checks.
        Map<String, byte[]> files = Map.of("/dl/lettojavascript.zip", zip("js/", "", "js/a.js", "var a;"),
                "/dl/prettify-small.zip", zip("prettify.js", "p"), "/dl/ok", new byte[0]);
        // Port 0 lets the system choose a free port, which is read back to build the base URL.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            byte[] f = files.get(x.getRequestURI().getPath());
            // Unknown paths get 404. A length of -1 tells HttpServer that no body follows, which
            // is used for HEAD requests, misses and empty files.
            x.sendResponseHeaders(f == null ? 404 : 200, f == null || x.getRequestMethod().equals("HEAD") ? -1 : f.length);
            // A body is written only when one was announced; with -1 there is no body to write.
            if (f != null && f.length > 0) x.getResponseBody().write(f);
            x.close();
        });
        s.start();
        String base = "http://127.0.0.1:" + s.getAddress().getPort() + "/dl";
        System.setProperty("LETTO_UPDATE_URL", base);
        try {
            // Expects lettojavascript.zip, fetched from under LETTO_UPDATE_URL, to be unpacked
            // into dir, folder entry included.
            assertTrue(Download.downloadJsLibs(dir.toString()));
            assertEquals("var a;", Files.readString(dir.resolve("js/a.js")));
            assertEquals("Installation aller Dateien war erfolgreich", Download.state);
            // The target is built by string concatenation and ends in a slash.
            assertTrue(Download.downloadJsLibCodePrettify(dir + "/p/"));
            assertEquals("p", Files.readString(dir.resolve("p/prettify.js")));
            // A 404 makes downloadFile return false and sets the failure text in Download.state.
            assertFalse(Download.downloadFile(base + "/missing.zip", dir + "/m.zip"));
            assertEquals("Download fehlgeschalgen!", Download.state);

            // The URL says https, but the server speaks plain HTTP. A check asked for HTTP still
            // answers HTTP, so the requested protocol and not the scheme decides.
            String ok = base.replace("http:", "https:") + "/ok";
            assertEquals(Protokoll.HTTP, Download.checkUrl(ok, Protokoll.HTTP));
            // A 404 gives null in place of a protocol.
            assertNull(Download.checkUrl(base + "/missing", Protokoll.HTTP));
            assertNull(Download.checkUrl(base + "/ok", Protokoll.HTTPS), "the server speaks no TLS");
            assertEquals(Protokoll.HTTP, Download.checkUrl(base + "/ok", Protokoll.HTTP_or_HTTPS), "https first, then http");
            assertNull(Download.checkUrl(base + "/missing", Protokoll.HTTP_or_HTTPS));
        } finally {
            System.clearProperty("LETTO_UPDATE_URL");
            s.stop(0);
        }
    }

    @Test
    void httpsWhoseHandshakeFailsIsNoHttps() throws Exception {
        // a server that answers HTTP and refuses every TLS handshake with the alert handshake_failure
        try (ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Thread t = new Thread(() -> {
                // Serves one client at a time until the socket is closed. The exception thrown
                // then by accept is swallowed, and the loop ends on isClosed.
                while (!ss.isClosed()) try (Socket c = ss.accept()) {
                    OutputStream out = c.getOutputStream();
                    // The first byte tells a TLS client from a plain HTTP request.
                    if (c.getInputStream().read() == 0x16) {
                        // Reads up to 64 KiB of the client's hello before answering with the
                        // alert.
                        c.getInputStream().read(new byte[1 << 16]);
                        out.write(new byte[] { 0x15, 3, 3, 0, 2, 2, 40 });
                    } else {
                        BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream()));
                        while (!r.readLine().isEmpty());
                        out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                    }
                    // Closing only the output and then draining input until the client hangs up
                    // lets the reply arrive before the socket closes.
                    c.shutdownOutput();
                    while (c.getInputStream().read() >= 0);
                } catch (Exception e) { }
            });
            // A daemon thread cannot keep the JVM alive if the server socket is never closed.
            t.setDaemon(true);
            t.start();
            String https = "https://127.0.0.1:" + ss.getLocalPort() + "/ok";
            assertNull(Download.checkUrl(https, Protokoll.HTTPS));
            // After the failed handshake, HTTP_or_HTTPS falls back to plain HTTP on the same host
            // and port.
            assertEquals(Protokoll.HTTP, Download.checkUrl(https, Protokoll.HTTP_or_HTTPS));
        }
    }

    @Test
    void unzipRefusesClimbingEntry() throws Exception {
        Path good = dir.resolve("good.zip"), bad = dir.resolve("bad.zip");
        Files.write(good, zip("a/b.txt", "b"));
        // The second entry climbs out with "../", so unpacking into dir/in would land in dir/out.
        // The first entry is harmless.
        Files.write(bad, zip("x.txt", "x", "../out/evil.txt", "e"));
        assertTrue(Download.unzip(good.toString(), dir.resolve("g").toString()));
        assertEquals("b", Files.readString(dir.resolve("g/a/b.txt")));
        // The folder exists, so a write outside the target would succeed if unzip followed the
        // entry; the check is that it is refused and the file is never written.
        Files.createDirectories(dir.resolve("out"));
        assertFalse(Download.unzip(bad.toString(), dir.resolve("in").toString()));
        assertFalse(Files.exists(dir.resolve("out/evil.txt")));
    }
}
