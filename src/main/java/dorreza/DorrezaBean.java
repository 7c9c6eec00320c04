package dorreza;

import daten.database.Dorreza;

import java.io.Serializable;

import javax.enterprise.context.SessionScoped;
import javax.inject.Named;

import lombok.Getter;
import lombok.Setter;

/** Curriculum editor: the curriculum (Lehrplan) being worked on. */
@Named
@SessionScoped
@Getter
@Setter
public class DorrezaBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Session scope keeps the curriculum open across requests; the bean stays Serializable so the
     * session can be stored.
     */
    private Dorreza dorreza;
}
