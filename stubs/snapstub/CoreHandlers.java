// Stand-in for the SNAP game server (not the real server); see SnapServer.java.
package snapstub;

/**
 * Stand-in SNAP server: connect (0x00), answered with an empty reply, and time (0x62), the
 * server clock (SnapServer.time(), offsettable).
 */
final class CoreHandlers {
    private CoreHandlers() {
    }

    static void install(SnapServer server) {
        server.register(0x00, (request, reply) -> { });
        server.register(0x62, (request, reply) -> reply.set("time", request.server().time()));
    }
}
