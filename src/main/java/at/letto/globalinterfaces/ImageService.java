package at.letto.globalinterfaces;

/** Ablage hochgeladener Bilder */
public interface ImageService {
    /** "" wenn die Ablage benutzbar ist, sonst ein Fehlertext */
    String checkFilesystem();

    /** speichert die Bytes und liefert den Dateinamen md5falsch(data)+"."+ext */
    String saveByteArrayImage(byte[] data, String ext);

    /** Web-URL einer gespeicherten Datei */
    String getURL(String filename);
}
