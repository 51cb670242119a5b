/*
 * Base class for the experiment threads. The constructor prepares the sync directory, creates
 * DessyClientFunctions with this thread as its SyncMonitor and asks it to set up the Internet
 * location. A warn of "Dessy initialized" connects, attaches the thread as monitor of the remote
 * location and starts it. Later warn messages and error wake a thread waiting on this. run sets
 * running, calls the subclass's execute, then finish ends the MIDlet. Because error clears
 * running, loops that check it stop.
 */
package fc.dessy.client.experiment;

import fc.dessy.client.DessyClientFunctions;
import fc.dessy.client.location.SearchLocation;
import fc.util.dessy.SyncMonitor;
import fc.util.log.Log;
import fc.util.midp.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.midlet.MIDletStateChangeException;

abstract class ExperimentThread extends Thread implements SyncMonitor {

    /**
     * Set by the first "Dessy initialized" message; later messages wake waiters only after it.
     */
    boolean initialized = false;
    boolean dessyAvailable = false;
    /**
     * True from the start of run until error clears it.
     */
    boolean running = false;

    SearchLocation location;
    DessyClientFunctions dessy;
    GenericExperiment experiment;

    private static String rootDir = "syxaw";
    private static String syncFile = "sync-j";

    private String label = "GenericExperiment";

    public ExperimentThread(GenericExperiment experiment) {
        // Passes cleanup true, so the sync directory is recreated empty.
        this(experiment, true);
    }

    /**
     * Makes sure the sync directory "syxaw/sync-j" exists, unless "syxaw" cannot be created. When
     * cleanup is true it is deleted and recreated empty first.
     */
    public ExperimentThread(GenericExperiment experiment, boolean cleanup) {
        this.experiment = experiment;

        File dir = File.fromPath(rootDir);
        File sync = null;
        // If the root cannot be made, an Alert shows and sync stays null, so the directory steps
        // are skipped but Dessy setup still runs.
        if (!dir.exists() && !dir.mkdirs()) {
            Alert al = new Alert("Could not find or create " + dir + "!");
            GenericExperiment.display.setCurrent(al, GenericExperiment.form);
            Log.error("Could not find or create " + dir + "!");
        } else {
            sync = new File(dir, syncFile);
        }

        if (cleanup && sync != null) {
            if (sync.exists()) {
                File.deleteRecursively(sync);
            }
            sync.mkdir();
        }

        // Creates the directory in the case where cleanup is false and it does not exist yet.
        if (sync != null && !sync.exists()) {
            sync.mkdir();
        }

        dessy = new DessyClientFunctions(this);
        dessy.initInternetLocation();
    }

    public final void info(String msg) {
    }

    public void warn(String msg) {
        if (msg.equals("Dessy initialized")) {
            initialized = true;
            dessyAvailable = DessyClientFunctions.connect(null);


            if (!dessyAvailable) {
                // Without a connection the MIDlet ends without running execute.
                finish();
                return;
            }

            location = DessyClientFunctions.getRemoteLocation();
            if (location == null) {
                // Returns without start, so execute never runs and the MIDlet stays up until Exit.
                return;
            }
            location.setMonitor(this);
            start();
        } else if (initialized && dessyAvailable) {
            synchronized (this) {
                notifyAll();
            }
        }
    }

    public final void error(String err) {
        // Clearing running stops loops that check it; notifyAll releases a thread blocked in wait.
        running = false;
        synchronized (this) {
            notifyAll();
        }
    }

    public void run() {
        running = true;

        execute();

        finish();
    }

    abstract void execute();

    final void finish() {
        try {
            // destroyApp disconnects the remote location and runs the subclass's cleanup before
            // notifyDestroyed.
            experiment.destroyApp(false);
        } catch (MIDletStateChangeException e) {
            // don't care, we're out of here
        }
        experiment.notifyDestroyed();
    }

    public String toString() {
        return this.getClass().getName();
    }

}
