/*
 * Checked IOException subtype that File throws when a path does not exist.
 */
package fc.util.midp.io;

import java.io.IOException;

@SuppressWarnings("serial")
public class FileNotFoundException extends IOException {

	public FileNotFoundException() {
		super();
	}

	public FileNotFoundException(String s) {
		super(s);
	}
}
