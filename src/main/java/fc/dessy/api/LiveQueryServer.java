package fc.dessy.api;

import fc.util.connection.MIDPServer;
import fc.util.connection.ServerConnection;
import fc.util.log.Log;

import java.io.IOException;

/**
 * 
 * LiveQueryServer accepts connections and hands each one to a LiveQueryResponder.
 *
 */
public class LiveQueryServer implements Runnable {

    /**
     * The port to listen on for incoming connections.
     */
    private int port = -1;
    
	/**
	 * A listening connection, used to accept incoming connections.
	 */
	private ServerConnection serverConnection = null;
	
	/**
	 * Flag that keeps the accept loop running.
	 */
	private boolean listening = false;

	/**
	 * Constructs a LiveQueryServer. The argument is ignored; the server listens on port 8890.
	 * @param port Ignored.
	 */
	public LiveQueryServer( int port ) {
		// The port is always 8890, whatever argument is passed.
		this.port = 8890;
	}

    public void run() {

    	// The accept loop runs for as long as this flag stays true.
    	this.listening = true;
        Log.log( this.getClass().getName() + " listening on port " + port, Log.INFO );

        try {
			this.serverConnection = MIDPServer.open( port );
        }
        catch( IOException e ) {
        	e.printStackTrace();
    		Log.error( "[DessyApiRemote caught: " + e );
    		// Without a server (e.g. the port is taken) there is nothing to accept.
    		this.listening = false;
        }

        while( this.listening ) {
            // starting new thread to handle client
			LiveQueryResponder responder = new LiveQueryResponder( serverConnection.accept() );
            Thread t = new Thread( responder );
            t.start();
        }
    }

}
