package testsupport;

import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.when;

import java.util.List;
import java.util.stream.Collectors;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

import org.primefaces.PrimeFaces;

/** JSF for bean tests: a mock FacesContext of a request to https://localhost/letto and a mock PrimeFaces. */
public abstract class MockFaces extends FacesContext {

	/**
	 * Extends FacesContext only to reach its protected setCurrentInstance; both mocks are static,
	 * and each install replaces them for all tests.
	 */
	public static FacesContext context;
	public static PrimeFaces pf;
	/**
	 * Taken when the class loads, before install replaces it.
	 */
	private static final PrimeFaces ORIGINAL = PrimeFaces.current();

	public static void install() {
		// Deep stubs make chained calls such as getExternalContext() return mocks instead of null.
		context = mock(FacesContext.class, RETURNS_DEEP_STUBS);
		when(context.getExternalContext().getRequestContextPath()).thenReturn("/letto");
		when(context.getExternalContext().getRequestServerName()).thenReturn("localhost");
		setCurrentInstance(context);
		pf = mock(PrimeFaces.class, RETURNS_DEEP_STUBS);
		PrimeFaces.setCurrent(pf);
	}

	/** Back to no FacesContext and the real PrimeFaces. */
	public static void uninstall() {
		setCurrentInstance(null);
		PrimeFaces.setCurrent(ORIGINAL);
	}

	/** Summaries of the messages the beans gave so far (Msg, FacesMessage). */
	public static List<String> messages() {
		// Read from the calls recorded on the current mock, so only messages since the last
		// install count.
		return mockingDetails(context).getInvocations().stream().filter(i -> i.getMethod().getName().equals("addMessage"))
				.map(i -> ((FacesMessage) i.getArgument(1)).getSummary()).collect(Collectors.toList());
	}
}
