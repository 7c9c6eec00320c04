/*
 * Outcome of a password check; ok() is true only for OK, so an unset result counts as failure.
 */
package letto.login.pam;

public class AuthenticationResult {

    public static enum RESULT {
        OK, SERVER_NOT_FOUND, PASSWORD_FAIL
    }

    public String info = "";
    public String msg = "";
    public RESULT result;

    public boolean ok() {
        return result == RESULT.OK;
    }
}
