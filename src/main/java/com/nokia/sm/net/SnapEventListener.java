package com.nokia.sm.net;

import java.util.Vector;

/**
 * Receives what ServerComm's listener thread gets from the server.
 */
public interface SnapEventListener {
    /**
     * @param events the polled events, a Vector of ItemList, never empty
     */
    public void processEvents( Vector events );

    /**
     * @param errorCode the server or transport error code
     * @param errorMessage the error text
     * @param errorType 0 unclassified, 1 transient, 2 fatal, 3 request error, 4 warning
     */
    public void processServerError( int errorCode, String errorMessage, int errorType );
}
