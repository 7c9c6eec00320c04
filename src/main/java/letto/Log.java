/*
 * Writes timestamped lines to log files and pairs the start and end entries of timed operations.
 * MsgFull hands out ids from a counter and keeps each start time in a concurrent map until the
 * matching end call removes it. Both entries go through lettoLog, which appends to the named file.
 */
package letto;

import daten.database.User;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Appends log lines to files in LETTO_LOG_DIR (default java.io.tmpdir). */
public class Log {

    /**
     * Ids start at 1 and stay unique for the life of the JVM.
     */
    private static final AtomicInteger lastId = new AtomicInteger();
    private static final Map<Integer, Long> started = new ConcurrentHashMap<>();

    /** idLog null: starts a timed entry and returns its id; otherwise ends entry idLog with its duration */
    public static int MsgFull(String tag, Integer idLog, User user, String info) {
        String who = user == null ? "-" : user.getName();
        if (idLog == null) {
            int id = lastId.incrementAndGet();
            started.put(id, System.currentTimeMillis());
            lettoLog("letto.log", id + " start " + tag + " " + who + " " + info);
            return id;
        }
        // remove both reads and frees the start time; an unknown or already ended id is logged
        // without a duration.
        Long t = started.remove(idLog);
        lettoLog("letto.log", idLog + " end " + tag + " " + who + " " + info
                + (t == null ? "" : " " + (System.currentTimeMillis() - t) + "ms"));
        return idLog;
    }

    /**
     * The method is synchronized so that lines from concurrent callers in this JVM are appended
     * whole and not interleaved.
     */
    public static synchronized void lettoLog(String logFile, String line) {
        String d = System.getenv("LETTO_LOG_DIR");
        Path dir = Paths.get(d != null ? d : System.getProperty("java.io.tmpdir"));
        try {
            Files.createDirectories(dir);
            Files.write(dir.resolve(logFile), (new Date() + " " + line + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // A failed write goes to java.util.logging together with the lost line instead of
            // being thrown.
            Logger.getLogger(Log.class.getName()).log(Level.WARNING, line, e);
        }
    }
}
