// Stand-in for the external login micro-service: renews tokens locally, without signing.
package at.letto.service;

import at.letto.security.LettoToken;

import java.util.Date;

public class LoginService {

    /** Token nach der Anmeldung, gültig bis jetzt + 1 Stunde */
    public LettoToken jwtLogin(String username, String secret) {
        return new LettoToken(username, new Date(System.currentTimeMillis() + 3600_000L));
    }

    /** Neues Token für denselben Benutzer, gültig bis jetzt + 1 Stunde */
    public LettoToken jwtRefresh(LettoToken token, String secret) {
        return new LettoToken(token.getUsername(), new Date(System.currentTimeMillis() + 3600_000L));
    }
}
