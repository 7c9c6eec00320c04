/*
 * Checks a password against an Active Directory server on port 389 by opening an LDAP context with
 * DIGEST-MD5 authentication. The constructor builds a fixed environment and records in initResult
 * whether a server name was given. checkPassword adds the user name unchanged as principal and
 * counts a successful bind as OK.
 */
package letto.login.pam;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import letto.login.pam.AuthenticationResult.RESULT;

public class PAMActiveDirectory implements PamConnector{
	
	 Hashtable<String, String> env = new Hashtable<String, String>();
	 
	 private AuthenticationResult initResult=new AuthenticationResult();

	
	public PAMActiveDirectory(String server) {
		super();
		
		if (server==null) server="";
		server=server.trim();
		
		env = new Hashtable<String, String>();
	    env.put("java.naming.factory.initial","com.sun.jndi.ldap.LdapCtxFactory");
	    env.put("java.naming.security.authentication", "DIGEST-MD5");
	    env.put("java.naming.referral", "follow");
	    // These two attributes are returned as byte arrays instead of strings.
	    env.put("java.naming.ldap.attributes.binary", "objectGUID objectSid");
		env.put(Context.PROVIDER_URL, "LDAP://"+server+":389");
		
		initResult.info="AD-Login: Server:"+env.get(Context.PROVIDER_URL);
		
		
	    // einfache Vroberprüfung: ohne Server ist die URL "LDAP://:389" und nie leer
		if (server.length()<1 || env.get(Context.PROVIDER_URL)==null
			|| env.get(Context.PROVIDER_URL).trim().length()<1
			   ) {
			initResult.result=RESULT.SERVER_NOT_FOUND;
		}
		else {
		    initResult.result=RESULT.OK;
		}
	
	}
	
	
	@Override
	public AuthenticationResult checkPassword(String user, String password) {
		
		AuthenticationResult result=new AuthenticationResult();
		result.info="AD-Login: Server:"+env.get(Context.PROVIDER_URL)+"  user:"+user;
		
		// A missing server returns the stored initResult object itself.
		if ( !initResult.ok()) {
			result=initResult;
		}
		// ein leeres Passwort würde als anonymer Bind akzeptiert
		else if ("".equals(password)) {
			result.msg="Login-failure : empty password";
			result.result=RESULT.PASSWORD_FAIL;
		}
		
	    else try {

	    	// Each call overwrites the principal and credentials in the shared env; a null
	    	// password makes Hashtable.put throw, which is reported as PASSWORD_FAIL.
	    	env.put(Context.SECURITY_PRINCIPAL, user);
	    	env.put(Context.SECURITY_CREDENTIALS, password);

	    	// Constructing the context performs the bind; the context is closed at once, and msg
	    	// stays unset on success.
	    	LdapContext dc = new InitialLdapContext(env, null);
	    	
	    	
			 dc.close();
		  
	    	
	    	result.result=RESULT.OK;
	    	
        } catch (Exception e) {
        	if ( e instanceof NamingException) {
        		result.msg="Login-failure :"+e.getLocalizedMessage();
        	}
        	else
        	 	result.msg="Login-exeption :"+e.toString();
        	
        	result.result=RESULT.PASSWORD_FAIL;
        }
		
		
		return result;
	}

}
