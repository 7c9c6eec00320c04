/*
 * Routes user messages either to the current JSF page or, when there is none, to
 * java.util.logging. err, info and warn fix the level, and add maps that level to the matching
 * FacesMessage severity.
 */
package letto.components;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

/** Global FacesMessages; without a FacesContext (threads, main programs) the text is logged. */
public class Msg {

    public static void err(String summary, String detail) {
        add(Level.SEVERE, summary, detail);
    }

    public static void info(String summary, String detail) {
        add(Level.INFO, summary, detail);
    }

    public static void warn(String summary, String detail) {
        add(Level.WARNING, summary, detail);
    }

    private static void add(Level level, String summary, String detail) {
        FacesContext fc;
        try {
            fc = FacesContext.getCurrentInstance();
        } catch (LinkageError e) { // no JSF implementation on the class path (command-line programs)
            fc = null;
        }
        if (fc == null) {
            // Summary and detail are joined with one space, so an empty detail leaves a trailing
            // space.
            Logger.getLogger(Msg.class.getName()).log(level, summary + " " + detail);
            return;
        }
        FacesMessage.Severity severity = level == Level.SEVERE ? FacesMessage.SEVERITY_ERROR
                : level == Level.WARNING ? FacesMessage.SEVERITY_WARN : FacesMessage.SEVERITY_INFO;
        // A null client id makes the message global rather than tied to a component.
        fc.addMessage(null, new FacesMessage(severity, summary, detail));
    }
}
