/*
 * Starts an HTTP server on loopback that serves a revision text and a zip, and points
 * WebUpdateCheck at it through the LETTO_UPDATE_URL system property. It then checks the printed
 * revisions and the unpacked file, and removes what was written.
 */
package main.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import testsupport.Db;

class WebUpdateCheckTest {

	/** update server on loopback: revision.txt and letto.zip, which is unpacked into java.io.tmpdir/letto-update */
	@Test
	void printsRevisionsAndUnpacksUpdate() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// Closing the stream writes the zip's central directory before toByteArray is called.
		try (ZipOutputStream z = new ZipOutputStream(zip)) {
			z.putNextEntry(new ZipEntry("neu/datei.txt"));
			z.write("x".getBytes());
		}
		// Port 0 lets the system pick a free port, read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// Only /u/revision.txt gets "42"; each other path gets the zip bytes.
			byte[] b = ex.getRequestURI().getPath().equals("/u/revision.txt") ? "42\n".getBytes() : zip.toByteArray();
			// The length is sent up front, so the body is not chunked.
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		System.setProperty("LETTO_UPDATE_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/u");
		File dir = new File(System.getProperty("java.io.tmpdir"), "letto-update");
		try {
			String out = Db.output(() -> WebUpdateCheck.main(new String[0]));
			// 42 is reported as the new revision, followed by revision 1.
			assertTrue(out.contains("Neue Revision:42\nRevision:1\n"), out);
			assertEquals("x", Files.readString(new File(dir, "neu/datei.txt").toPath()));
		} finally {
			// Runs even on failure, so the server is stopped and the property does not reach later
			// tests.
			server.stop(0);
			System.clearProperty("LETTO_UPDATE_URL");
			new File(dir, "neu/datei.txt").delete();
			new File(dir, "neu").delete();
			new File(dir, "letto.zip").delete();
		}
	}
}
