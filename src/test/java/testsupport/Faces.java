/*
 * A FacesContext for one test request that start makes current, so bean code calling
 * FacesContext.getCurrentInstance() gets it. Messages, redirects and session invalidation land in
 * public fields for the test to check. Request parameters come from the params map, and the
 * session is a proxy that knows only its id. Call start before the bean runs and release
 * afterwards.
 */
package testsupport;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.application.FacesMessage;
import javax.faces.context.ExternalContext;
import javax.faces.context.ExternalContextWrapper;
import javax.faces.context.FacesContext;
import javax.faces.context.FacesContextWrapper;
import javax.servlet.http.HttpSession;

/** The FacesContext of one request to http://localhost/letto: keeps messages, redirects, the session and its end. */
public class Faces extends FacesContextWrapper {

	public final List<String> messages = new ArrayList<>();
	public final List<String> redirects = new ArrayList<>();
	public final Map<String, String> params = new HashMap<>();
	public final HttpSession session;
	public boolean invalidated;

	private final ExternalContext ec = new ExternalContextWrapper() {
		public String getRequestContextPath() { return "/letto"; }
		public String getRequestServerName() { return "localhost"; }
		// The same session comes back whether or not create is set, never null.
		public Object getSession(boolean create) { return session; }
		public void invalidateSession() { invalidated = true; }
		public void redirect(String url) { redirects.add(url); }
		public Map<String, String> getRequestParameterMap() { return params; }
	};

	/** a request of the HTTP session with this id */
	public static Faces start(String sessionId) {
		Faces f = new Faces(sessionId);
		// setCurrentInstance is the protected static hook of FacesContext that getCurrentInstance
		// reads.
		setCurrentInstance(f);
		return f;
	}

	private Faces(String sessionId) {
		// The proxy answers getId with the given id; every other HttpSession method returns null.
		session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpSession.class },
				(p, m, a) -> m.getName().equals("getId") ? sessionId : null);
	}

	public ExternalContext getExternalContext() { return ec; }

	/**
	 * A summary "Fehler" with detail "x" is kept as "Fehler x"; a missing detail appears as
	 * "null".
	 */
	public void addMessage(String clientId, FacesMessage m) { messages.add(m.getSummary() + " " + m.getDetail()); }

	/**
	 * Without release, the context would stay current for later tests.
	 */
	public void release() { setCurrentInstance(null); }
}
