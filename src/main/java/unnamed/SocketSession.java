/*
 * Opens a socket to the host named by the SNAP-Mobile-Host parameter and hands its data streams to
 * the inherited session fields; onClosed closes that socket.
 */
package unnamed;

import com.nokia.sm.params.Parameters;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Session over a socket to SNAP-Mobile-Host.
 */
class SocketSession extends Session {
    private StreamConnection socket;

    protected void openStream( int port ) throws Exception {
        socket = (StreamConnection) Connector.open( "socket://" + Parameters.getInstance().get( "SNAP-Mobile-Host" ) + ":" + port );
        input = socket.openDataInputStream();
        output = socket.openDataOutputStream();
    }

    protected void onClosed() {
        if ( socket != null ) {
            try {
                // A failed close is ignored, so closing always ends with the socket dropped.
                socket.close();
            } catch ( IOException e ) {
            }
            // Cleared so a repeated onClosed does nothing.
            socket = null;
        }
    }
}
