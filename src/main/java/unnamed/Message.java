package unnamed;

/**
 * One request on its way: the query bytes out, then either the reply bytes or an error code.
 */
public class Message {
    /** Whose request this is (a session id, or the ServerComm when there is none). */
    public Object owner;
    /** A long-term, retryable message is sent again when its connection breaks; others fail. */
    public boolean longTerm;
    /** False when it must never be sent twice. */
    public boolean retryable;
    /** 0, or the transport's error code (997 connect, 998 read/write, 989 no reply). */
    public int errorCode;
    public Exception error;
    public byte[] response;

    private byte[] data;

    public Message() {
    }

    public Message( Object owner, byte[] data ) {
        this.owner = owner;
        this.data = data;
    }

    public void setError( int errorCode, Exception error ) {
        this.errorCode = errorCode;
        this.error = error;
    }

    /**
     * The reply clears an error the message had on an earlier attempt.
     */
    public void setResponse( byte[] response ) {
        this.response = response;
        this.errorCode = 0;
        this.error = null;
    }

    /**
     * @return the payload of the request frame: the query text's bytes as they are
     */
    public byte[] encode() {
        return data;
    }
}
