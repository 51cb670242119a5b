/*
 * Runs up to 1000 bloom searches against the remote location, each built from random WordList
 * words, and logs a memory report after each. It stops early when error clears running.
 */
package fc.dessy.client.experiment;

import fc.dessy.client.DessyClientFunctions;
import fc.util.log.Log;
import fc.util.midp.ds.ArrayList;
import fc.util.midp.io.File;

class SearchThread extends ExperimentThread {

    public SearchThread(GenericExperiment experiment) {
        super(experiment);
    }

    final void execute() {
        WordList wordList = new WordList();
        int count = 0;
        final ArrayList oSet = new ArrayList();
        final String PREFIX = "text:/";
        // Ends after 1000 searches or once error has cleared running.
        while (running && count < 1000) {

            final String[] words = wordList.pickRandomWords();
            String nextSearch = "";
            boolean first = true;
            for (String word : words) {
                if (first) {
                    first = false;
                } else {
                    nextSearch = nextSearch + File.SEPARATOR;
                }

                // Words {a, b} give "text:/a" + SEPARATOR + "text:/b"; oSet gets every word,
                // repeats included.
                nextSearch += PREFIX + word;
                oSet.add(word);
            }

            // warn starts this thread only after getRemoteLocation returned a location.
            DessyClientFunctions.bloomSearch(DessyClientFunctions.getRemoteLocation().getName(), nextSearch, oSet);
            count++;
            oSet.clear();
            // memoryReport sleeps 60 s when free memory is low, which also slows the search rate.
            Log.info(GenericExperiment.memoryReport());
        }
    }

    private boolean done = false;

    public final void updateTraffic(long sent, long recv, long totalSent, long totalRecieved) {

    }
}
