/*
 * One registered login: the HTTP session, user name, token and login time; Lombok generates
 * accessors and equality.
 */
package letto.login;

import at.letto.security.LettoToken;

import java.util.Date;

import javax.servlet.http.HttpSession;

import lombok.AllArgsConstructor;
import lombok.Data;

/** One logged-in HTTP session in SessionManagement. */
@Data
@AllArgsConstructor
public class UserSession {
    private HttpSession session;
    private String user;
    private LettoToken token;
    private Date loginTime;
}
