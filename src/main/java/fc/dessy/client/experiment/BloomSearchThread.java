/*
 * Runs a batch of random stopword searches twice, once with each setting of the bloom flags, and
 * brackets each search with log markers so timings can be read from the log. On "Dessy
 * initialized", warn picks mode 0 (local index) when connect fails, or mode 1 (remote
 * bloomSearch). It then starts the thread. execute runs both passes, and the base run ends the
 * MIDlet. Passing false to the base constructor keeps the existing sync directory.
 */
package fc.dessy.client.experiment;

import fc.dessy.DessyConfig;
import fc.dessy.client.DessyClientFunctions;
import fc.util.SystemProperties;
import fc.util.log.Log;
import fc.util.midp.ds.ArrayList;
import fc.util.midp.io.File;

class BloomSearchThread extends ExperimentThread {
    /**
     * Searches per pass; execute reads it from fc.dessy.experiment.searches, default 1000.
     */
    private static int searchCount = 1000;
    /**
     * 0 searches the local index, 1 the remote location; warn sets it before start.
     */
    private static int mode = 0;

    private QueryWords queryWords = null;

    public BloomSearchThread(GenericExperiment experiment) {
        super(experiment, false);
    }

    public final void execute() {

        queryWords = new QueryWords();
        searchCount = SystemProperties.getInt("fc.dessy.experiment.searches", 1000);

        runQueries();

        // runQueries reads the flag once at its start, so flipping both makes the second pass use
        // the opposite bloom setting from the first.
        DessyConfig.LOCAL_BLOOM = !DessyConfig.LOCAL_BLOOM;
        DessyConfig.REMOTE_BLOOM = !DessyConfig.REMOTE_BLOOM;

        Log.info(GenericExperiment.memoryReport());

        runQueries();

        Log.info(GenericExperiment.memoryReport());
    }

    private void runQueries() {
        int count = 0;
        final String LMARK = "R";
        final String LMARK_DONE = "RD";
        final String BLMARK = "B";
        final String BLMARK_DONE = "BD";
        final String PREFIX = "text:/";
        final ArrayList oSet = new ArrayList();
        int milestone = 0;
        // progress is reported every tenth of the searches, at least every search
        int milestoneSize = Math.max(1, searchCount / 10);

        GenericExperiment.form.append("Letting energy usage settle ...\n");
        synchronized (this) {
            try {
                // Waits up to 5 seconds before searching; a later warn message can wake it early
                // via notifyAll.
                wait(5000);
            } catch (InterruptedException e) {
                // ignore
            }
        }

        // Mode 0 follows LOCAL_BLOOM, mode 1 REMOTE_BLOOM; the value picks the B or R marker for
        // the whole pass.
        final boolean useBloom = mode == 0 ? DessyConfig.LOCAL_BLOOM : DessyConfig.REMOTE_BLOOM;
        GenericExperiment.form.append("Starting up, bloom=" + useBloom + "\n");
        while (running && count < searchCount) {

            final String[] words = queryWords.pickRandomWords();
            String nextSearch = "";
            boolean first = true;
            // Words {a, b} give "text:/a" + SEPARATOR + "text:/b"; oSet gets every word, repeats
            // included.
            for (String word : words) {
                if (first) {
                    first = false;
                } else {
                    nextSearch = nextSearch + File.SEPARATOR;
                }

                nextSearch += PREFIX + word;
                oSet.add(word);
            }


            if (useBloom) {
                // Each search is logged as "B query" then "BD", or "R query" then "RD", so the log
                // pairs give its duration.
                Log.info(BLMARK + " " + nextSearch);
            } else {
                Log.info(LMARK + " " + nextSearch);
            }

            if (mode == 0) {
                dessy.searchLocal(nextSearch, oSet);
            } else if (mode == 1) {
                DessyClientFunctions.bloomSearch(DessyClientFunctions.getRemoteLocation().getName(), nextSearch, oSet);
            }

            if (useBloom) {
                Log.info(BLMARK_DONE);
            } else {
                Log.info(LMARK_DONE);
            }
            count++;

            // With 1000 searches milestoneSize is 100: at count 100, 100/100 = 1 > 0 reports and
            // sets milestone to 1; the next report comes at 200.
            if (count / milestoneSize > milestone) {
                milestone++;
                GenericExperiment.form.append("" + count + " of " + searchCount + " done.\n");
            }

            // Cleared so the next search carries only its own words.
            oSet.clear();
        }
    }

    public final void warn(String msg) {

        if (msg.equals("Dessy initialized")) {
            initialized = true;
            dessyAvailable = DessyClientFunctions.connect(null);


            if (!dessyAvailable) {
                // Without a connection the searches run against the local index instead of ending
                // the MIDlet.
                mode = 0;
            } else {
                mode = 1;
            }

            if (dessyAvailable) {
                location = DessyClientFunctions.getRemoteLocation();
                if (location == null) {
                    // No remote location means start is never called, so no searches run.
                    return;
                }
                location.setMonitor(this);
            }
            start();
        } else if (initialized && dessyAvailable) {
            synchronized (this) {
                notifyAll();
            }
        }
    }

    public final void updateTraffic(long sent, long recv, long totalSent, long totalRecieved) {
    }
}
