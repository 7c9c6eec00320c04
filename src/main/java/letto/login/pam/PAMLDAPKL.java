/*
 * Checks a password by a simple LDAP bind, with the user name prefixed by a normalised domain. The
 * constructor builds the environment and records in initResult whether a URL was given.
 * checkPassword adds principal and credentials, binds, reads the root entry and maps the outcome
 * to OK or PASSWORD_FAIL.
 */
package letto.login.pam;

import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import letto.login.pam.AuthenticationResult.RESULT;

public class PAMLDAPKL implements PamConnector{
	
	 String domain="";
	 Hashtable<String, String> env = new Hashtable<String, String>();
	 
	 private AuthenticationResult initResult=new AuthenticationResult();

	
	
	public PAMLDAPKL(String domain,String url) {
		super();
		
		if (domain==null) domain="";
		if (url==null) url="";
		
		
		// sicherstellen , dass der domain mit \ beendet wird
		domain=""+domain.trim();
		// "DOM" becomes "DOM\"; a prefix already ending in \ or /, and an empty prefix, are kept
		// as they are.
		if ( !domain.endsWith("\\") && !domain.endsWith("/"))  {
			if (domain.length()>0)
		       this.domain=domain+"\\";
			else
			   this.domain=domain;
		}
		else
			this.domain=domain;
		
	    
	    
		
		
	     env = new Hashtable<String, String>();
	     env.put(Context.INITIAL_CONTEXT_FACTORY,"com.sun.jndi.ldap.LdapCtxFactory");
	     env.put("java.naming.security.authentication", "simple");

		// The URL is stored untrimmed; the check below trims it only to test whether it is empty.
		env.put(Context.PROVIDER_URL,url );
		
		initResult.info="LDAP-Login: url:"+env.get(Context.PROVIDER_URL);
		
		

	    // einfache Vroberprüfung
		if (env.get(Context.PROVIDER_URL)==null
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
		result.info="LDAP-Login: url:"+env.get(Context.PROVIDER_URL)+"  principal:"+domain+user;
		
		if ( !initResult.ok()) {
			result=initResult;
		}
		// ein leeres Passwort würde als anonymer Bind akzeptiert
		else if ("".equals(password)) {
			result.msg="Authentication error: empty password";
			result.result=RESULT.PASSWORD_FAIL;
		}
		else {
		
			try {
		
			     // Overwrites credentials left in the shared env by an earlier call; a null
			     // password makes Hashtable.put throw a NullPointerException, which is caught
			     // below.
			     env.put(Context.SECURITY_PRINCIPAL, domain+user);
	             env.put(Context.SECURITY_CREDENTIALS, password);
	         
	            
	             DirContext ctx = new InitialDirContext(env);

			     try {
			    	 // The bind happens when the context is created; this read of the root entry
			    	 // checks the connection, and the finally block closes the context either way.
			    	 ctx.getAttributes("", null);
			     } finally {
			    	 ctx.close();
			     }
				 result.msg="ACCEPTED";
				 result.result=RESULT.OK;

		     } catch (Exception e) {
		    	 // AuthenticationException is a subclass of NamingException, so it must be tested
		    	 // first to get its own message; any other failure, including network errors, also
		    	 // yields PASSWORD_FAIL.
		    	 if ( e instanceof AuthenticationException) {
		    		 result.msg="Authentication error: "+e.getLocalizedMessage();
		    	 }
		    	 else if ( e instanceof NamingException) {
		    		 result.msg="Naming error :"+e.getLocalizedMessage();
		    	 }
		    	 else
		    	 	 result.msg="unknown Authentication error :"+e.toString();
		    		 
		    	 result.result=RESULT.PASSWORD_FAIL;
		     }
			
		}
		
		return result;
	}

}
