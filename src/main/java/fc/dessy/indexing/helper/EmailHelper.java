package fc.dessy.indexing.helper;

import fc.dessy.DessyConfig;
import fc.dessy.lang.TextLib;
import fc.dessy.mds.StoredObject;
import fc.syxaw.hierfs.SyxawFile;
import fc.util.StringUtil;
import fc.util.io.BufferedReader;
import fc.util.log.Log;
import fc.util.midp.LinkedList;
import fc.util.midp.ds.ArrayList;
import fc.util.midp.ds.Iterator;
import fc.util.midp.ds.List;

import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Indexing helper for e-mail messages that indexes the e-mail
 * specific fields (<code>from:</code>, <code>to:</code> and
 * <code>subject:</code>).
 */
public class EmailHelper extends BasicIndexingHelper {

  // prefixes supported by this helper
  private static final String[] PREFIXES = { "from:", "subject:", "to:", "text:" };

  private static final ArrayList KEYWORDS = new ArrayList();

  // MIME types for which this helper should be registered
  private static final String[] MIME_TYPES = { "text/x-mail" };

  static {
    for (String prefix: PREFIXES) KEYWORDS.add(prefix);
  }

  private boolean useHeaders = true;
  private boolean headerSeen = false;
  /**
   * True while the parser is not inside a text body part. It drops to false once a text part's
   * headers have ended.
   */
  private boolean textContentFlag = true;
  private BufferedReader reader = null;
  /**
   * Slot 0 holds from:, 1 subject: and 2 to: tokens. This matches the positions of those prefixes
   * in KEYWORDS, so an index from indexOf selects the slot.
   */
  private List fieldValues[] = new List[3];
  private int fieldIndex = 0;
  private List currentValues = null;
  private Iterator currentIterator = null;
  private int position = 0;
  private List bodyTokens = null;
  private Iterator bodyIterator = null;

  public EmailHelper() {
    useHeaders = DessyConfig.limitTerms;
  }

  /* (non-Javadoc)
   * @see fc.dessy.indexing.helper.IndexingHelper#getMimeTypes()
   */
  public final String[] getMimeTypes() { return MIME_TYPES; }

  /* (non-Javadoc)
   * @see fc.dessy.indexing.helper.IndexingHelper#getPrefixes()
   */
  public final String[] getPrefixes() { return PREFIXES; }

  /**
   * Reads the next tokens of the mail text body.
   * 
   * @return <code>true</code> if tokens were read, <code>false</code> otherwise
   */
  private boolean readTextBody() {
    String line = null;
    try {
      while ((line = reader.readLine()) != null) {
        // Without a Content-Type in the main header there are no parts to skip. The line just read
        // is tokenized as it is.
        if (!headerSeen) break;
        // Inside a text body, a non-text Content-Type line starts skipping until the next text
        // part. Any other line ends the scan and is tokenized first.
        if (!textContentFlag) {
          // if the text content flag is not set and a new non-text content type
          // is seen, set the flag
          if (line.startsWith("Content-Type:") 
              && !line.startsWith("Content-Type: text") 
              && !line.startsWith("Content-Type: TEXT")) {
            textContentFlag = true;
          } else { // stop here
            break;
          }
        }

        // look for a text part
        if (line.startsWith("Content-Type: text") 
            || line.startsWith("Content-Type: TEXT")) {
           // skip the remaining headers of the text part
            String s;
            // Skips the part's own headers up to the first blank line.
            while ((s = reader.readLine()) != null) {
                if (s.trim().equals("")) {
                  // clear the textContentFlag so we know that 
                  // we are reading the text body
                  textContentFlag = false;
                  break;
                }
            }
            // The first body line of the text part is the one tokenized. It is null at end of
            // stream.
            line = reader.readLine();
            break;
        }
      }
      
      // tokenize starting with the last line read
      bodyTokens = TextHelper.readTokens(line, reader);
      if (bodyTokens == null) {
        bodyIterator = null;
        return false;
      } else {
        bodyIterator = bodyTokens.iterator();
        return true;
      }
    } catch (IOException e) {
      Log.log("Could not read from " + source, Log.WARNING, e);
      return false;
    }
  }
  
  /**
   * Returns the next term for the given prefix.
   * 
   * Terms are read according to the following rules:
   * <ul>
   *   <li><code>from:</code> terms read from the <code>From:</code> header</li>
   *   <li><code>to:</code> terms read from the <code>To:</code> header</li>
   *   <li><code>subject:</code> terms read from the <code>Subject:</code> header</li>
   *   <li><code>text:</code> the body is read to its end and <code>null</code> is returned</li>
   * </ul> 
   */
  public final String nextTerm(String prefix) {
    if (state > 1) return null;
    state = 1;
    String line = null;
    String trimmedline = null;
    
    if (source == null) return null;
    
    // the headers are parsed only once per object
    if (fieldValues[0] == null && fieldValues[1] == null && fieldValues[2] == null) {    
      // Headers are parsed only when from: is the first prefix requested. Any other prefix before
      // that yields null.
      if (!prefix.equals(EmailHelper.KEYWORDS.get(0))) return null;
        
      if (source != null) {
         reader = new BufferedReader(new InputStreamReader(openStream()));
      }
  
      if (reader == null) Log.log("Could not read object " + source, Log.ERROR);

      boolean lastLine = false;
      try {
          while (!lastLine && (line = reader.readLine()) != null) {
            trimmedline = line.trim();
            if (trimmedline.startsWith("From: ")) {
              String from = trimmedline.substring(6);
              from = from.replace('@',' ');
              fieldValues[0] = StringUtil.tokenize(from, true, TextLib.allowedControlChars);
            } else if (trimmedline.startsWith("To: ")) {
                String to = trimmedline.substring(4); // the list may continue on lines after a trailing comma
                String tolist;
                // Continuation lines are taken only while the previous piece ends with a comma and
                // the next line is not blank. Their tokens are appended to slot 2.
                do {
                    tolist = to.replace('@', ' ');
                    LinkedList ll = StringUtil.tokenize(tolist, true, TextLib.allowedControlChars);
                    if (ll != null) {
                    if (fieldValues[2] == null) {
                        fieldValues[2] = ll;
                    } else {
                        fieldValues[2].addAll(ll);
                    }
                    }
                } while (to.endsWith(",") && ((line = reader.readLine()) != null)
                            && !(to = line.trim()).equals(""));
            } else if (trimmedline.startsWith("Subject: ")) {
              String subject = trimmedline.substring(9);
              fieldValues[1] = StringUtil.tokenize(subject, true, TextLib.allowedControlChars);
            } else if (trimmedline.trim().equals("")) {
              lastLine = true; //reached the end of the header
            } else if (trimmedline.startsWith("Content-Type:")) {
              // A non-text type in the main header means the body must be searched for a text
              // part. A text type means the body itself is text. headerSeen is what lets
              // readTextBody read the body at all.
              if (!trimmedline.startsWith("Content-Type: text") 
                  && !trimmedline.startsWith("Content-Type: TEXT")) {
                textContentFlag = true;
              } else {
                textContentFlag = false;
              }
              headerSeen = true;
            }
          }
      } catch (IOException e) {
        Log.log("Failed reading file", Log.WARNING);
      }
    }
    
    
    int pnum = EmailHelper.KEYWORDS.indexOf(prefix);
    // A slot is served once fieldIndex has reached it. fieldIndex moves on once the current list
    // is exhausted, or found missing, and null is returned, so from:, subject: and to: are drained
    // in that order. While currentValues is set, its iterator is used whatever prefix was passed.
    if (pnum <= fieldIndex && fieldIndex < 3) { //0...2
      if (currentValues == null) {
        currentValues = fieldValues[pnum];
        if (currentValues != null) currentIterator = currentValues.iterator();
      }
      if (currentValues == null) {
        currentIterator = null;
        position = 0;
        fieldIndex++;
        return null;
      } else if (currentIterator.hasNext()) {
        String header = (String)currentIterator.next();
        return TextLib.toTerm(header);
      } else {
        currentValues = null;
        currentIterator = null;
        position = 0;
        fieldIndex++;
        return null;
      }
    } else if (pnum == 3) {
      // text:xyz
      return drainBody();
    } else {
      return null;
    }
  }

  /**
   * Consumes the rest of the body, closes the reader and resets all parse state, so a later from:
   * request parses the object again from the start. Always returns null.
   */
  private String drainBody() {
    // read the remaining body tokens until the end is reached
    while (bodyIterator != null || readTextBody()) {
      while (bodyIterator.hasNext()) {
        String token = (String) bodyIterator.next();
        String term = TextLib.toTerm(token);
      }
      bodyIterator = null;
    }
    try {
      reader.close();
    } catch (IOException e) {
      Log.log("Could not close file " + this.source, Log.WARNING, e);
    }
    reset();
    return null;
  }

  /**
   * Resets the state of the helper.
   */
  private void reset() {
    currentValues = null;
    currentIterator = null;
    position = 0;
    fieldIndex = 0;
    fieldValues = new List[3];
    reader = null;
    this.bodyTokens = null;
    this.bodyIterator = null;
    headerSeen = false;
    textContentFlag = true;
  }

  /**
   * Sets a new underlying file system object and resets the iterator.
   * 
   * @param file the file system object to be read
   */
  public final void setSyxawFile(SyxawFile file) {
    super.setSyxawFile(file);
    reset();
  }

  /**
   * Sets a new underlying stored object and resets the iterator.
   * 
   * @param object the stored object to be read
   */
  public final void setStoredObject(StoredObject object) {
    super.setStoredObject(object);
    reset();
  }
}
