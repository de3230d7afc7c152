/*
 * Runs a framed request and reply protocol over a pair of data streams, using one owner session
 * and two worker sessions that each run on their own thread. connect opens the streams, starts a
 * reader, exchanges a hello frame, then starts a heartbeat and the owner's writer loop. The writer
 * frames each queued message and records it by id in pending; the reader matches replies back to
 * it. Workers use only the owner's streams, queues and id counter, and close tears all of these
 * down.
 */
package unnamed;

import com.nokia.sm.params.Parameters;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Framed session over a stream connection, served by writer, reader and heartbeat threads.
 */
class Session extends Connection implements Runnable {
  /**
   * Counts every session constructed, workers included.
   */
  private static int instanceCount;

  // 0: owner and writer, 1: heartbeat, 2: reader
  private int role;

  /**
   * The owner points to itself, so owner.x reaches the shared state from any role.
   */
  private Session owner;

  /**
   * Slot 0 holds the reader and slot 1 the heartbeat.
   */
  private Session[] workers = new Session[2];

  /**
   * Only the owner's counter is used, so ids start at 1.
   */
  private char idCounter = 1;
  /**
   * Guards opening and closing the streams, and is the monitor for the pause between connect
   * attempts.
   */
  private Object connectLock;

  private Vector outgoing;
  /**
   * Maps a frame id to the message sent under it, until the reader receives its type 5 response.
   */
  private Hashtable pending;

  /**
   * Holds frames that are not type 5, keyed by id, until waitForReply removes them.
   */
  private Hashtable replies;

  private volatile boolean closed;

  protected DataInputStream input;
  protected DataOutputStream output;

  /**
   * Worker session working on the owner's streams and queues.
   */
  private Session(int role, Session owner) {
    // init does not read owner, so it can run before owner is set.
    init();
    this.role = role;
    this.owner = owner;
  }

  protected Session() {
    owner = this;
    init();
  }

  private void init() {
    instanceCount++;
    connectLock = new Object();
    outgoing = new Vector(1);
    pending = new Hashtable(1);
    replies = new Hashtable(1);
  }

  /**
   * @return next frame id
   */
  private synchronized char nextId() {
    // Every call in this class is made on the owner, so all threads lock the same monitor; a char
    // wraps from 65535 to 0.
    return owner.idCounter++;
  }

  private void sendFrame(Frame frame, DataOutputStream output) throws IOException {
    // any frame but the hello frame needs an established connection
    if (role == 0 && frame.type != 0 && this.state != 2)
      connect(new Message());
    if (!closed)
      synchronized (output) { frame.write(output); };
  }

  /**
   * Waits on replies until the frame with this id arrives, or 20 seconds after the start; for
   * example, a wakeup after 7 s waits the remaining 13000 ms. Returns null on timeout.
   */
  private static Frame waitForReply(char id, Hashtable replies) {
    Frame reply = null;
    boolean received = false, timedOut = false;
    long time = System.currentTimeMillis();
    for (long timeout = 0; !(received || timedOut); ) {
      synchronized (replies) {
        if ((reply = (Frame)replies.remove(new Character(id))) != null) received = true;
        else try {
          if ((timeout = 20000L - (System.currentTimeMillis() - time)) > 0) replies.wait(timeout);
          else timedOut = true;
        } catch (InterruptedException e) {}
      }
    }
    return reply;
  }

  /**
   * Closes the whole session first, then delivers msg with the error code to the receiver.
   */
  private void reportError(Message msg, int error, Exception e) {
    owner.close();
    msg.setError(error, e);
    owner.receiver.receive(msg);
  }

  public final void send(Message msg) {
    // A message is not queued when its connect failed (reported as 997) or was cut short by close.
    if (this.state != 2 && !connect(msg)) return;
    synchronized (outgoing) {
      outgoing.addElement(msg);
      outgoing.notifyAll();
    }
  }

  public final boolean connect(Message reference) {
    boolean interrupted = false;
    // Tries at most three times, and stops early after an interrupted or cut-short pause.
    for (int attempt = 0; !interrupted && attempt < 3 && this.state != 2; ) {
      closed = false;
      try {
        synchronized (connectLock) {
          openStream(this.port == -1 ? 8976 : this.port);
        }
        // reader
        workers[0] = new Session(2, this);
        new Thread(workers[0]).start();

        // handshake
        Frame hello = new Frame(nextId(), 0, new byte[]{});
        sendFrame(hello, output);
        // The reader must already be running, or the hello reply could never reach replies.
        if (Session.waitForReply(hello.id, replies) == null) throw new IOException("hello_ack not received");

        this.state = 2;

        // heartbeat
        workers[1] = new Session(1, this);
        new Thread(workers[1]).start();
        // start writer thread
        new Thread(this).start();
      } catch (Exception e) {
        close();
        attempt++;
        if (e instanceof SecurityException) {
          attempt = 3;
          // State 3 ends retrying, and close keeps it instead of resetting to 0.
          this.state = 3;
          reportError(reference, 997, e);
        } else if (attempt >= 3) reportError(reference, 997, e);
        else {
          long started = System.currentTimeMillis();
          // sleep till next connect attempt
          synchronized (connectLock) {
            try { connectLock.wait(5000); } catch (InterruptedException e1) {
              interrupted = true;
            }
            long elapsed = System.currentTimeMillis() - started;
            // A wait that ends before 5 s was woken by close's notifyAll on connectLock, so
            // retrying stops.
            if (elapsed < 5000) {
              interrupted = true;
            }
          }
        }
      }
    }
    return this.state == 2;
  }

  protected void openStream(int port) throws Exception {
  }

  protected void onClosed() {
  }

  public void run() {
    Message message = null;
    while (!closed) try {
      switch (role) {
        case 2: // reader
          Frame frame;
          synchronized (owner.input) { (frame = new Frame()).read(owner.input); }
          char id = frame.id;
          // The id is kept before unwrapping, and the rebuilt frame keeps it.
          if (frame.type == 5) frame = new Frame(frame.id, frame.type, Connection.unwrap(frame.payload));
          if (frame.type == 5) {
            if ((message = (Message)owner.pending.remove(new Character(id))) != null) {
              message.setResponse(frame.payload);
              owner.receiver.receive(message);
            }
          } else {
            // Wakes waitForReply callers for hello and heartbeat acknowledgements.
            synchronized (owner.replies) { owner.replies.put(new Character(id), frame); owner.replies.notifyAll(); };
          }
          break;

        case 0: // writer
          synchronized (outgoing) {
            if (outgoing.size() > 0) {
              Frame request = new Frame(nextId(),
                                        4,
                                        (message = (Message)outgoing.firstElement()).encode());
              // Known by its id before it is written: the reply may be read before write returns.
              pending.put(new Character(request.id), message);
              synchronized (output) { request.write(output); };
              // The message leaves the queue only after a successful write.
              outgoing.removeElementAt(0);
            }
            else try { outgoing.wait(); } catch (InterruptedException e) {}
          }
          break;

        case 1: // heartbeat
          frame = new Frame(owner.nextId(), 7, new byte[] {});
          owner.sendFrame(frame, owner.output);
          if (Session.waitForReply(frame.id, owner.replies) == null) throw new IOException("stat_ack not received");
          int delay;
          // The stat parameter is in seconds; for example, "30" gives a 30000 ms pause.
          try { delay = Integer.parseInt(Parameters.getInstance().get("stat")); }
          catch (NumberFormatException e) { throw new IOException("Invalid heartbeat delay"); }

          // sleep till next heartbeat
          synchronized (this) {
            try { this.wait(delay * 1000); } catch (InterruptedException e) {}
          }
          break;
      }
    } catch (Exception e) {
      // Any exception ends this thread because the loop sits inside the try. Unless already
      // closed, it is reported as 989 from the heartbeat and 998 otherwise; the reader's last
      // message was answered already, so it reports a new one.
      if (!closed) reportError(message == null || role == 2 ? new Message() : message,
                               role == 1 ? 989 : 998, e);
    }
  }

  public final void close() {
    Session owner = this.owner;
    if (owner.role == 0) {
      // Setting the workers' flags ends their loops; a reader blocked in read fails once the
      // streams close, but sees closed and reports nothing.
      for(int i = 0; i < workers.length; i++)
        if (owner.workers[i] != null) {
          owner.workers[i].closed = true;
          owner.workers[i] = null;
        }
    }

    // mark closed
    owner.closed = true;

    // notify and clean queues
    synchronized (owner.outgoing) {
      owner.outgoing.notifyAll();
      owner.outgoing.removeAllElements();
    }
    synchronized (owner.replies) {
      owner.replies.notifyAll();
      owner.replies.clear();
    }
    // Ends a retry pause in connect early.
    synchronized (owner.connectLock) { owner.connectLock.notifyAll(); };
    synchronized (owner.connectLock) {
      if (owner.input != null) try { owner.input.close(); } catch (IOException e) { };
      if (owner.output != null) {
        synchronized (owner.output) { try { owner.output.close(); } catch (IOException e) { }; }
      }
      owner.onClosed();
      owner.input = null;
      owner.output = null;
    };
    // Returns to 0 so that a later send or connect reconnects.
    if (owner.state != 3) owner.state = 0;
  }
}
