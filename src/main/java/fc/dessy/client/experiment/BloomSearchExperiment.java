/*
 * A MIDlet for BloomSearchThread whose launch only creates the thread, without the base class's
 * memory-report loop; cleanup does nothing.
 */
package fc.dessy.client.experiment;

public class BloomSearchExperiment extends GenericExperiment {

    public BloomSearchExperiment() {
        super("Bloom Search");
    }

    public final ExperimentThread createThread() {
        return new BloomSearchThread(this);
    }

    protected final void launch() {
        createThread();
    }

    public final void cleanup() {
    }
}
