/*
 * Maps each import-file encoding to its standard Java Charset.
 */
package at.letto.data.dto.enums;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import lombok.Getter;

/** Zeichenkodierung einer Importdatei */
public enum Encoding {
    UTF8(StandardCharsets.UTF_8), ISO8859_1(StandardCharsets.ISO_8859_1);

    /**
     * Fixed for each constant; Lombok generates getCharset.
     */
    @Getter private final Charset charset;

    Encoding(Charset charset) {
        this.charset = charset;
    }
}
