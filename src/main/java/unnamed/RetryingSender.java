package unnamed;

import com.nokia.sm.net.ServerComm;
import com.nokia.sm.params.Parameters;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Sends ServerComm's messages over the socket session and gives each one back exactly once:
 * with its reply; with 997 when no connection can be made; with 989 when no reply comes within
 * ServerComm.getTimeout(); or with the error of the connection it was waiting on (998, 989). A
 * message whose connection breaks is sent once more over a new connection when it is long-term
 * and retryable.
 */
public class RetryingSender implements MessageReceiver {
    /** Held while connecting and sending. */
    public final Object sendLock = new Object();
    /** Whether the active connector is connected. */
    public volatile boolean connected;
    /** The transports; the socket session (protocol tcp) is the only one. */
    public Connection[] connectors;
    public static int activeIndex;
    /** Each message given to send and not yet given back, to its timeout task. */
    public Hashtable pendingTasks = new Hashtable();

    private static Timer timer;

    private final ServerComm receiver;

    /**
     * The socket session's port is SNAP-Mobile-Port, or 8976 when that is not set.
     */
    public RetryingSender( MessageReceiver receiver ) {
        this.receiver = (ServerComm) receiver;
        Connection tcp = new SocketSession();
        String port = Parameters.getInstance().get( "SNAP-Mobile-Port" );
        if ( port != null ) {
            tcp.port = Integer.parseInt( port.trim() );
        }
        tcp.receiver = this;
        connectors = new Connection[] { tcp };
        activeIndex = 0;
    }

    private class Timeout extends TimerTask {
        final Message message;
        final int millis;
        boolean resent;

        Timeout( Message message, int millis ) {
            this.message = message;
            this.millis = millis;
        }

        public void run() {
            synchronized ( RetryingSender.this ) {
                if ( pendingTasks.get( message ) != this ) {
                    return;
                }
                forget( message );
                message.setError( 989, new IOException( "No reply within " + millis + " ms" ) );
            }
            receiver.receive( message );
        }
    }

    private static synchronized Timer timer() {
        if ( timer == null ) {
            timer = new Timer();
        }
        return timer;
    }

    public void send( Message message ) {
        int millis = receiver.getTimeout();
        Timeout timeout = new Timeout( message, millis );
        synchronized ( this ) {
            pendingTasks.put( message, timeout );
        }
        timer().schedule( timeout, millis );
        transmit( new Message[] { message } );
    }

    /**
     * Connects when needed and hands the messages still pending to the connector. A failed
     * connect comes back through receive (997).
     */
    private void transmit( Message[] messages ) {
        synchronized ( sendLock ) {
            Connection connector = connectors[activeIndex];
            if ( !connected || connector.state != 2 ) {
                connected = connector.connect( messages.length == 1 ? messages[0] : new Message() );
            }
            if ( !connected ) {
                return;
            }
            for ( int i = 0; i < messages.length; i++ ) {
                synchronized ( this ) {
                    if ( !pendingTasks.containsKey( messages[i] ) ) {
                        continue;
                    }
                    synchronized ( RequestRegistry.lockFor( messages[i].owner ) ) {
                        RequestRegistry.add( RequestRegistry.entries, messages[i] );
                    }
                }
                connector.send( messages[i] );
            }
        }
    }

    /**
     * From the connector: a message with its reply (errorCode 0), or an error report, after
     * which the connection is closed.
     */
    public void receive( Message message ) {
        Vector done = new Vector();
        boolean resend = false;
        synchronized ( this ) {
            if ( message.errorCode == 0 ) {
                if ( pendingTasks.containsKey( message ) ) {
                    forget( message );
                    done.addElement( message );
                }
                // else a late reply to a message already given back
            } else {
                connected = false;
                // every message sent on the closed connection is resent or fails
                Vector sent = take( RequestRegistry.entries );
                for ( int i = 0; i < sent.size(); i++ ) {
                    Message m = (Message) sent.elementAt( i );
                    Timeout timeout = (Timeout) pendingTasks.get( m );
                    if ( message.errorCode != 997 && m.longTerm && m.retryable && !timeout.resent ) {
                        timeout.resent = true;
                        synchronized ( RequestRegistry.waiters ) {
                            RequestRegistry.add( RequestRegistry.waiters, m );
                        }
                        resend = true;
                    } else {
                        fail( m, message, done );
                    }
                }
                if ( message.errorCode == 997 ) {
                    // no connection can be made: nothing waits any more
                    Vector waiting = take( RequestRegistry.waiters );
                    for ( int i = 0; i < waiting.size(); i++ ) {
                        fail( (Message) waiting.elementAt( i ), message, done );
                    }
                    resend = false;
                }
                if ( pendingTasks.containsKey( message ) && !isWaiting( message ) ) {
                    // failed before it was sent (connect) or while it was written
                    fail( message, message, done );
                }
            }
        }
        for ( int i = 0; i < done.size(); i++ ) {
            receiver.receive( (Message) done.elementAt( i ) );
        }
        if ( resend ) {
            // a new thread: the caller may be a thread of the closed session
            new Thread() {
                public void run() {
                    resendWaiting();
                }
            }.start();
        }
    }

    private void resendWaiting() {
        Message[] messages;
        synchronized ( this ) {
            Vector waiting = take( RequestRegistry.waiters );
            messages = new Message[waiting.size()];
            for ( int i = 0; i < messages.length; i++ ) {
                messages[i] = (Message) waiting.elementAt( i );
                // it goes out again without the error of its first connection
                messages[i].setError( 0, null );
            }
        }
        if ( messages.length == 0 ) {
            return;
        }
        transmit( messages );
        if ( !connected ) {
            // the failed connect was reported for another message: these fail with 997 as well
            Vector done = new Vector();
            Message failure = new Message();
            failure.setError( 997, new IOException( "No connection" ) );
            synchronized ( this ) {
                for ( int i = 0; i < messages.length; i++ ) {
                    if ( pendingTasks.containsKey( messages[i] ) ) {
                        fail( messages[i], failure, done );
                    }
                }
            }
            for ( int i = 0; i < done.size(); i++ ) {
                receiver.receive( (Message) done.elementAt( i ) );
            }
        }
    }

    /**
     * Takes this sender's pending messages out of a registry table; called holding this.
     */
    private Vector take( Hashtable table ) {
        Vector taken = new Vector();
        for ( Enumeration e = pendingTasks.keys(); e.hasMoreElements(); ) {
            Message m = (Message) e.nextElement();
            Object lock = ( table == RequestRegistry.waiters ) ? RequestRegistry.waiters : RequestRegistry.lockFor( m.owner );
            synchronized ( lock ) {
                Vector v = (Vector) table.get( m.owner );
                if ( v != null && v.contains( m ) ) {
                    RequestRegistry.remove( table, m );
                    taken.addElement( m );
                }
            }
        }
        return taken;
    }

    private boolean isWaiting( Message message ) {
        synchronized ( RequestRegistry.waiters ) {
            Vector v = (Vector) RequestRegistry.waiters.get( message.owner );
            return v != null && v.contains( message );
        }
    }

    /** Gives a message back with the error of the report; called holding this. */
    private void fail( Message message, Message report, Vector done ) {
        forget( message );
        message.setError( report.errorCode, report.error );
        done.addElement( message );
    }

    /** Drops a message from the timeouts and the registry; called holding this. */
    private void forget( Message message ) {
        TimerTask task = (TimerTask) pendingTasks.remove( message );
        if ( task != null ) {
            task.cancel();
        }
        synchronized ( RequestRegistry.lockFor( message.owner ) ) {
            RequestRegistry.remove( RequestRegistry.entries, message );
        }
        synchronized ( RequestRegistry.waiters ) {
            RequestRegistry.remove( RequestRegistry.waiters, message );
        }
    }
}
