package unnamed;

/**
 * A link to the server that sends messages and hands each one, answered or failed, to its
 * receiver.
 */
public abstract class Connection {
    /** 0 closed, 2 connected, 3 refused for security. */
    public int state;
    /** The server port; -1 selects 8976. */
    public int port = -1;
    /** Receives every message back, with its reply or its error. */
    public MessageReceiver receiver;

    /**
     * @return the reply text's bytes carried by a reply frame; the frames carry them as they are
     */
    public static byte[] unwrap( byte[] payload ) {
        return payload;
    }

    public void disconnect() {
        close();
    }

    public abstract void send( Message message );

    /**
     * @param reference the message reported failed (997) when no connection can be made
     * @return whether the connection is up
     */
    public abstract boolean connect( Message reference );

    public abstract void close();
}
