/*
 * Times one sync, logging timestamped start and finish markers. With USE_REMOTE, warn connects and
 * attaches the thread to the remote location; execute requests a sync and waits. Later warn
 * messages wake it, are numbered and shown on the form. Without USE_REMOTE, execute runs each
 * query through internetSearch and syncs the Internet location after each.
 */
package fc.dessy.client.experiment;

import fc.dessy.DessyConfig;
import fc.dessy.Translations;
import fc.dessy.client.DessyClientFunctions;
import fc.util.StringUtil;
import fc.util.SystemProperties;
import fc.util.Util;
import fc.util.log.Log;

class InternetVsRemoteThread extends ExperimentThread {

    public InternetVsRemoteThread(GenericExperiment experiment) {
        super(experiment);
    }

    final void execute() {
        String txt;

        if (DessyConfig.USE_REMOTE) {
            logMarker("Remote sync started");
            synchronized (this) {
                // Requested while holding the lock, so a report arriving before wait cannot be
                // missed.
                location.syncFiles();
                try {
                    // Blocks until warn or error calls notifyAll, which happens once the remote
                    // sync reports back (asked under the lock, so a quick report is not lost).
                    wait();
                } catch (InterruptedException e) {
                    // ignore
                }
            }
            logMarker("Remote sync finished");

        } else {
            logMarker("Google sync started");
            // "a;b" gives two queries; a missing or empty property falls back to
            // Translations.TERMS.
            txt = SystemProperties.get("fc.dessy.experiment.InternetQueries");
            String[] queries = null;
            if (!Util.isEmpty(txt)) {
                queries = StringUtil.split(txt, ';');
            }

            if (queries == null || queries.length == 0)
                queries = Translations.TERMS;

            for (String query : queries) {
                DessyClientFunctions.internetSearch(query);
                Log.debug("Query: " + query);
                GenericExperiment.form.append("Query: " + query + ":\n");
                DessyClientFunctions.getInternetLocation().syncFiles();
            }
            logMarker("Google sync finished");
        }
    }

    private static void logMarker(String msg) {
        Log.info(msg + " " + System.currentTimeMillis());
    }

    /**
     * Numbers the warn messages that follow initialization.
     */
    private int resultCount = 0;

    public final void warn(String msg) {
        if (msg.equals("Dessy initialized")) {
            initialized = true;
            if (DessyConfig.USE_REMOTE) {
                dessyAvailable = DessyClientFunctions.connect(null);

                if (!dessyAvailable) {
                    finish();
                    return;
                }

                location = DessyClientFunctions.getRemoteLocation();
                if (location == null) {
                    return;
                }
                location.setMonitor(this);
            }

            // Guards against a second "Dessy initialized", since starting a Thread twice throws
            // IllegalThreadStateException.
            if (!running) {
                start();
            }
        } else if (initialized && (!DessyConfig.USE_REMOTE || dessyAvailable)) {
            if (running && DessyConfig.USE_REMOTE) {
                synchronized (this) {
                    notifyAll();
                }
            }
            resultCount++;
            Log.info(resultCount + " " + msg);
            GenericExperiment.form.append(resultCount + " " + msg + "\n");
            if (DessyConfig.USE_REMOTE) {
                // Every counted message logs another finish marker, so the log can hold several.
                logMarker("Remote sync finished");
            }
        }

    }

    public final void updateTraffic(long sent, long recv, long totalSent, long totalRecieved) {
    }
}
