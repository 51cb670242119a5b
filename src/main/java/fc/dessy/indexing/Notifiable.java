package fc.dessy.indexing;

/**
 * An object implements this when it wants to observe another
 * object for changes in its state, and the observed object
 * does not know ahead of time what they'll be.
 */
public interface Notifiable {
}
