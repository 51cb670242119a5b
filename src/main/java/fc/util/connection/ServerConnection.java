package fc.util.connection;

/**
 * Generic interface for server connections.
 */
public interface ServerConnection {

    public MessageConnection accept();
    public void close();

}
