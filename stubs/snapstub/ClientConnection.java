// Stand-in for the SNAP game server (not the real server); see SnapServer.java.
package snapstub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in SNAP server: one client socket. Answers hello and heartbeat frames at once and each
 * request on a thread of its own (a request may be held, e.g. an event poll), replies written
 * whole under the stream's lock.
 */
public final class ClientConnection implements Runnable {
    private final SnapServer server;
    private final Socket socket;
    private final int number;
    private final DataOutputStream out;
    private volatile UserSession user;

    ClientConnection(SnapServer server, Socket socket, int number) throws IOException {
        this.server = server;
        this.socket = socket;
        this.number = number;
        this.out = new DataOutputStream(socket.getOutputStream());
    }

    /** The session last opened on this connection, or null. */
    public UserSession user() {
        return user;
    }

    public void setUser(UserSession user) {
        this.user = user;
    }

    public int number() {
        return number;
    }

    public void run() {
        server.log("#" + number + " connected");
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                final Wire.Frame frame = Wire.readFrame(in);
                switch (frame.type) {
                    case Wire.HELLO:
                    case Wire.HEARTBEAT:
                        send(frame.id, frame.type, new byte[0]);
                        break;
                    case Wire.REQUEST:
                        new Thread(() -> answer(frame), "snapstub-request-" + number).start();
                        break;
                    default:
                        server.log("#" + number + " ignores frame type " + frame.type);
                }
            }
        } catch (EOFException e) {
            // client closed
        } catch (IOException e) {
            if (!socket.isClosed()) {
                server.log("#" + number + " " + e);
            }
        } finally {
            close();
            server.log("#" + number + " closed");
        }
    }

    private void answer(Wire.Frame frame) {
        String text = new String(frame.payload, StandardCharsets.UTF_8);
        Reply reply;
        try {
            Request request = new Request(server, this, text);
            reply = server.dispatch(request);
            server.log("#" + number + " " + request + " -> " + reply);
        } catch (RuntimeException e) {
            reply = new Reply().error(500, "BadRequest " + e);
            server.log("#" + number + " " + text + " -> " + reply);
        }
        try {
            send(frame.id, Wire.REPLY, reply.encode().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            close();
        }
    }

    private void send(char id, int type, byte[] payload) throws IOException {
        synchronized (out) {
            Wire.writeFrame(out, id, type, payload);
        }
    }

    /** Drops the connection. */
    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
        server.closed(this);
    }
}
