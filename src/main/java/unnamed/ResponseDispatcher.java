package unnamed;

import com.nokia.sm.net.ServerComm;

/**
 * Hands a finished message to the ServerComm thread waiting for it: moves it from
 * pendingRequests to completedRequests and wakes the waiters. A message no longer pending
 * (e.g. after stop()) is dropped.
 */
public class ResponseDispatcher extends Thread {
    private final ServerComm comm;
    private final Message message;

    public ResponseDispatcher( ServerComm comm, Message message ) {
        this.comm = comm;
        this.message = message;
    }

    public void run() {
        // lock order: completedRequests, then pendingRequests (as ServerComm.stop)
        synchronized ( comm.completedRequests ) {
            synchronized ( comm.pendingRequests ) {
                if ( comm.pendingRequests.removeElement( message ) ) {
                    comm.completedRequests.addElement( message );
                }
            }
            comm.completedRequests.notifyAll();
        }
    }
}
