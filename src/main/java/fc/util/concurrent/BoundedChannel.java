/*
 * Subtype of Channel that declares no methods of its own.
 */
package fc.util.concurrent;

public interface BoundedChannel extends Channel {
		
}
