package fc.dessy.api;

import fc.util.connection.MessageConnection;
import fc.util.log.Log;
import fc.util.midp.ds.ArrayList;

import java.io.IOException;

/**
 * A thread that reads the socket for string queries and initiates their execution.
 */
public class LiveQueryResponder implements LiveQuerySupport, Runnable {

	/**
	 * Connection where queries are received (strings) and query results are sent.
	 */
	private MessageConnection conn;

	/**
	 * Flag, when set to false, the thread terminates.
	 */
	private boolean running = false;

	/**
	 * List of queries being monitored.
	 */
	private ArrayList queries = new ArrayList();

	/**
	 * Constructs a LiveQueryResponder with conn.
	 * @param conn The input from the connection contains the queries to perform.
	 */
	public LiveQueryResponder( MessageConnection conn ) {
		this.conn = conn;
		// The loop in run ends only when receiveBytes returns null or throws.
		running = true;
	}

	/**
	 * Reads queries from the connection and registers them as live queries.
	 */
	public void run() {

		while( running ) {
			String queryName = null;
			try {
				byte[] queryNameBytes = conn.receiveBytes();
				if( queryNameBytes == null ) {
					break;
				}
				// Decoded with the platform default charset.
				queryName = new String( queryNameBytes );
			}
			catch( IOException e ) {
				// A reset connection is the normal way a peer leaves, so it is not printed. Either
				// way, the loop ends.
				if( e.getMessage().indexOf( "Connection reset" ) < 0 ) {
					e.printStackTrace();
				}
				break;
			}
			Log.info( "call: \"" + queryName + "\"" );
			// Empty names are not registered.
			if( queryName.length() > 0 ) {
				// Kept locally so onQueryChanged forwards only queries this peer asked for. The
				// same name may be added more than once.
				queries.add( queryName );
				DessyApi.addLiveQuery( queryName, this );
			}
		}
		Log.info( "[LQR] other end disconnected, clean exit." );
	}


	/**
	 * LiveQuerySupport implementation: 
	 * transmits data to peer when a query result changes.
	 * @param query The query name/id.
	 */
	public final void onQueryChanged( String query ) {

		Log.debug( "LQR: queryResultschanged(" + query + "): present? " + queries.contains( query ) );
		if( !queries.contains( query ) ) {
			return;
		}

		try {
			Log.info( "LQ Updated query: " + query );
			// Only the query name is sent, not its results. A failed send is printed and the query
			// stays registered.
			conn.sendString( query );
		}
		catch( IOException e ) {
			e.printStackTrace();
		}
	}

}
