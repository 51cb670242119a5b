/*
 * Listening socket that wraps each accepted client in a server-side SecureConnection keyed from an
 * optional key file. create uses the file's name as the key store. createDefault passes null, so
 * each accepted connection generates a fresh key pair that is not saved.
 */
package fc.util.connection;

import fc.util.midp.io.File;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;

public class SecureServer implements ServerConnection {

	private int                     port = 0;
	private ServerSocketConnection  serverSocket;

	private File keyFile;

	private SecureServer (int port, File keyFile) throws IOException {

		this.port = port;

		this.keyFile = keyFile;

		this.serverSocket = (ServerSocketConnection) Connector.open(
				new StringBuffer()
						.append ("socket://:")
						.append (this.port)
						.toString()
		);
	}

	public final MessageConnection accept() {

		Connection socketConnection = null;

		try {
			// An I/O failure is printed and leaves socketConnection null, so accept returns null.
			socketConnection = new MIDPConnection (serverSocket.acceptAndOpen());
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		MessageConnection connection = null;

		if (socketConnection == null) return connection;

		try {
			// false selects the server role, so this side receives the client's public key first.
			connection = new SecureConnection (false, socketConnection.getInputStream(), socketConnection.getOutputStream(), keyFile);
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		return connection;
	}

	public final void close() {
		try {
			serverSocket.close();
		}
		catch (IOException e) {

		}
	}


	public static ServerConnection createDefault (int port) throws IOException {
		return new SecureServer (port, null);
	}

	public static ServerConnection create (int port, File keyFile) throws IOException {
		return new SecureServer (port, keyFile);
	}

}
