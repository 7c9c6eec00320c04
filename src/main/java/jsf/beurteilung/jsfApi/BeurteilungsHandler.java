package jsf.beurteilung.jsfApi;

import java.io.Serializable;
import java.util.Date;

import javax.enterprise.context.SessionScoped;
import javax.inject.Named;

import lombok.Getter;

/** State of the class-assessment page: the teacher class shown, its date and whether the summary (global) view is on. */
@Named
@SessionScoped
public class BeurteilungsHandler implements Serializable {

    private static final long serialVersionUID = 1L;

    @Getter
    private Boolean global;
    @Getter
    private int idLk;
    /**
     * Has no getter; it is only set together with the class.
     */
    private Date datum;

    public void setLehrerKlasse(int idLk, Date datum, boolean global) {
        this.idLk = idLk;
        this.datum = datum;
        this.global = global;
    }
}
