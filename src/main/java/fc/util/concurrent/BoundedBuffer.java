/*
 * Channel type with a default capacity of 64; the private constructor stores no state.
 */
package fc.util.concurrent;

public class BoundedBuffer implements BoundedChannel {

	private BoundedBuffer(int capacity) {
		new Object();
	}

	public BoundedBuffer() {
		this(64);
	}
	
}
