/*
 * Tracks logged-in users as a map from HTTP session id to UserSession and renews their tokens in
 * the background. init starts a Timer that runs refreshTokens every five minutes and destroy
 * cancels it; loginUser adds or replaces an entry, removeSession drops it, and getAnzahlUser and
 * getCurrentUsers read the map. The map is a ConcurrentHashMap, so the timer thread can iterate it
 * while request threads add and remove entries.
 */
package letto.login;

import at.letto.LeTToLogger;
import at.letto.security.LettoToken;
import at.letto.service.MicroServiceConfiguration;
import at.letto.tools.rest.MsgException;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;
import javax.servlet.http.HttpSession;

import letto.config.application.ConfigApplication;

import lombok.Data;

/**
 * Verzeichnis der aktuell eingeloggten User
 */
@Singleton
@Data
public class SessionManagement implements Serializable {

    @Inject
    private ConfigApplication configApplication;

    /**
     * Keyed by HTTP session id, so several sessions of one user are separate entries.
     */
    private Map<String, UserSession> sessions = new ConcurrentHashMap<>();

    private static final int refreshTime = 5;

    private transient Timer timer;

    /**
     * Token Refresh Interval aktivieren
     */
    @PostConstruct
    public void init() {
        timer = new Timer();
        // 5 * 60 * 1000 = 300000 ms, used as both the first delay and the period.
        long delay = refreshTime * 60 * 1000; // alle 5 Minuten
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                refreshTokens();
            }
        }, delay, delay);
    }

    /**
     * Token Refresh beenden, wenn die Anwendung endet
     */
    @PreDestroy
    public void destroy() {
        if (timer != null) timer.cancel();
    }

    /**
     * alle Tokens aller User lt. Prüfungszeit im Hintergrund erneuern
     */
    public void refreshTokens() {

        MicroServiceConfiguration mc = configApplication.getMicroServiceConfiguration();
        // Without a microservice configuration no token is refreshed in this run.
        if (mc == null) return;

        Date d = new Date();
        // alle sessions durchlaufen
        for (UserSession s : sessions.values()) {
            if (s.getToken() != null) {
                Calendar c = Calendar.getInstance();
                c.setTime(s.getToken().getExpirationDate());
                c.add(Calendar.MINUTE, 10);
                // Refreshes tokens that are still valid or expired less than 10 minutes ago; one
                // that expired 12 minutes ago is skipped.
                if (c.getTime().after(d)) {
                    // Token neu erzeugen; schlägt das fehl, bleibt das Token und der nächste Lauf versucht es wieder
                    try {
                        LettoToken token = mc.getLoginService().jwtRefresh(s.getToken(), mc.getJwtSecret());
                        s.setToken(token);
                    } catch (RuntimeException e) {
                        LeTToLogger.logLoginLogger("Token-Refresh-" + s.getUser() + " fehlgeschlagen: " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Token des eingeloggten Users in die sessionList eintragen
     */
    public void loginUser(HttpSession session, String name, LettoToken token) {
        if (session == null) throw new MsgException("errSessionNotFound");
        // Any earlier entry for this session id is replaced, and the login time is the current
        // time.
        sessions.put(session.getId(), new UserSession(session, null, null, new Date()));
        UserSession userSession = sessions.get(session.getId());
        if (userSession == null) throw new MsgException("errSessionNotFound");
        userSession.setToken(token);
        userSession.setUser(name);
    }

    /**
     * User aus der Session-List entfernen
     */
    public void removeSession(String id) {
        // Unknown ids are ignored; a known one is logged with its user name before removal.
        if (sessions.containsKey(id)) {
            LeTToLogger.logLoginLogger("Logout-" + sessions.get(id).getUser());
            sessions.remove(id);
        }
    }

    /**
     * Anzahl der angemeldeten User ermitteln
     * 
     * @return Anzahl der angemeldeten User
     */
    public int getAnzahlUser() {
        return sessions.size();
    }
    
    public List<String> getCurrentUsers(){
    	// Distinct names, so a user with two sessions appears once here but counts twice in
    	// getAnzahlUser.
    	return sessions.values().stream().map(u-> u.getUser()).distinct().collect(Collectors.toList());
    }

}
