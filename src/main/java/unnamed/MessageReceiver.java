package unnamed;

/**
 * Takes a message back once it has its reply or its error.
 */
public interface MessageReceiver {
    public void receive( Message message );
}
