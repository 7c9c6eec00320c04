// Stand-in for the external image service: stores images in a local folder
// (environment variable LETTO_IMAGE_DIR, default <java.io.tmpdir>/letto-images).
package at.letto.imageservice;

import at.letto.globalinterfaces.ImageService;
import at.letto.tools.ENCRYPT;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class LocalImageService implements ImageService {
    private final Path dir = Paths.get(System.getenv("LETTO_IMAGE_DIR") != null
            ? System.getenv("LETTO_IMAGE_DIR") : System.getProperty("java.io.tmpdir") + "/letto-images");

    @Override
    public String checkFilesystem() {
        try {
            Files.createDirectories(dir);
            return Files.isWritable(dir) ? "" : "Bildverzeichnis " + dir + " ist nicht beschreibbar";
        } catch (IOException e) {
            return "Bildverzeichnis " + dir + " kann nicht angelegt werden: " + e.getMessage();
        }
    }

    @Override
    public String saveByteArrayImage(byte[] data, String ext) {
        String name = ENCRYPT.md5falsch(data) + "." + ext;
        try {
            Files.createDirectories(dir);
            Files.write(dir.resolve(name), data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return name;
    }

    @Override
    public String getURL(String filename) {
        return "/images/" + filename;
    }
}
