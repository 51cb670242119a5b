/*
 * A MIDlet for the RemoteVsLocal thread that uses the base launch, so the memory logger also runs;
 * cleanup does nothing.
 */
package fc.dessy.client.experiment;

public class RemoteVsLocalIndexing extends GenericExperiment {

    public RemoteVsLocalIndexing() {
        super("Remote VS Local Indexing");
    }

    final void cleanup() {
    }


    protected final ExperimentThread createThread() {
        return new RemoteVsLocal(this);
    }
}
