package fc.util.connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *
 * Library with some functions used for connections.
 *
 * Such as functions of sending big arrays of bytes through
 * the socket.
 *
*/
public class TransmitLib {

	private TransmitLib() {}

	final public static byte[] readBytes (final InputStream inputStream) throws IOException {

		if (inputStream == null) {
			return null;
		}

		// the length comes first as a decimal text line
		final StringBuffer lengthLine = new StringBuffer();
		int c;
		while ((c = inputStream.read()) != -1 && c != '\n') {
			lengthLine.append ((char) c);
		}

		final String intBytes = lengthLine.length() == 0 ? null : lengthLine.toString();

		if (intBytes == null) {
			return null;
		}

		int totalBytes = 0;

		try {
			totalBytes = Integer.parseInt (intBytes);
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		}

		if (totalBytes <= 0)
			return null;

		// the buffer grows with the bytes actually received
		final byte[] chunk = new byte[Math.min (totalBytes, 4096)];
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream (chunk.length);
		int index = 0;

		// read until we reach the end of file
		// starting from the index position

		int read;

		while (index < totalBytes) {
			read = inputStream.read (chunk, 0, Math.min (chunk.length, totalBytes - index));

			if (read != -1) {
				buffer.write (chunk, 0, read);
				index += read;
			}
			else {
				throw new IOException("End of stream reached, bytes left: " + (totalBytes - index));
			}
		}
		return buffer.toByteArray();
	}

	/** Writes a bunch of bytes to the stream, preceding them with a line holding the length */
	public final static void writeBytes (final byte[] byteArray, final OutputStream outputStream) throws IOException {
		if (outputStream == null) return;
		if (byteArray == null || byteArray.length <= 0) return;
		// write the length line, then the bytes
		String str = "" + byteArray.length + "";
		outputStream.write(str.getBytes());
		outputStream.write('\n');
		outputStream.write (byteArray);
		outputStream.flush();
	}

}
