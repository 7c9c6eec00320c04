/*
 * Replaces the response of the current JSF request with given bytes. Each public method turns its
 * input into a byte array and a MIME type and calls send. send resets the response, sets the type,
 * the length and, when a file name is given, an attachment header, writes the data and marks the
 * response complete.
 */
package letto;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

/** Sends files and strings as the response of the current JSF request. */
public class Tools {

    public enum ExportTyp {
        /**
         * Each constant carries the MIME type that downloadString sends.
         */
        xml("application/xml");

        private final String mime;

        ExportTyp(String mime) {
            this.mime = mime;
        }
    }

    public static void downloadString(String content, String fileName, ExportTyp typ) {
        send(content.getBytes(StandardCharsets.UTF_8), fileName, typ.mime);
    }

    public static void downloadFile(String fileName, String mimeType) {
        Path p = Paths.get(fileName);
        try {
            // The whole file is read into memory, and only its last path element is offered as the
            // download name.
            send(Files.readAllBytes(p), p.getFileName().toString(), mimeType);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void downloadPDF(String fileName) {
        // An empty name means no PDF was produced, so the user receives a text explanation
        // instead.
        if (fileName.isEmpty()) downloadError("Es wurde keine PDF-Datei erzeugt.");
        else downloadFile(fileName, "application/pdf");
    }

    /** the message as plain-text response body */
    public static void downloadError(String message) {
        send(message.getBytes(StandardCharsets.UTF_8), null, "text/plain; charset=UTF-8");
    }

    private static void send(byte[] data, String fileName, String mimeType) {
        FacesContext fc = FacesContext.getCurrentInstance();
        ExternalContext ec = fc.getExternalContext();
        // Discards anything already buffered so that the download is not mixed with page output.
        ec.responseReset();
        ec.setResponseContentType(mimeType);
        ec.setResponseContentLength(data.length);
        if (fileName != null) ec.setResponseHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        try (OutputStream os = ec.getResponseOutputStream()) {
            os.write(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Tells JSF the response is done, so it renders no page into the already written response.
        fc.responseComplete();
    }
}
