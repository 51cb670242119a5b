/*
 * Base MIDlet for the experiments. The constructor builds a form with an Exit command and stores
 * the display and form in static fields that threads append progress to. startApp shows the form
 * and launches once. The default launch starts an endless memory logger and calls createThread,
 * whose constructor starts Dessy setup. Exit and ExperimentThread.finish both go through
 * destroyApp, which disconnects the remote location and runs the subclass's cleanup.
 */
package fc.dessy.client.experiment;

import fc.dessy.client.DessyClientFunctions;
import fc.util.dessy.ConcurrencyEngine;
import fc.util.log.Log;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class GenericExperiment extends MIDlet implements CommandListener {

    private static Runtime runtime = Runtime.getRuntime();
    private Command exitCommand = new Command("Exit", Command.EXIT, 1);
    /**
     * Static so the experiment threads can reach them; each construction overwrites them.
     */
    protected static Display display = null;
    protected static Form form = null;
    private boolean launched = false;

    public GenericExperiment(String label) {
        display = Display.getDisplay(this);
        form = new Form(label);
        form.addCommand(exitCommand);
        form.setCommandListener(this);
    }

    protected void launch() {
        // The loop never ends and logs a memory report about once a minute for the life of the
        // MIDlet.
        ConcurrencyEngine.execute(new Runnable() {

            /**
             * Prints memory usage information
             */
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(60000);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    Log.info(GenericExperiment.memoryReport());
                }
            }
        });

        // Only constructs the thread; it is started later by warn on "Dessy initialized".
        createThread();
    }

    protected void startApp() {
        display.setCurrent(form);
        // A resume after pauseApp finds the experiment launched already.
        if (!launched)
            launch();
        launched = true;
    }

    protected abstract ExperimentThread createThread();

    abstract void cleanup();

    /**
     * With total 2,000,000 and free 300,000 it returns "Memory: 1700000 300000". Because free
     * memory is below 400000, it first runs gc and sleeps 60 s, so the caller blocks for a minute.
     */
    public static String memoryReport() {
        long tot = runtime.totalMemory();
        long free = runtime.freeMemory();
        String out = "Memory: " + (tot - free) + " " + free;
        if (free < 400000) {
            runtime.gc();
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                // ignore
            }
        }

        return out;
    }

    protected void pauseApp() {
    }

    /**
     * Reached from Exit and from ExperimentThread.finish.
     */
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (DessyClientFunctions.getRemoteLocation() != null)
            DessyClientFunctions.getRemoteLocation().disconnect();
        cleanup();
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == this.exitCommand) {
            try {
                destroyApp(false);
            } catch (MIDletStateChangeException e) {
                // not leaving anything behind
            }
            notifyDestroyed();
        }
    }
}
