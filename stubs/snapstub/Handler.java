// Stand-in for the SNAP game server (not the real server); see SnapServer.java.
package snapstub;

/**
 * Stand-in SNAP server: answers one request type. Registered with SnapServer.register(type,
 * handler); runs on a thread of its own per request, so it may wait (e.g. a long poll).
 */
public interface Handler {
    /**
     * Fills the reply from the request. A failure is answered with reply.error(code, message);
     * a thrown exception is answered with error 500.
     */
    void handle(Request request, Reply reply) throws Exception;
}
