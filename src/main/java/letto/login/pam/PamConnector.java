/*
 * One password-check back end; Login.check chooses the implementation from the school's pam
 * setting.
 */
package letto.login.pam;

public interface PamConnector {

    AuthenticationResult checkPassword(String user, String password);
}
