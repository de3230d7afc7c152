// Stand-in for the SNAP game server (not the real server); see SnapServer.java.
package snapstub;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the SNAP game server that the phone client (com.nokia.sm.net.ServerComm)
 * talks to: a plain JDK program listening on 127.0.0.1, speaking the client's frames and texts
 * (see Wire). Each request type is answered by a Handler registered for it; a type without one
 * gets error 501.
 *
 * Adding an area (accounts, buddies, rankings, assets): a class in this package whose static
 * install(SnapServer) registers a Handler per request type (see CoreHandlers), called from the
 * constructor. A handler reads the parameters with request.param(n) / intParam(n, fallback) /
 * bytes(n), finds the caller with request.user() (a UserSession: login opens one with
 * openSession(name) and client().setUser), fills the Reply (set, add for list elements, error),
 * and queues events for a user with postEvent(name, event); the event poll takes them with
 * UserSession.takeEvents(min, maxMillis). The clock for every handler is now() / time().
 *
 * Start: java -cp <classes> snapstub.SnapServer [port]   (port 8976 by default, 0 = any free)
 * Clock: -Dsnapstub.clockOffset=<milliseconds> moves the server clock (time(), now()).
 * Content: -Dsnapstub.content=<file> (main: stubs/snapstub/content.txt) is served as assets (Content).
 */
public class SnapServer {
    public static final int DEFAULT_PORT = 8976;
    /** The error code for a request type without a handler. */
    public static final int NOT_SUPPORTED = 501;

    private final int requestedPort;
    private final Map<Integer, Handler> handlers = new ConcurrentHashMap<>();
    private final Set<ClientConnection> clients = ConcurrentHashMap.newKeySet();
    private final List<UserSession> sessions = new ArrayList<>();
    private final AtomicInteger connections = new AtomicInteger();
    private final AtomicInteger userIds = new AtomicInteger(1000);
    private volatile long clockOffset = Long.getLong("snapstub.clockOffset", 0L);
    private volatile boolean logging;
    private ServerSocket serverSocket;

    /**
     * @param port the port to listen on; 0 takes any free one (see getPort)
     */
    public SnapServer(int port) {
        this.requestedPort = port;
        CoreHandlers.install(this);
        Accounts.install(this);
        Buddies.install(this);
        Assets.install(this);
        Content.install(this);
        Rankings.install(this);
    }

    public static void main(String[] args) throws IOException {
        if (System.getProperty("snapstub.content") == null) {
            System.setProperty("snapstub.content", "stubs/snapstub/content.txt");
        }
        SnapServer server = new SnapServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        server.setLogging(true);
        server.start();
        server.log("listening on 127.0.0.1:" + server.getPort() + ", clock offset " + server.getClockOffset() + " ms");
    }

    public synchronized void start() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort));
        final ServerSocket listening = serverSocket;
        Thread acceptor = new Thread(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket socket = listening.accept();
                    ClientConnection client = new ClientConnection(this, socket, connections.incrementAndGet());
                    clients.add(client);
                    new Thread(client, "snapstub-client-" + client.number()).start();
                } catch (IOException e) {
                    if (!listening.isClosed()) {
                        log("accept: " + e);
                    }
                }
            }
        }, "snapstub-accept");
        acceptor.start();
    }

    /** Stops listening and closes every client connection. */
    public synchronized void stop() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                // already closed
            }
        }
        for (ClientConnection client : new ArrayList<>(clients)) {
            client.close();
        }
    }

    /** The port listened on (the chosen one when started with 0). */
    public synchronized int getPort() {
        return serverSocket != null ? serverSocket.getLocalPort() : requestedPort;
    }

    /** Connections accepted since start. */
    public int connectionCount() {
        return connections.get();
    }

    /** Answers requests of this type with the handler, replacing an earlier one. */
    public void register(int type, Handler handler) {
        handlers.put(type, handler);
    }

    /** The handler answering this type, or null. */
    public Handler handler(int type) {
        return handlers.get(type);
    }

    Reply dispatch(Request request) {
        Handler handler = handlers.get(request.type());
        Reply reply = new Reply();
        if (handler == null) {
            return reply.error(NOT_SUPPORTED, "RequestNotSupported 0x" + Integer.toHexString(request.type()));
        }
        try {
            handler.handle(request, reply);
            return reply;
        } catch (Exception e) {
            return new Reply().error(500, "ServerError " + e);
        }
    }

    void closed(ClientConnection client) {
        clients.remove(client);
    }

    // ---- clock

    /** The server clock in milliseconds: the machine's clock plus the offset. */
    public long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    public Date time() {
        return new Date(now());
    }

    public long getClockOffset() {
        return clockOffset;
    }

    public void setClockOffset(long millis) {
        clockOffset = millis;
    }

    // ---- users

    /** Opens a session for a user, with fresh session ids and the user's id. */
    public UserSession openSession(String userName) {
        UserSession session = new UserSession(userName, userIds.incrementAndGet());
        synchronized (sessions) {
            sessions.add(session);
        }
        return session;
    }

    public void closeSession(UserSession session) {
        synchronized (sessions) {
            sessions.remove(session);
        }
    }

    /** The session holding this web, IMPS or SNAP session id, or null. */
    public UserSession sessionById(String id) {
        synchronized (sessions) {
            for (UserSession session : sessions) {
                if (session.hasId(id)) {
                    return session;
                }
            }
        }
        return null;
    }

    /** The open sessions of a user. */
    public List<UserSession> sessionsOf(String userName) {
        List<UserSession> found = new ArrayList<>();
        synchronized (sessions) {
            for (UserSession session : sessions) {
                if (session.userName().equals(userName)) {
                    found.add(session);
                }
            }
        }
        return found;
    }

    /** Queues the event for every open session of the user; returns how many got it. */
    public int postEvent(String userName, Reply event) {
        List<UserSession> found = sessionsOf(userName);
        for (UserSession session : found) {
            session.postEvent(event);
        }
        return found.size();
    }

    // ---- log

    public void setLogging(boolean on) {
        logging = on;
    }

    void log(String line) {
        if (logging) {
            System.out.println("snapstub: " + line);
        }
    }
}
