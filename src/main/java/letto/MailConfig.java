/*
 * View-scoped bean "mail" that edits the mail settings stored under the key "mailParams" through
 * ConfigBean. On construction init parses the stored string into props, the free-form parameters,
 * plus the from, username and pwd fields. The page edits these values, addProperty and delProperty
 * change props, and saveConfig serializes everything back with propertiesToString. sendMail builds
 * the same string from the current, possibly unsaved, values and passes it with recipient, subject
 * and body to Mailsystem, but only when recipient and body are not empty.
 */
package letto;

import at.letto.tools.ENCRYPT;

import java.io.Serializable;
import java.util.LinkedHashMap;

import javax.annotation.PostConstruct;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;

import letto.components.Msg;

import melnoRa.dialoge.ConfigBean;

@Named("mail")
@ViewScoped
public class MailConfig implements Serializable {

    /**
     * bearbeitet die Mailkonfiguration
     * MailConfigs werden über den ConfigBean gespeichert
     */

    private static final long serialVersionUID = 7824988843056992688L;

    /**
     * init reads from conf, so props stays null until the bean has been constructed.
     */
    @Inject private ConfigBean conf;

    // Konfiguration
    private LinkedHashMap<String,String> props;
    private String from = "";
    private String username = "";
    private String pwd = "";
    /**
     * Held for the page; this class never reads newParam or newVal itself.
     */
    private String newParam="";
    private String newVal="";

    // Mailversand
    private String to = "";
    private String sub = "";
    private String msg = "";

    public void saveConfig() {
        conf.set("mailParams", propertiesToString(props), null);
    }

    public void addProperty(String name, String value) {
        props.put(name,value);
    }

    public void delProperty(String name) {
        props.remove(name);
    }

    public void sendMail() {
        if (to.isEmpty()) {
            Msg.err("Der Mail-Empfänger ist nicht gesetzt!", "Das Versenden der Mail wird abgebrochen");
            return;
        }
        if (msg.isEmpty()) {
            Msg.err("Der Inhalt der Mail ist leer!", "Das Versenden der Mail wird abgebrochen");
            return;
        }
        // The settings string is built from the values on screen, so a test mail can be sent
        // before saveConfig.
        Mailsystem.sendMail(propertiesToString(props), to, sub,msg);
    }

    /**
     * For example props {host=smtp, port=25}, from "a" and username "u" give
     * "host=smtp;port=25;from=a;username=u;pwd=…;" with the encrypted password.
     */
    public String propertiesToString(LinkedHashMap<String,String> props) {
        String ret = "";
        for (Object key : props.keySet()) {
            ret+=key+"="+props.get(key)+";";
        }
        ret+="from="+from+";";
        ret+="username="+username+";";
        // Only the password is stored encrypted; getProperties decrypts it with ENCRYPT.dec.
        ret+="pwd="+ENCRYPT.enc(pwd)+";";
        return ret;
    }

    /**
     * Splitting with limit 2 keeps "=" inside values, so "url=a=b" gives key "url" and value
     * "a=b". Segments without "=", such as the empty one after the final ";", are dropped. The
     * keys from, pwd and username set fields instead of entering the map, so they are not
     * duplicated after a save and reload.
     */
    public LinkedHashMap<String, String> getProperties(String propsString){
        LinkedHashMap<String, String> props = new LinkedHashMap<>();
        for (String x : propsString.split(";")) {
            String y[] = x.split("=", 2);
            if (y.length > 1) {
                if (y[0].equals("from")) {
                    from = y[1];
                }
                else if (y[0].equals("pwd")) {
                    pwd = ENCRYPT.dec(y[1]);
                }
                else if (y[0].equals("username")) {
                    username = y[1];
                }
                else {
                    props.put(y[0], y[1]);
                }
            }
        }
        return props;
    }

    @PostConstruct
    public void init() {
        props = getProperties(conf.get("mailParams"));
    }

    public LinkedHashMap<String, String> getProps() {
        return props;
    }

    public void setProps(LinkedHashMap<String, String> props) {
        this.props = props;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getNewParam() {
        return newParam;
    }

    public void setNewParam(String newParam) {
        this.newParam = newParam;
    }

    public String getNewVal() {
        return newVal;
    }

    public void setNewVal(String newVal) {
        this.newVal = newVal;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getSub() {
        return sub;
    }

    public void setSub(String sub) {
        this.sub = sub;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
