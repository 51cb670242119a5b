package fc.dessy.mds;

import fc.util.log.Log;
import fc.util.midp.ds.ArrayList;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * This is a fake google API. It actually scrapes off the HTML response page
 * of google to acquire the search results, which is not very reliable.
 * The hyperlinks, their titles and their descriptions are extracted from the
 * response HTML.
 * 
 * TODO: This class is not thread safe now, needs sync'ing
 */
public class GoogleAPI {
  /**
   * Strings removed from titles and descriptions.
   */
  private static final String[] entities = {
    "amp;", "&" };

  /**
   * The last connection established
   */
  private static HttpConnection connection = null;

  /**
   * The array that contains all the gathered information
   */
  private static ArrayList results = new ArrayList();

  /**
   * The array that contains the title of the search result page
   */
  private static ArrayList pageTitles = new ArrayList();

  /**
   * The array that contains the URLs of the search results
   */
  private static ArrayList urls = new ArrayList();

  /**
   * The array that contains the titles of the URLs
   */
  private static ArrayList titles = new ArrayList();

  /**
   * The array that contains the descriptions of the URLs
   */
  private static ArrayList descriptions = new ArrayList();

  /**
   * Initialize the static arrays
   **/
  static {
    // Callers and cleanResults index these lists by position (0 page titles, 1 URLs, 2 titles, 3
    // descriptions), so the order of these adds must stay.
    results.add(pageTitles);
    results.add(urls);
    results.add(titles);
    results.add(descriptions);
  }

  /**
   * Clean up entity codes and trim extra HTML tags contained in the results
   **/
  private static void cleanResults() {
    if (results == null || results.size() < 2) {
      return;
    }
    // Loops over the URL count. Titles and descriptions can be shorter when the stream ends
    // mid-result, so each lookup checks size first.
    for (int i = 0; i < ((ArrayList) results.get(1)).size(); i++) {
      String title =
        ((ArrayList) results.get(2)).size() > i ? (String) ((ArrayList) results.get(2))
          .get(i) : null;
      String description =
        ((ArrayList) results.get(3)).size() > i ? (String) ((ArrayList) results.get(3))
          .get(i) : null;
      if (title != null) {
        // strip HTML tags
        title = stripTags(title);
      }
      if (description != null) {
        description = stripTags(description);
      }
      int index;
      // Entities are removed in array order: "A &amp; B" becomes "A & B" after "amp;", then "A  B"
      // after "&".
      for (int j = 0; j < entities.length; j++) {
        index = -1;
        if (title != null) {
          // Each pass removes the first occurrence, repeating until none is left.
          while ((index = title.indexOf(entities[j])) >= 0) {
            if (index >= 0) {
              title =
                title.substring(0, index)
                  + title.substring(index + entities[j].length(), title.length());
            }
          }
        }
        if (description != null) {
          while ((index = description.indexOf(entities[j])) >= 0) {
            if (index >= 0) {
              description =
                description.substring(0, index)
                  + description.substring(index + entities[j].length(),
                    description.length());
            }
          }
        }
      }
      if (title != null) {
        ((ArrayList) results.get(2)).set(i, title);
      }
      if (description != null) {
        ((ArrayList) results.get(3)).set(i, description);
      }
    }
  }

  /**
   * Open a connection to the google search with the given keywords
   * 
   * @param keywords space separated list of keywords to search for
   * @return the data input stream corresponding to the search results, or null
   *      if no data could be acquired
   */
  private static DataInputStream openSearchStream(final String keywords) {
    try {
      // Spaces become '+', and signs such as '&', '#', '+' and non-ASCII letters are escaped.
      String query = java.net.URLEncoder.encode(keywords, "UTF-8");
      int responsecode = -1;
      try {
        connection =
          (HttpConnection) Connector.open("http://www.google.com/search?q="
            + query, Connector.READ, true);
        connection
          .setRequestProperty(
            "User-Agent",
            "Mozilla/5.0 (X11; U; Linux x86_64; en-US; rv:1.9.0.13) Gecko/2009080315 Ubuntu/9.04 (jaunty) Firefox/3.0.13");
        // Any failure here leaves the code at -1, so the method returns null instead of throwing.
        responsecode = connection.getResponseCode();
      } catch (final Throwable ex) {
        Log.d("Could not search google: " + ex);
      }
      if (responsecode != HttpConnection.HTTP_OK) {
        if (connection != null) {
          connection.close();
        }
        return null;
      }
      // The connection stays open and in the static field until search closes it.
      return connection.openDataInputStream();
    } catch (final IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Perform a Google search, using the parameter term and store the
   * results in the shared result list.
   * 
   * @param query the terms to search on Google
   * @return list holding the page titles, URLs, titles and descriptions
   */
  public static ArrayList search(final String query) {
    // The lists are cleared in place, so the list returned by an earlier call is emptied and
    // refilled too.
    pageTitles.clear();
    urls.clear();
    titles.clear();
    descriptions.clear();

    DataInputStream dis = openSearchStream(query);
    // On failure the caller gets the same list with all four sublists empty.
    if (dis == null) {
      return results;
    }

    InputStreamReader isr = null;

    try {
      isr = new InputStreamReader(dis, "UTF-8");
    } catch (final UnsupportedEncodingException e1) {
      e1.printStackTrace();
      Log.d("UTF-8 not supported on this phone!");
      // Falls back to the platform's default encoding.
      isr = new InputStreamReader(dis);
    }

    try {
      // first read the page title
      readPageTitle(isr, pageTitles);

      // now read entries
      while (readResult(isr))
        ;
    } catch (final IOException e) {
      e.printStackTrace();
    } finally {
      // Closed also when the read fails partway.
      try {
        isr.close();
        if (connection != null) {
          connection.close();
        }
      } catch (final IOException e) {
        e.printStackTrace();
      }
    }

    // Runs even after an IOException, on whatever was gathered so far.
    cleanResults();

    return results;
  }

  /**
   * Adds the text between "<title>" and the next '<' to output. Adds nothing if the stream ends
   * first.
   */
  private static void readPageTitle(final InputStreamReader isr,
    final ArrayList output) throws IOException {
    final String titleSelector = "<title>";
    int read;
    int selIndex = 0;
    final StringBuffer buff = new StringBuffer();
    while ((read = isr.read()) != -1) {
      // Matches the selector one character at a time; a mismatching character restarts the match
      // from its first character.
      if (read == titleSelector.charAt(selIndex)) {
        selIndex++;
      } else {
        selIndex = 0;
        continue;
      }
      if (selIndex == titleSelector.length()) {
        break;
      }
    }
    while ((read = isr.read()) != -1) {
      if (read == '<') {
        output.add(buff.toString());
        break;
      }
      buff.append((char) read);
    }
  }

  /**
   * Appends at most one URL, title and description. Returns true if more results may follow and
   * false once the stream ends.
   */
  private static boolean readResult(final InputStreamReader isr)
    throws IOException {
    final String hrefSelector = "<h3 class=\"r\"><a href=\"";
    int read;
    int selIndex = 0;

    // first look for url
    final StringBuffer buffer = new StringBuffer();
    while ((read = isr.read()) != -1) {
      if (read == hrefSelector.charAt(selIndex)) {
        selIndex++;
      } else {
        if (selIndex > 0) {
          selIndex = 0;
        }
        continue;
      }
      if (selIndex == hrefSelector.length()) {
        break;
      }
    }

    // couldn't find url
    if (read == -1) {
      return false;
    }

    // The URL is everything up to the closing quote of the href.
    while ((read = isr.read()) != -1 && read != '"') {
      buffer.append((char) read);
    }
    if (read == -1) {
      return false; // unexpected end of stream
    }
    // An empty href adds nothing but keeps scanning for results.
    if (buffer.length() <= 0) {
      if (read != -1) {
        return true;
      }
      return false; // unexpected end of stream
    }

    urls.add(buffer.toString());

    // now read title
    final StringBuffer titleStr = new StringBuffer();
    final String titleCloser = "</a></h3>";
    final int titleCloserSize = titleCloser.length();
    // Skips the rest of the opening <a> tag.
    while ((read = isr.read()) != -1 && read != '>')
      ;
    if (read == -1) {
      return false; // unexpected end of stream
    }
    selIndex = 0;
    while (true) {
      while ((read = isr.read()) != -1) {
        // The closer is buffered with the title and cut off afterwards: "Foo</a></h3>" becomes
        // "Foo".
        titleStr.append((char) read);
        if (read == titleCloser.charAt(selIndex)) {
          selIndex++;
        } else {
          if (selIndex > 0) {
            selIndex = 0;
          }
          continue;
        }
        if (selIndex == titleCloser.length()) {
          break;
        }
      }
      if (read == -1) {
        return false; // unexpected end of stream
      }
      if (titleStr.length() < titleCloserSize) {
        if (read != -1) {
          return true;
        }
        return false; // unexpected end of stream
      }
      titleStr.delete(titleStr.length() - titleCloserSize, titleStr.length());
      titles.add(titleStr.toString());
      break;
    }
    final StringBuffer descbuff = new StringBuffer();
    final String target = "<div class=\"s\">";
    int targetlen = target.length();
    selIndex = 0;
    // If the stream ends here, the title is already added but no description follows.
    while ((read = isr.read()) != -1) {
      if (read == target.charAt(selIndex)) {
        selIndex++;
      } else {
        if (selIndex > 0) {
          selIndex = 0;
        }
        continue;
      }
      if (selIndex == targetlen) {
        break;
      }
    }

    final String targetend = "<br>";
    final int targetendlen = targetend.length();
    selIndex = 0;
    while ((read = isr.read()) != -1) {
      descbuff.append((char) read);
      if (read == targetend.charAt(selIndex)) {
        selIndex++;
      } else {
        if (selIndex > 0) {
          selIndex = 0;
        }
        continue;
      }
      if (selIndex == targetend.length()) {
        break;
      }
    }
    if (read == -1) {
      return false; // unexpected end of stream
    }
    if (descbuff.length() <= targetendlen) {
      descriptions.add("No description");
      if (read != -1) {
        return true;
      }
      return false; // unexpected end of stream
    }

    // Drops the trailing "<br>" that ended the scan.
    descbuff.delete(descbuff.length() - targetendlen, descbuff.length());
    descriptions.add(descbuff.toString());

    if (read != -1) {
      return true;
    }
    return false;
  }

  /**
   * Removes each <...> span: "<b>Foo</b> bar" becomes "Foo bar". Text before a '>' that has no '<'
   * before it is dropped.
   */
  private static String stripTags(String str) {
    int start = str.indexOf('<');
    int end = str.indexOf('>');
    while (start >= 0 || end >= 0) {
      if (end < start && end >= 0) {
        // drop everything up to a '>' that has no opening '<'
        str = str.substring(end + 1);
      } else if (end > start && start >= 0 && end >= 0) {
        str = str.substring(0, start) + str.substring(end + 1);
      } else {
        // an unmatched '<' or '>' remains, nothing more to strip
        break;
      }
      start = str.indexOf('<');
      end = str.indexOf('>');
    }
    return str;
  }

}
