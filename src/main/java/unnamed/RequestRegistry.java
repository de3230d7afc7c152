package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The messages of each owner that RetryingSender has on its hands: entries are sent and wait
 * for their reply on the open connection; waiters wait to be sent again once a connection is up.
 */
public class RequestRegistry {
    /** Owner to the Vector of its messages sent on the open connection; guarded by lockFor(owner). */
    public static Hashtable entries = new Hashtable();
    /** Owner to the Vector of its messages waiting to be resent; guarded by itself. */
    public static Hashtable waiters = new Hashtable();

    private static final Hashtable locks = new Hashtable();

    /**
     * @return the lock that guards the owner's entries
     */
    public static Object lockFor( Object owner ) {
        synchronized ( locks ) {
            Object lock = locks.get( owner );
            if ( lock == null ) {
                lock = new Object();
                locks.put( owner, lock );
            }
            return lock;
        }
    }

    static void add( Hashtable table, Message message ) {
        Vector messages = (Vector) table.get( message.owner );
        if ( messages == null ) {
            messages = new Vector( 1 );
            table.put( message.owner, messages );
        }
        messages.addElement( message );
    }

    static void remove( Hashtable table, Message message ) {
        Vector messages = (Vector) table.get( message.owner );
        if ( messages != null ) {
            messages.removeElement( message );
            if ( messages.isEmpty() ) {
                table.remove( message.owner );
            }
        }
    }
}
