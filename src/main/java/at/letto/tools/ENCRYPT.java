package at.letto.tools;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * MD5-Prüfsummen und symmetrische Verschlüsselung (AES-GCM mit eingebautem Schlüssel, Base64-Ausgabe)
 */
public class ENCRYPT {

    private static final SecretKeySpec KEY = new SecretKeySpec("sChUlApP-mAiL-k1".getBytes(StandardCharsets.UTF_8), "AES");
    /**
     * 12 Byte ist die übliche IV-Länge für GCM; dec liest genau so viele Bytes als IV.
     */
    private static final int IV_LEN = 12;

    /** MD5 des UTF-8-Texts als 32 Zeichen Hex (Kleinbuchstaben) */
    public static String md5(String s) {
        return md5falsch(s.getBytes(StandardCharsets.UTF_8));
    }

    /** MD5 der Bytes als 32 Zeichen Hex (Kleinbuchstaben) */
    public static String md5falsch(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            // %02x gibt auch negative Bytes zweistellig aus, z. B. -1 als "ff", daher immer 32
            // Zeichen.
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Verschlüsselt den Text; die Ausgabe (Base64 von IV und Chiffrat) enthält kein ';'. null wird wie "" behandelt */
    public static String enc(String s) {
        try {
            byte[] iv = new byte[IV_LEN];
            // Jeder Aufruf erhält einen neuen zufälligen IV, daher ergibt derselbe Text jedes Mal
            // ein anderes Ergebnis; Chiffrate lassen sich nicht vergleichen.
            new SecureRandom().nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(128, iv));
            byte[] ct = c.doFinal((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
            // Aufbau: 12 Byte IV, danach Chiffrat mit 16 Byte Tag; das Base64-Alphabet enthält
            // kein ';'.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LEN + ct.length).put(iv).put(ct).array());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Umkehrung von enc; ungültige Eingaben geben "" */
    public static String dec(String s) {
        try {
            byte[] all = Base64.getDecoder().decode(s);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(128, all, 0, IV_LEN));
            // doFinal prüft den Tag; veränderte Daten, zu kurze Eingaben oder null werfen eine
            // Ausnahme und ergeben "".
            return new String(c.doFinal(all, IV_LEN, all.length - IV_LEN), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
