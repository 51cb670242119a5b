/*
 * A MIDlet for SearchThread that uses the base launch, memory logger included; cleanup does
 * nothing.
 */
package fc.dessy.client.experiment;

public class SearchExperiment extends GenericExperiment {

    public SearchExperiment() {
        super("SearchExperiment");
    }

    protected final ExperimentThread createThread() {
        return new SearchThread(this);
    }

    final void cleanup() {
    }
}
