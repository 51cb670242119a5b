package fc.util.midp.io;

import java.io.IOException;
import java.io.OutputStream;

public class BufferedOutputStream extends FilterOutputStream {
	/**
	 * Create a buffered output stream with a buffer size of <code>size</code>
	 * for a certain <code>OutputStream</code> <code>out</code>.
	 */
	public BufferedOutputStream(OutputStream out, int size) {
		super(out);
		// Zero is rejected as well as negative sizes.
		if (size > 0) {
			buffer = new byte[size];
		} else {
			throw new IllegalArgumentException("size is negative!");
		}
	}

	private byte[] buffer;

	/**
	 * The current position in the buffer.
	 */
	private int count;

	/**
	 * Flush the buffer to the underlying output stream.
	 */
	public synchronized void flush() {
		// flush declares no IOException, so failures are rethrown unchecked through sneakyThrow.
		try {
			flushBuffer();
			out.flush();
		} catch (Throwable e) {
			sneakyThrow(e);
		}

	}

	/**
	 * Put <code>length</code> bytes of <code>buf</code>, starting at
	 * <code>offset</code>, in the stream.
	 */
	public synchronized void write(byte[] buf, int offset, int length)
			throws IOException {
		if (buf == null) {
			throw new NullPointerException("Buffer is null!");
		} else if (length >= buffer.length) {
			flushBuffer();
			out.write(buf, offset, length);
		} else {
			if (offset < 0 || offset > buf.length - length || length < 0) {
				throw new ArrayIndexOutOfBoundsException(
						"Arguments out of bounds: offset=" + offset
								+ ", length=" + length + " (bufferlength="
								+ buf.length + ")");
			}
			// Flushes when the chunk would fill the buffer, so count stays below buffer.length
			// after the copy.
			if (length >= buffer.length - count) {
				flushBuffer();
			}
			System.arraycopy(buf, offset, buffer, count, length);
			count += length;
		}
	}

	public synchronized void write(int oneByte) throws IOException {
		// The buffer is written out only when a further byte arrives, so a full buffer can sit
		// unflushed.
		if (count == buffer.length) {
			out.write(buffer, 0, count);
			count = 0;
		}
		buffer[count++] = (byte) oneByte;
	}

	private void flushBuffer() throws IOException {
		if (count > 0) {
			out.write(buffer, 0, count);
		}
		// count is reset even when nothing was written.
		count = 0;
	}

	
	/**
	 * The cast is erased, so the original exception propagates unchanged. The return type lets
	 * callers write "throw sneakyThrow(e)".
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
		throw (T)e;
	}
}
