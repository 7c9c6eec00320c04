/*
 * Serializable login token with final fields, pairing a user name with its expiry time.
 */
package at.letto.security;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Anmelde-Token: Benutzername und Ablaufzeit */
@Getter @AllArgsConstructor
public class LettoToken implements Serializable {
    private final String username;
    /**
     * When the token stops being valid.
     */
    private final Date expirationDate;
}
