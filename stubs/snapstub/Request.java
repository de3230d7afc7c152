// Stand-in for the SNAP game server (not the real server); see SnapServer.java.
package snapstub;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in SNAP server: one decoded client request (see Wire for the text).
 */
public final class Request {
    private final SnapServer server;
    private final ClientConnection client;
    private final int type;
    private final int keyIndex;
    private final String sessionId;
    private final String version;
    private final Map<Integer, byte[]> params = new TreeMap<>();

    Request(SnapServer server, ClientConnection client, String text) {
        this.server = server;
        this.client = client;
        Map<String, String> fields = Wire.fields(text);
        type = Integer.parseInt(fields.get("t"));
        keyIndex = fields.containsKey("k") ? Integer.parseInt(fields.get("k")) : 0;
        sessionId = fields.containsKey("s") ? Wire.decode(fields.get("s")) : null;
        version = fields.containsKey("v") ? Wire.decode(fields.get("v")) : null;
        for (Map.Entry<String, String> field : fields.entrySet()) {
            String name = field.getKey();
            if (name.length() > 1 && name.charAt(0) == 'p') {
                params.put(Integer.valueOf(name.substring(1)), Wire.decodeBytes(field.getValue()));
            }
        }
    }

    public SnapServer server() {
        return server;
    }

    /** The connection the request came on. */
    public ClientConnection client() {
        return client;
    }

    public int type() {
        return type;
    }

    public int keyIndex() {
        return keyIndex;
    }

    /** The session id the client sent (web, IMPS or SNAP session id), or null. */
    public String sessionId() {
        return sessionId;
    }

    public String version() {
        return version;
    }

    /**
     * The calling user: the session whose id the request carries, else the session last opened
     * on this connection; null when neither exists.
     */
    public UserSession user() {
        UserSession user = sessionId == null ? null : server.sessionById(sessionId);
        return user != null ? user : client.user();
    }

    public boolean has(int n) {
        return params.containsKey(n);
    }

    /** Parameter n as text, or null when not sent. */
    public String param(int n) {
        byte[] value = params.get(n);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    /** Parameter n as its raw bytes, or null when not sent. */
    public byte[] bytes(int n) {
        return params.get(n);
    }

    /** Parameter n as a number, or fallback when not sent. */
    public int intParam(int n, int fallback) {
        String value = param(n);
        return value == null ? fallback : Integer.parseInt(value.trim());
    }

    public String toString() {
        StringBuilder buf = new StringBuilder("0x" + Integer.toHexString(type));
        for (Integer n : params.keySet()) {
            buf.append(" p").append(n).append('=').append(param(n));
        }
        return buf.toString();
    }
}
