/*
 * Runs the Dessy client user interface: a main form with a search field and results browser, a
 * connect form with a URL field and saved-server list, and a status form that collects warnings
 * and traffic figures. A search command turns the typed text into a plain query and a category
 * path with a list of normalized terms, then hands up to three jobs to ConcurrencyEngine: a bloom
 * search on each location other than the internet and local ones, a local search, and an internet
 * search, each refreshing the results browser. The constructor registers this object with
 * NetworkMonitor, and warn("Dessy initialized") loads the saved servers and attaches the results
 * browser. startApp must run before that call, because it creates the items the call writes into.
 */
package fc.dessy.client;

import fc.dessy.api.IndexKeeper;
import fc.dessy.api.VirtualDir;
import fc.dessy.client.location.SearchLocation;
import fc.dessy.lang.TextLib;
import fc.syxaw.util.Util;
import fc.util.StringUtil;
import fc.util.dessy.ConcurrencyEngine;
import fc.util.dessy.NetworkMonitor;
import fc.util.dessy.SyncMonitor;
import fc.util.log.Log;
import fc.util.midp.ds.ArrayList;
import fc.util.midp.ds.Iterator;
import fc.util.midp.io.File;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * One instance is expected: the constructor overwrites the static instance and display fields that
 * getInstance, getMainForm, showStatus and getDisplay read.
 */
public class DessyClientMidlet extends MIDlet implements SyncMonitor, CommandListener, ItemCommandListener {

  private DessyClientFunctions functions = null;

  private static DessyClientMidlet instance = null;
  private static Display display;
  /**
   * Commands are static and matched by identity in both commandAction methods; the two with
   * priority 1 are also the default commands of serverChoice and searchField.
   */
  private static Command exitCommand = new Command("Exit", Command.EXIT, 5);
  private static Command connectDialogCommand = new Command("Connect...", Command.ITEM, 4);
  public static final Command backCommand = new Command("Back", Command.BACK, 3);
  private static Command connectCommand = new Command("Connect", Command.ITEM, 2);
  private static Command connectSelectCommand = new Command("Connect", Command.ITEM, 1);
  private static Command searchCommand = new Command("Search", Command.ITEM, 1);
  private static Command statusLogCommand = new Command("Status log", Command.ITEM, 6);

  private Form mainForm = new Form("Dessy Client");
  private Form connectForm;
  private Form statusForm = new Form("Status");
  private TextField urlField;
  private TextField searchField = new TextField("Search", "dessy", 255, TextField.ANY);

  protected TabbedBrowser resultsBrowser;

  private ChoiceGroup serverChoice;

  /**
   * The four traffic items stay null until the first updateTraffic call, which creates all of them
   * together.
   */
  private StringItem downBytesItem = null, downRateItem = null, upBytesItem = null, upRateItem = null;

  public DessyClientMidlet() {
    this(null);
  }

  /**
   * The monitor argument is not read; the display and instance statics are set here, and this
   * object is passed to DessyClientFunctions and registered with NetworkMonitor.
   */
  private DessyClientMidlet(SyncMonitor monitor) {
    display = Display.getDisplay(this);
    instance = this;
    functions = new DessyClientFunctions(this);
    NetworkMonitor.addMonitor(this);
  }

  /**
   * The connect form, URL field, server list and results browser are created here, so they are
   * null until startApp has run; warn("Dessy initialized") writes into serverChoice and urlField.
   * On a resume after pauseApp only the main form is shown again.
   */
  protected void startApp() {

    // The main form is shown on every start or resume, before the check that skips the one-time
    // setup below.
    display.setCurrent(mainForm);
    // connectForm is only assigned in the setup below, so a non-null value means startApp has
    // already run once.
    if (connectForm != null)
      return;
    statusForm.setCommandListener(this);
    statusForm.addCommand(backCommand);
    mainForm.addCommand(statusLogCommand);

    // The internet location is set up before any forms are built.
    functions.initInternetLocation();

    connectForm = new Form("Connect...");

    urlField = new TextField("URL", "dessy-server.example", 255, TextField.ANY);
    connectForm.append(urlField);

    serverChoice = new ChoiceGroup("Or select a server:",Choice.EXCLUSIVE);

    serverChoice.setItemCommandListener(this);
    serverChoice.addCommand(connectSelectCommand);
    serverChoice.setDefaultCommand(connectSelectCommand);
    connectForm.append(serverChoice);
    connectForm.setCommandListener(this);
    urlField.addCommand(connectCommand);
    urlField.setItemCommandListener(this);
    connectForm.addCommand(backCommand);

    mainForm.append(searchField);
    searchField.addCommand(searchCommand);
    searchField.setDefaultCommand(searchCommand);
    searchField.setItemCommandListener(this);
    searchField.addCommand(connectDialogCommand);

    mainForm.addCommand(exitCommand);
    mainForm.setCommandListener(this);

    // Appended on "Dessy initialized": its first paint reads DessyConfig, which must wait until
    // the Launcher has read the config file.
    resultsBrowser = new TabbedBrowser("Results");
  }

  protected void pauseApp() {
  }

  /**
   * Disconnects every location in locationsByName except the internet and local ones, and calls
   * IndexKeeper.close after each disconnect; null map entries are skipped.
   */
  protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    SearchLocation location;
    Iterator iter = DessyClientFunctions.locationsByName.keySet().iterator();
    String id;
    while (iter.hasNext()) {
      id = (String) iter.next();
      location = (SearchLocation) DessyClientFunctions.locationsByName.get(id);
      if (location != null) {
        if (!location.equals(functions.getInternetLocation()) && !location.equals(functions.getLocalLocation())) {
          location.disconnect();
          IndexKeeper.close();
        }
      }
    }
  }

  public static DessyClientMidlet getInstance() {
    return instance;
  }

  public static Form getMainForm() {
    return instance.mainForm;
  }

  public final void showStatus() {
    display.setCurrent(statusForm);
  }

  public static Display getDisplay() {
    return display;
  }

  public void commandAction(Command cmd, Displayable form) {
    if (cmd == exitCommand) {
      // The MIDletStateChangeException is ignored, so notifyDestroyed is reached even if cleanup
      // throws.
      try {
        destroyApp(false);
      } catch (MIDletStateChangeException ex) {
      }
      notifyDestroyed();
    } else if (cmd == statusLogCommand) {
      display.setCurrent(statusForm);
      // Focus moves to the newest status line, which is the last item appended.
      if (statusForm.size() > 0) {
        display.setCurrentItem(statusForm.get(statusForm.size() - 1));
      }
    } else if (cmd == backCommand) {
      display.setCurrent(mainForm);
      display.setCurrentItem(resultsBrowser);
    }
  }

  /**
   * The URL is read on the calling thread and captured as a final copy, so edits made while the
   * background job runs do not change the address it uses.
   */
  private void connectToUrl() {
    final String string = urlField.getString();

    ConcurrencyEngine.execute(new Runnable() {
      public void run() {
        try {
          boolean success = functions.connect(string);
          if (!success) {
            statusForm.append("Failed to connect to " + string + "\n");
            display.setCurrent(statusForm);
          } else {
            Log.info("Connected to " + string);
            resultsBrowser.addSyncCommand(string);
            resultsBrowser.refresh();
          }
        } catch (Throwable e) {
          Log.warning("connect caught: " + e);
          e.printStackTrace();
        }
      }
    });
  }

  /**
   * Handles the search, connect-dialog and both connect commands; any other item command is
   * ignored.
   */
  public void commandAction(Command cmd, Item item) {
    if (cmd == searchCommand) {
      String queryString = searchField.getString();
      if (queryString != null) {
        // Leading File.separator characters are stripped first, and every remaining '/' is then
        // dropped below, so slashes in the input never reach the search path.
        while (queryString.startsWith(File.separator)) {
          queryString = queryString.substring(1);
        }

        final ArrayList terms = new ArrayList();
        final StringBuffer query = new StringBuffer();
        StringBuffer searchQuery2 = new StringBuffer();
        String str, cat, ent;

        if (queryString.length() > 0) {
          // user typed something
          for (int loop = 0; loop < queryString.length(); loop++) {
            if (queryString.charAt(loop) != '/') {
              searchQuery2.append(queryString.charAt(loop));
            }
          }

          str = searchQuery2.toString().toLowerCase();
          searchQuery2 = new StringBuffer();
          // Words are taken from the lowercased, slash-free text; in query they are joined by
          // spaces, and in searchQuery2 by '/'.
          final String[] searchQueryElements = StringUtil.splitWords(str, true, null);
          for (int loop = 0; loop < searchQueryElements.length; loop++) {
            if (loop > 0) {
              query.append(" ");
              searchQuery2.append('/');
            }
            int sepIndex;

            // sepIndex points just past the first ':', so a value below 1 means no colon, and the
            // category kept below includes the colon.
            if ((sepIndex = searchQueryElements[loop].indexOf(':') + 1) < 1) {
              // "Plain" search term:
              query.append(searchQueryElements[loop]);
              if ((ent = TextLib.normalizeTerm(searchQueryElements[loop], true, false, true)) != null) {
                searchQuery2.append("any:/" + ent);
                terms.add(ent);
              }
            } else {
              // category:entry form
              cat = searchQueryElements[loop].substring(0, sepIndex);

              ent = searchQueryElements[loop].substring(sepIndex);

              // Only the ext: category keeps its prefix in the internet query; for other
              // categories only the entry is sent. For example, "foo ext:pdf" gives query "foo
              // ext:pdf", while "foo type:doc" gives "foo doc".
              if (cat.equals("ext:")) {
                query.append(searchQueryElements[loop]);
              } else {
                query.append(ent);
              }

              // A non-empty entry becomes "cat" + File.separator + its normalized form, e.g.
              // ext:pdf becomes ext: + separator + the normalized pdf; a normalization result of
              // null drops the term.
              if (!Util.isEmpty(ent)) {
                if (VirtualDir.isStemmable(cat))
                  ent = TextLib.normalizeTerm(ent, true, false, true);
                else // terms of non-stemmable categories are normalized without stemming
                  ent = TextLib.normalizeTerm(ent, true, false, false);
                if (ent != null) {
                  terms.add(ent);
                  searchQuery2.append(cat + File.separator + ent);
                }
              } else {
                // A bare category such as "type:" is searched as a directory: the category itself
                // becomes the term and the path ends with the separator.
                terms.add(cat);
                searchQuery2.append(cat + File.separator);
              }
            }
          }
        }
        final String searchQuery = searchQuery2.toString();
        // The key iterator is created here and then walked on the background thread, one
        // bloomSearch per remote location, with a refresh after each so results appear as they
        // arrive.
        final Iterator locids = DessyClientFunctions.locationsByName.keySet().iterator();
        ConcurrencyEngine.execute(new Runnable() {
          public void run() {
            try {
              String locid;
              SearchLocation location;
              while (locids.hasNext()) {
                locid = (String) locids.next();
                location = (SearchLocation) DessyClientFunctions.locationsByName.get(locid);
                if (location != null) {
                  if (!location.equals(functions.getInternetLocation()) && !location.equals(functions.getLocalLocation())) {
                    functions.bloomSearch(locid, searchQuery, terms);
                    resultsBrowser.refresh();
                  }
                }
              }
            } catch (Throwable e) {
              Log.warning("Client remote search caught: " + e);
              e.printStackTrace();
            }
          }
        });

        // A localLocationId of -1 means there is no local location, so no local search job is
        // queued.
        if (functions.localLocationId != -1) {
          ConcurrencyEngine.execute(new Runnable() {
            public void run() {
              try {
                functions.searchLocal(searchQuery, terms);
              } catch (Throwable e) {
                e.printStackTrace();
              }
              // The refresh is outside the try block, so it runs even if the local search throws.
              resultsBrowser.refresh();
            }
          });
        }


        // query is empty when the input was blank or all slashes; the internet search is skipped
        // then, while the location searches still run with an empty path.
        if (query.length() > 0) {
          ConcurrencyEngine.execute(new Runnable() {
            public void run() {
              try {
                functions.internetSearch(query.toString());
                resultsBrowser.refresh();
              } catch (Throwable e) {
                Log.warning("Client remote search caught: " + e);
                e.printStackTrace();
              }
            }
          });
        }
      }
    } else if (cmd == connectDialogCommand) {
      display.setCurrent(connectForm);
      display.setCurrentItem(urlField);
    } else if (cmd == connectSelectCommand) {
      // Copies the chosen server into urlField because connectToUrl reads the URL from there; with
      // no saved server the typed URL is used.
      if (serverChoice.getSelectedIndex() != -1) {
        String url = serverChoice.getString(serverChoice.getSelectedIndex());
        urlField.setString(url);
      }
      display.setCurrent(mainForm);
      connectToUrl();
    } else if (cmd == connectCommand) {
      display.setCurrent(mainForm);
      connectToUrl();
    }
  }

  /**
   * Informational messages are discarded; only warn and error write to the status form.
   */
  public final void info(String msg) {
  }

  /**
   * "Dessy initialized" sets up the connect form and results browser; any other non-empty message
   * except "Connected" is logged on the status form and followed by a traffic update.
   */
  public final void warn(String msg) {

    if (msg.equals("Dessy initialized")) {

      ConcurrencyEngine.execute(new Runnable() {
        public void run() {
          try {
            String[] connections;
            // getHistory may return null or an empty array; in both cases the server list stays
            // empty and the URL field keeps its default.
            if ((connections = functions.connectionDb.getHistory()) != null) {
              if (connections.length > 0) {
                for (int i = 0; i < connections.length; i++) {
                  serverChoice.append(connections[i], TabbedBrowser.remoteIcon);
                }
                // The first history entry becomes the prefilled URL, so Connect with no selection
                // reuses it.
                if (connections[0] != null) {
                  urlField.setString(connections[0]);
                }
              }
            }
          } catch (Throwable e) {
            Log.warning("conndb load caught: " + e);
            e.printStackTrace();
          }
        }
      });
      // The browser is appended and refreshed at once, while the history load runs separately in
      // the background.
      mainForm.append(resultsBrowser);
      resultsBrowser.refresh();
    }

    if (!Util.isEmpty(msg) &&
       !msg.equals("Dessy initialized") &&
       !msg.equals("Connected")) {
      // Sync commands are added to the results browser before the message is logged.
      resultsBrowser.addSyncCommands();

      statusForm.append(msg + "\n");

      // Totals come as up bytes, up ms, down bytes, down ms, matching the order of updateTraffic's
      // parameters.
      long[] bytes = NetworkMonitor.getTrafficTotals();
      updateTraffic(bytes[0], bytes[1], bytes[2], bytes[3]);
    }
  }

  /**
   * The message is appended as given, without the newline that warn adds.
   */
  public final void error(String msg) {
    statusForm.append(msg);
  }

  /**
   * Rates are bytes per second, bytes * 1000 / ms, and stay 0.0 when the time is 0. Each figure is
   * scaled by decimal thresholds to M (above 1,000,000) or K (above 1000) and cut to six
   * characters, not rounded. For example, downB 2,500,000 with downMs 4000 gives "2.5 MB in 4.0 s"
   * and a rate of 625000.0, shown as "625.0 KB/s".
   */
  public final void updateTraffic(long upB, long upMs, long downB, long downMs) {

    double downRate = 0.0, upRate = 0.0;
    if (downMs != 0)
      downRate = ((double) downB) * 1000 / downMs;
    if (upMs != 0)
      upRate = ((double) upB) * 1000 / upMs;

    String down = null, downRateStr = null, up = null, upRateStr = null;
    // A byte count of exactly 1000 stays in bytes; 1,234,567 becomes 1.234567, cut to "1.2345 M".
    if (downB > 1000000) {
      down = "" + ((double) downB / 1000000);
      if (down.length() > 6) {
        down = down.substring(0, 6);
      }
      down += " M";
    } else if (downB > 1000) {
      down = "" + ((double) downB / 1000.0);
      if (down.length() > 6) {
        down = down.substring(0, 6);
      }
      down += " K";
    } else {
      // Raw byte counts are integers and are not truncated; only the scaled and rate strings are
      // cut to six characters.
      down = "" + downB + " ";
    }
    down += "B in " + ((double) downMs / 1000.0) + " s";
    if (downRate > 1000000) {
      downRateStr = "" + ((double) downRate / 1000000);
      if (downRateStr.length() > 6) {
        downRateStr = downRateStr.substring(0, 6);
      }
      downRateStr += " M";
    } else if (downRate > 1000) {
      downRateStr = "" + ((double) downRate / 1000.0);
      if (downRateStr.length() > 6) {
        downRateStr = downRateStr.substring(0, 6);
      }
      downRateStr += " K";
    } else {
      // Unscaled rates are doubles such as "512.0" and are still cut to six characters.
      downRateStr = "" + downRate;
      if (downRateStr.length() > 6) {
        downRateStr = downRateStr.substring(0, 6);
      }
      downRateStr += " ";
    }
    downRateStr += "B/s";
    if (upB > 1000000) {
      up = "" + ((double) upB / 1000000);
      if (up.length() > 6) {
        up = up.substring(0, 6);
      }
      up += " M";
    } else if (upB > 1000) {
      up = "" + ((double) upB / 1000.0);
      if (up.length() > 6) {
        up = up.substring(0, 6);
      }
      up += " K";
    } else {
      up = "" + upB + " ";
    }
    up += "B in " + ((double) upMs / 1000.0) + " s";

    if (upRate > 1000000) {
      upRateStr = "" + ((double) upRate / 1000000);
      if (upRateStr.length() > 6) {
        upRateStr = upRateStr.substring(0, 6);
      }
      upRateStr += " M";
    } else if (upRate > 1000) {
      upRateStr = "" + ((double) upRate / 1000.0);
      if (upRateStr.length() > 6) {
        upRateStr = upRateStr.substring(0, 6);
      }
      upRateStr += " K";
    } else {
      upRateStr = "" + upRate;
      if (upRateStr.length() > 6) {
        upRateStr = upRateStr.substring(0, 6);
      }
      upRateStr += " ";
    }

    upRateStr += "B/s";
    // The items are created and appended only once, after whatever log lines exist at that point.
    // Later calls update their text in place, so later log lines appear below them.
    if (downBytesItem == null) {
      downBytesItem = new StringItem("Down B and S", down);
      downRateItem = new StringItem("Down Rate", downRateStr);
      upBytesItem = new StringItem("Up B and S", up);
      upRateItem = new StringItem("Up Rate", upRateStr);
      statusForm.append(downBytesItem);
      statusForm.append(downRateItem);
      statusForm.append(upBytesItem);
      statusForm.append(upRateItem);
    } else {
      downBytesItem.setText(down);
      downRateItem.setText(downRateStr);
      upBytesItem.setText(up);
      upRateItem.setText(upRateStr);
    }
  }

}
