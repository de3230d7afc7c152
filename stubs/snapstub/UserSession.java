// Stand-in for the SNAP game server (not the real server); see SnapServer.java.
package snapstub;

import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in SNAP server: one logged-in user, with the session ids handed to the client, the
 * events waiting for the client's next event poll (0x03), and per-area data of the session.
 */
public final class UserSession {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String userName;
    private final int userId;
    private final String webSessionId = newId("w");
    private final String impsSessionId = newId("i");
    private final String snapSessionId = newId("s");
    private final Deque<Reply> events = new ArrayDeque<>();
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();

    UserSession(String userName, int userId) {
        this.userName = userName;
        this.userId = userId;
    }

    private static String newId(String prefix) {
        return prefix + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
    }

    public String userName() {
        return userName;
    }

    public int userId() {
        return userId;
    }

    public String webSessionId() {
        return webSessionId;
    }

    public String impsSessionId() {
        return impsSessionId;
    }

    public String snapSessionId() {
        return snapSessionId;
    }

    boolean hasId(String id) {
        return id.equals(webSessionId) || id.equals(impsSessionId) || id.equals(snapSessionId);
    }

    /** Data an area keeps for this session (e.g. presence). */
    public Map<String, Object> attributes() {
        return attributes;
    }

    /** Queues an event (an item list with at least "id") for the user's next event poll. */
    public void postEvent(Reply event) {
        synchronized (events) {
            events.addLast(event);
            events.notifyAll();
        }
    }

    /**
     * Waits until at least minEvents (at least 1) events are queued or maxWaitMillis has passed,
     * then takes every queued event; the list is empty when none came.
     */
    public List<Reply> takeEvents(int minEvents, long maxWaitMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + maxWaitMillis;
        synchronized (events) {
            long left;
            while (events.size() < Math.max(1, minEvents) && (left = end - System.currentTimeMillis()) > 0) {
                events.wait(left);
            }
            List<Reply> taken = new ArrayList<>(events);
            events.clear();
            return taken;
        }
    }
}
