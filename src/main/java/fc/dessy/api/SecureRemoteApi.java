package fc.dessy.api;

import fc.syxaw.storage.hfsbase.ServerConfig;
import fc.util.connection.SecureServer;
import fc.util.log.Log;
import fc.util.midp.io.File;

import java.io.IOException;

/**
 * Remote API served over a secure server connection.
 *
 */
public class SecureRemoteApi extends DessyApiRemote {

	public SecureRemoteApi( int apiPort ) {
		// The port is always 8889; the apiPort argument is ignored.
		super( 8889 );
	}

	/**
	 * Sets up the secure connection, using a "dessy-connections" dir as a database.
	 */
	protected final void openServer() throws IOException {
		File connectionsDir;
		// Walks from dataDir to dataSubdir to "dessy-connections", and each step must exist as a
		// directory. The last directory is created if it is missing. Otherwise the server is
		// created with no connections directory.
		if( ( connectionsDir = ServerConfig.dataDir ).exists() && connectionsDir.isDirectory()
		&& ( connectionsDir = new File( connectionsDir, ServerConfig.dataSubdir ) ).exists() && connectionsDir.isDirectory() ) {
			if( !( connectionsDir = new File( connectionsDir, "dessy-connections" ) ).exists() && !connectionsDir.mkdir() ) {
				Log.log( "Can't create connection db " + connectionsDir, Log.WARNING );
				// Null marks a failed mkdir, so the check below creates the server with no
				// connections directory.
				connectionsDir = null;
			}
			else {
				connection = SecureServer.create( port, connectionsDir );
			}
		}
		else {
			connectionsDir = null;
		}
		if(connectionsDir==null) {
			connection = SecureServer.create( port, connectionsDir );
		}
	}

}
