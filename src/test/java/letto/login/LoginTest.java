/*
 * Tests Login and SessionManagement on the t7_login database. The cases are first-run
 * administrator creation, wrong and unknown credentials, logout, an LDAP login through an
 * in-memory UnboundID directory, and session counting with token refresh. The database,
 * transaction, ConfigApplication and shared SessionManagement are created once before all tests
 * and shared by them. Faces.start(id) opens a fake request for a session id, and each test's
 * request is released afterwards.
 */
package letto.login;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.List;

import javax.enterprise.inject.Instance;
import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import at.letto.security.LettoToken;
import at.letto.service.LoginService;
import at.letto.service.MicroServiceConfiguration;
import at.letto.tools.ENCRYPT;
import daten.database.Schule;
import daten.database.User;
import letto.config.application.ConfigApplication;
import testsupport.Beans;
import testsupport.Db;
import testsupport.Faces;

class LoginTest {

	static EntityManager em;
	static UserTransaction utx;
	static ConfigApplication ca;
	static SessionManagement sm;

	@BeforeAll
	static void db() throws Exception {
		em = Beans.em("t7_login");
		utx = Beans.utx(em);
		ca = Beans.inject(new ConfigApplication(), em, utx);
		ca.init();
		sm = Beans.inject(new SessionManagement(), ca);
	}

	@AfterAll
	static void drop() throws Exception {
		em.close();
		Db.drop("t7_login");
	}

	@AfterEach
	void noRequest() {
		Faces.start("").release();
	}

	@SuppressWarnings("unchecked")
	static Login login(String name, String password) throws Exception {
		// The Instance proxy answers every method with the shared SessionManagement, so whatever
		// Login asks of the Instance yields sm.
		Login l = Beans.inject(new Login(), em, utx, ca, Proxy.newProxyInstance(Login.class.getClassLoader(),
				new Class<?>[] { Instance.class }, (p, m, a) -> sm));
		l.setName(name);
		l.setPassword(password);
		return l;
	}

	@Test
	void firstRunCreatesTheAdministratorThenLocalPasswordsAndLogout() throws Exception {
		Faces f = Faces.start("s1");
		Login admin = login("admin", "geheim");
		admin.login();
		// With no users yet, a login is sent to the configuration page instead of being refused.
		assertEquals(List.of("/letto/config.jsf"), f.redirects);
		admin.createAdmin();
		assertEquals(Login.UserModes.Global, admin.getCurrentRole());
		assertNull(admin.getSchule());
		assertEquals("/letto/configadmin.jsf", f.redirects.get(1));
		// The administrator's password is stored as the MD5 of the entered one.
		assertEquals(ENCRYPT.md5("geheim"), admin.getUser().getPassword());
		assertEquals(List.of("admin"), sm.getCurrentUsers());
		// Creating the administrator registers session s1 with a token that has not yet expired.
		assertTrue(sm.getSessions().get("s1").getToken().getExpirationDate().after(new Date()));

		Faces f2 = Faces.start("s2");
		Login wrong = login("admin", "falsch");
		wrong.login();
		wrong.createAdmin();
		assertNull(wrong.getUser());
		// A wrong password fails, and createAdmin is refused because a user now exists; each adds
		// one message, and the user stays null.
		assertEquals(List.of("Benutzername oder Passwort ist falsch ", "Es gibt bereits Benutzer "), f2.messages);
		assertEquals(1, sm.getAnzahlUser());
		// An unknown name adds a third message to the same request.
		login("niemand", "geheim").login();
		assertEquals(3, f2.messages.size());

		// Starting a request for s1 again lets logout act on the administrator's own session.
		Faces f3 = Faces.start("s1");
		admin.logout();
		assertTrue(f3.invalidated);
		assertEquals(List.of("/letto/letto/login.jsf"), f3.redirects);
		assertEquals(0, sm.getAnzahlUser());
	}

	@Test
	void ldapUserOfASchoolWhoseConfigurationNamesTheConnector() throws Exception {
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=schule");
		cfg.addAdditionalBindCredentials("uid=anna,dc=schule", "ldap-pw");
		cfg.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override // the directory knows SCHULE\anna as uid=anna,dc=schule, as Active Directory does
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest r) {
				String dn = r.getRequest().getBindDN();
				if (dn.startsWith("SCHULE\\"))
					r.setRequest(new SimpleBindRequest("uid=" + dn.substring(7) + ",dc=schule", r.getRequest().getPassword().getValue()));
			}
		});
		InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(cfg);
		ldap.startListening();
		try {
			Schule s = new Schule();
			s.setName("HTL");
			User u = new User();
			u.setName("anna");
			u.setPassword(ENCRYPT.md5("lokal"));
			u.setSchule(s);
			utx.begin();
			em.persist(s);
			em.persist(u);
			utx.commit();
			// The school's pam value holds three |-separated parts: PAMLDAPKL, the domain SCHULE
			// and the directory URL on its chosen port.
			ConfigApplication.save("pam", "PAMLDAPKL|SCHULE|ldap://127.0.0.1:" + ldap.getListenPort(), s);

			Faces f = Faces.start("s3");
			Login l = login("anna", "lokal");
			l.login();
			assertNull(l.getUser());
			// The local password is not accepted; the message carries the directory's
			// authentication error, so the LDAP bind decides.
			assertTrue(f.messages.get(0).contains("Authentication error"), f.messages.toString());

			l.setPassword("ldap-pw");
			l.login();
			// After a successful bind, the login is tied to the existing local user with that
			// name.
			assertEquals(u.getId(), l.getIdUser());
			assertEquals(Login.UserModes.Lehrer, l.getCurrentRole());
			assertEquals("HTL", l.getSchule().getName());
			assertEquals(List.of("/letto/makeLetto/edit.jsf"), f.redirects);
			assertTrue(l.getSchulAnzahl() >= 1);
			// Removing the session keeps the shared SessionManagement from counting anna in later
			// checks.
			sm.removeSession("s3");
		} finally {
			ldap.shutDown(true);
		}
	}

	@Test
	void sessionsCountUsersAndRefreshTokensThatAreNotLongExpired() throws Exception {
		// A separate instance keeps these counts apart from the shared one.
		SessionManagement s = Beans.inject(new SessionManagement(), ca);
		long now = System.currentTimeMillis();
		s.loginUser(Faces.start("a").session, "anna", new LettoToken("anna", new Date(now + 60_000)));
		// Session b holds a token that expired 20 minutes ago; session c has none.
		s.loginUser(Faces.start("b").session, "anna", new LettoToken("anna", new Date(now - 20 * 60_000)));
		s.loginUser(Faces.start("c").session, "bert", null);
		// Three sessions are counted, but anna's two sessions give one name in the user list.
		assertEquals(3, s.getAnzahlUser());
		assertEquals(List.of("anna", "bert"), s.getCurrentUsers().stream().sorted().toList());

		s.refreshTokens();
		// Only the token still valid is renewed to more than 50 minutes ahead; the expired one
		// stays expired, and c keeps no token.
		assertTrue(s.getSessions().get("a").getToken().getExpirationDate().getTime() > now + 50 * 60_000);
		assertTrue(s.getSessions().get("b").getToken().getExpirationDate().getTime() < now);
		assertNull(s.getSessions().get("c").getToken());

		s.removeSession("a");
		// Removing an unknown id changes nothing, so only a's removal lowers the count to 2.
		s.removeSession("x");
		assertEquals(2, s.getAnzahlUser());

		// the login service fails for one token: no exception ends the timer's run, the other tokens are renewed
		s = Beans.inject(new SessionManagement(), new ConfigApplication() {
			public MicroServiceConfiguration getMicroServiceConfiguration() {
				return new MicroServiceConfiguration() {
					public LoginService getLoginService() {
						return new LoginService() {
							public LettoToken jwtRefresh(LettoToken t, String secret) {
								if (t.getUsername().equals("bert")) throw new IllegalStateException("Login-Service nicht erreichbar");
								return super.jwtRefresh(t, secret);
							}
						};
					}
				};
			}
		});
		for (String u : List.of("anna", "bert", "carl"))
			s.loginUser(Faces.start(u).session, u, new LettoToken(u, new Date(now + 60_000)));
		s.refreshTokens();
		for (String u : List.of("anna", "bert", "carl"))
			assertEquals(!u.equals("bert"), s.getSessions().get(u).getToken().getExpirationDate().getTime() > now + 50 * 60_000, u);
	}
}
