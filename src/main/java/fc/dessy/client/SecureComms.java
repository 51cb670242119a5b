/*
 * Opens a plain MIDP connection to host on the configured port, or 8889 when port is empty, and
 * wraps its streams in a SecureConnection, recording the outcome in the inherited connected flag.
 */
package fc.dessy.client;

import fc.util.Util;
import fc.util.connection.Connection;
import fc.util.connection.MIDPConnection;
import fc.util.connection.SecureConnection;
import fc.util.log.Log;

import java.io.IOException;

public class SecureComms extends DessyComms {
	public synchronized final boolean connect() {
		final int portNum;
		if (! Util.isEmpty(port)) {
			// A non-numeric port throws NumberFormatException, which is caught below and makes
			// connect return false before any connection is opened.
			portNum = Integer.parseInt(port);
		} else portNum = 8889;
		Log.info("Connecting to " + host + ":" + portNum);
		Connection plain = null;
		try {
			plain = MIDPConnection.open(host, portNum);
			connection = new SecureConnection(true, plain.getInputStream(), plain.getOutputStream(), "dessy-connections");
			if (connection == null)
				connection = new SecureConnection(true, plain.getInputStream(), plain.getOutputStream());
			connected = true;
			return true;
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			Log.error("Could not connect to " + host + ":" + portNum);
			ex.printStackTrace();
			// a connection opened before the failure is closed
			if (plain != null) {
				try {
					plain.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		connected = false;
		return false;
	}
}
