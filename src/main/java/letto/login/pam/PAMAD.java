/*
 * Checks a password by binding to an LDAP server with the user's credentials, using connection
 * options read from a semicolon-separated parameter string. The constructor fills the shared env
 * table and records in initResult whether a URL was given. checkPassword then adds principal and
 * credentials to that same table and reports OK only when both the bind and a read of the root
 * entry succeed.
 */
package letto.login.pam;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import letto.login.pam.AuthenticationResult.RESULT;

public class PAMAD implements PamConnector{
	
	 /**
	  * Prefix placed before every user name to form the principal; after construction it is either
	  * empty or ends in a backslash or slash.
	  */
	 String domain="";
	 Hashtable<String, String> env = new Hashtable<String, String>();
	 
	 private AuthenticationResult initResult=new AuthenticationResult();

	
	
	public PAMAD(String domain, String url,String parameters) {
		super();
		
		if (domain==null) domain="";
		if (url==null) url="";
		if (parameters==null) parameters="";
		
		
		// sicherstellen , dass der domain mit \ beendet wird
		domain=""+domain.trim();
		// Adds a backslash only to a non-empty prefix that has no separator: "DOM" becomes "DOM\",
		// while "DOM/" and "" are kept as they are.
		if ( !domain.endsWith("\\") && !domain.endsWith("/"))  {
			if (domain.length()>0)
		       this.domain=domain+"\\";
			else
			   this.domain=domain;
		}
		else
			this.domain=domain;
		
	    url=""+url.trim();
		parameters=""+parameters.trim();
		
		
		initResult.info="PAM-LDAP: url:"+url;
		
		// Basis-Parameter
		env = new Hashtable<String, String>();
	     env.put(Context.INITIAL_CONTEXT_FACTORY,"com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL,url );
		
				
		
		
		
		// zusätzliche Parameter
		//Nutzmäßig vom Format SECURITY_AUTHENTICATION=PLAIN;REFERRAL=follow;... 
		String par[]=parameters.split(";");
		for (String p : par) {
			// Only entries with exactly one '=' are used, so "a=b=c", entries without '=' and the
			// single empty entry from an empty string are skipped; names are upper-cased but not
			// trimmed.
			String[] px = p.split("=");
			if ( px.length==2) {
				String name=px[0].toUpperCase();
				String wert=px[1];
				// Unknown names are ignored. For example, "REFERRAL=follow;auth=simple" sets
				// referral to follow and the authentication mechanism to simple, and appends both
				// to info.
				switch (name) {
				  case "REFERRAL"					   : env.put(Context.REFERRAL, wert); 				   initResult.info+=" REFERRAL:"+wert; 		 		  break;
				  case "BINARY": case "ATTRIBUTES_BINARY": 
					  case "JAVA.NAMING.LDAP.ATTRIBUTES.BINARY":   	     env.put("java.naming.ldap.attributes.binary", wert);   			   initResult.info+=" ATTRIBUTES_BINARY:"+wert; 
					  break;
				  case "SECURITY_PROTOCOL"			   : env.put("java.naming.security.protocol", wert);   			   	 initResult.info+=" SECURITY_PROTOCOL:"+wert; 			  break;
				  case "SOCKET": case "FACTORY_SOCKET": 
					  case "JAVA.NAMING.LDAP.FACTORY.SOCKET":   			   env.put("java.naming.ldap.factory.socket", wert);   			   initResult.info+=" FACTORY_SOCKET:"+wert; 
					  break;
				  case "SECURITY_AUTHENTICATION": 
					  case "AUTH":              		   env.put("java.naming.security.authentication", wert);   			  initResult.info+=" SECURITY_AUTHENTICATION:"+wert; 	  break;
			}
		  }
		}
				
				
		
				
		
	
		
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
		result.info=initResult.info+" user:"+user;
		
		// When the constructor found no URL, the stored initResult object itself is returned,
		// without the user in info.
		if ( !initResult.ok()) {
			result=initResult;
		}
		// ein leeres Passwort würde als anonymer Bind akzeptiert
		else if ("".equals(password)) {
			result.msg="Authentication error : empty password";
			result.result=RESULT.PASSWORD_FAIL;
		}
		else {
		
			try {
				     // Overwrites the principal and credentials left in env by any earlier call; a
				     // null password makes Hashtable.put throw a NullPointerException, which ends
				     // in the generic error branch below.
				     env.put(Context.SECURITY_PRINCIPAL, domain+user);
				     env.put(Context.SECURITY_CREDENTIALS, password);
				     
				     DirContext ctx = new InitialDirContext(env);
			
					 try {
						 // Creating the context performs the bind; reading the root entry's
						 // attributes confirms the connection is usable, and the finally block
						 // closes the context even if the read fails.
						 ctx.getAttributes("", null);
					 } finally {
						 ctx.close();
					 }
					 result.msg="ACCEPTED";
					 result.result=RESULT.OK;
					 
		         } catch (Exception e) {
		        	 if ( e instanceof NamingException) {
		        		 result.msg="Authentication error :"+e.getLocalizedMessage();
		        	 }
		        	 else
		        	 	 result.msg="unknown Authentication error :"+e.toString();
		        	 
		        	 result.result=RESULT.PASSWORD_FAIL;
		         }
			
		}
		
		return result;
	}

}
