/*
 * Shows a query form, runs each search as a background task through ConcurrencyEngine and
 * GoogleAPI.search, lists the result titles in an exclusive choice group and hands the selected
 * result's link to the platform to open. The search task writes the shared results and resultGroup
 * fields that the Go task later reads. Go is only added to the form once a search task has
 * finished, so a link lookup comes after a search.
 */
package fc.dessy.client;

import fc.dessy.mds.GoogleAPI;
import fc.util.dessy.ConcurrencyEngine;
import fc.util.midp.ds.ArrayList;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Sends a search query via a proxy to a google server and then gets the
 * response via that proxy...
 */
public class GoogleProxyMidlet extends MIDlet implements CommandListener {
    private Form form;
    private Command goCommand;
    private Command searchCommand;
    private Command exitCommand;
    private Display display;
    private ArrayList results = null;
    private TextField searchField;
    private ChoiceGroup resultGroup;

    /** Initializes the GUI */
    public GoogleProxyMidlet() {
        exitCommand = new Command("Exit", Command.EXIT, 1);
        searchCommand = new Command("Search", Command.ITEM, 2);
        goCommand = new Command("Go", Command.ITEM, 1);
        display = Display.getDisplay(this);
        form = new Form("Google Midlet");
        searchField = new TextField("Search", "", 20, TextField.ANY);
        form.addCommand(exitCommand);
        form.addCommand(searchCommand);
        form.setCommandListener(this);
    }

    /**
     * Rebuilds the form from scratch so the instruction text sits at index 0 and the search field
     * at index 1, positions the search task relies on when it calls delete(1).
     */
    private void showSearchForm() {
        form.deleteAll();
        form.append("Type in a query and search via google.\n");
        form.append(searchField);
    }

    protected void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        // no clean-up necessary
    }

    protected void pauseApp() {
        // no clean-up necessary
    }

    protected void startApp() throws MIDletStateChangeException {
        showSearchForm();
        display.setCurrent(form);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == exitCommand) {
            try {
                destroyApp(false);
            } catch (MIDletStateChangeException e) {
            }
            notifyDestroyed();
            return;
        }
        if (command == searchCommand) {
            // Both item commands are taken off while a search runs, so a second search, or a Go on
            // results being replaced, cannot start until the task re-adds them at its end.
            form.removeCommand(searchCommand);
            form.removeCommand(goCommand);

            ConcurrencyEngine.execute(new Runnable() {
                public void run() {
                    showSearchForm();
                    // Swaps the search field at index 1 for a wait message while the query runs;
                    // the later delete(1) removes that message and the field is appended back
                    // below the text at index 0.
                    form.delete(1);
                    form.append("Please wait...\n");
                    results = GoogleAPI.search(searchField.getString());
                    form.delete(1);
                    form.append(searchField);
                    // The result lists are used by position: entry 0 holds a summary string, entry
                    // 1 the link strings and entry 2 the titles; a failed search has no summary.
                    if (((ArrayList) results.get(0)).size() > 0)
                        form.append((String)((ArrayList) results.get(0)).get(0));
                    // Titles from list 2 become the choices, so a choice's index also indexes the
                    // matching link in list 1, which the Go task looks up with getSelectedIndex.
                    GoogleProxyMidlet.this.resultGroup = new ChoiceGroup("Result",
                            ChoiceGroup.EXCLUSIVE,
                            ((String[]) ((ArrayList) results.get(2)).toArray(
                                    new String[((ArrayList) results.get(2)).size()]
                            )), null
                    );
                    form.append(resultGroup);
                    form.addCommand(goCommand);
                    form.addCommand(searchCommand);
                }
            });

            return;
        }
        if (command == goCommand) {
            // Go is removed while the platform request runs and is re-added only when it succeeds;
            // after a ConnectionNotFoundException it stays off until the next search adds it
            // again.
            form.removeCommand(goCommand);
            ConcurrencyEngine.execute(new Runnable() {
                public void run() {
                    try {
                        platformRequest((String)((ArrayList) results.get(1))
                                .get(resultGroup.getSelectedIndex()));
                        form.addCommand(goCommand);
                    } catch (ConnectionNotFoundException ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }
}
