/*
 * A MIDlet for InternetVsRemoteThread whose launch only creates the thread, without the memory
 * logger; cleanup does nothing.
 */
package fc.dessy.client.experiment;

public class InternetVsRemoteSyncExperiment extends GenericExperiment {

    public InternetVsRemoteSyncExperiment() {
        super("Internet VS Remote");
    }

    protected final ExperimentThread createThread() {
        return new InternetVsRemoteThread(this);
    }

    protected final void launch() {
        createThread();
    }

    final void cleanup() {
    }
}
