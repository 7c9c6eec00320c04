package letto;

import java.io.Serializable;

import javax.el.ELContext;
import javax.enterprise.context.SessionScoped;
import javax.faces.context.FacesContext;
import javax.inject.Named;

import letto.login.Login;

/** Remembers the last view and the bean method that builds it, to return there later. */
@Named("moodle")
@SessionScoped
public class moodle implements Serializable {

    private static final long serialVersionUID = 1L;

    private String view = "";
    private String bean = "";
    private String method = "";
    private String param = "";

    /** view name (page without .jsf, "" = editor), EL bean name, method name and its String parameter */
    public void setViewName(String view, String bean, String method, String param, Object... params) {
        this.view = view;
        this.bean = bean;
        this.method = method;
        this.param = param;
    }

    /**
     * Maps null to "" so EL parameters never pass null.
     */
    public static String param(String p) {
        return p == null ? "" : p;
    }

    /** replays #{bean.method(param)} and redirects to the recorded view, or to the editor */
    public void navToOldTreeLink() {
        // With no recorded view, the editor opens and nothing is replayed.
        if (view.isEmpty()) {
            Login.redirect("makeLetto/edit.jsf");
            return;
        }
        if (!bean.isEmpty() && !method.isEmpty()) {
            FacesContext fc = FacesContext.getCurrentInstance();
            ELContext el = fc.getELContext();
            // Example: bean "lettoWeb" and method "show" give #{lettoWeb.show}, invoked with param
            // as its one String argument.
            fc.getApplication().getExpressionFactory()
                    .createMethodExpression(el, "#{" + bean + "." + method + "}", null, new Class<?>[] { String.class })
                    .invoke(el, new Object[] { param });
        }
        // The view is relative to the context root, e.g. "makeLetto/edit" becomes
        // makeLetto/edit.jsf.
        Login.redirect(view + ".jsf");
    }
}
