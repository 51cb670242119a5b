package fc.dessy.index;

import fc.dessy.DessyConfig;
import fc.dessy.indexing.helper.HelperRegistry;
import fc.dessy.indexing.helper.IndexingHelper;
import fc.dessy.indexing.util.MimeTypes;
import fc.dessy.mds.StoredObject;
import fc.dessy.querying.Query;
import fc.dessy.ranking.Bm25;
import fc.dessy.storage.Dictionary;
import fc.dessy.storage.NFSToolkit;
import fc.dessy.storage.WordCountSet;
import fc.dessy.storage.WordCountSetDb;
import fc.syxaw.fs.Syxaw;
import fc.syxaw.fs.UID;
import fc.syxaw.hierfs.SyxawFile;
import fc.util.ComparablePair;
import fc.util.dessy.VarLongUtil;
import fc.util.log.Log;
import fc.util.midp.ds.HashSet;
import fc.util.midp.ds.Iterator;
import fc.util.midp.ds.Set;
import fc.util.midp.ds.SortedSet;
import fc.util.midp.ds.bloom.BloomFilter;

import java.util.Date;

/**
 * Internal db index.
 * <p>
 * Uses a Dictionary and three word count databases:
 * <ul>
 * <li>A Dictionary with all text in the index
 * <li>A mapping from filenames to dictionary term IDs
 * <li>A mapping from dictionary terms to filenames
 * </ul>
 */
public class IntDbIndex extends BasicIndex {

    /**
     * Key layouts: dnumsByQuery maps prefix plus word id (e.g. "size:42") to the data numbers
     * holding that word. dnumsByWord maps data number, slash and prefix (e.g. "7/size:") to that
     * file's word ids. entriesByWord maps a prefix to every word id seen under it.
     */
    private WordCountSetDb dnumsByWord = null,
        dnumsByQuery = null,
        entriesByWord = null;

    /** which database was last used in a call */
    private WordCountSetDb lastDb = null;

    private Dictionary wordDictionary = null;

    private long totalWordCount = 0;
    private Set indexNames = null;

    private boolean capEnabled = true;

    /**
     * creates new instance of this class.
     */
    public IntDbIndex() {

        capEnabled = DessyConfig.capIndexes;

        this.dnumsByQuery = new WordCountSetDb(
            NFSToolkit.queryIndexFile,
            DessyConfig.dbEnvironment,
            false);

        // update wordcount
        for (Iterator it = this.dnumsByQuery.keys(); it.hasNext();) {
            // Keys come back as raw bytes and are decoded with the platform default charset.
            String key = new String((byte[]) it.next());
            WordCountSet dnums = this.dnumsByQuery.get(key);
            this.totalWordCount += dnums.getTotal();
        }

        this.entriesByWord = new WordCountSetDb(
            NFSToolkit.virtualDirIndexFile,
            DessyConfig.dbEnvironment,
            true);

        this.dnumsByWord = new WordCountSetDb(
            NFSToolkit.forwardIndexFile,
            DessyConfig.dbEnvironment,
            false);

        this.wordDictionary = new fc.dessy.storage.Dictionary(
            DessyConfig.dbEnvironment,
            DessyConfig.dictionaryFile);

    }

    /**
     * runs the specified query in the index database.
     * 
     * @param query can have any of these formats:
     * 
     * <ul>
     * <li>a word</li>
     * <li>a word with prefix like [type:]word</li>
     * </ul>
     * 
     * @return the DataNumbers or file UIDs as found in StorageBackend.
     */
    public final WordCountSet query(String query) {

        long t1 = new Date().getTime();

        if (query == null) {
            return null;
        }

        // extract words or phrase from prefix's value

        String prefix = null;
        long wId = -1;
        // Adding one keeps the colon in the prefix: "size:foo" gives 5, prefix "size:" and word
        // "foo". Without a colon indexOf gives -1, so delimiter is 0, the prefix is "" and the
        // whole query is the word.
        int delimiter = query.indexOf(':') + 1;

        if (delimiter >= 0) {
            // query has prefix, ex: size:foo
            prefix = query.substring(0, delimiter);

            // Passing false only looks the word up without storing it, so an unknown word ends the
            // query with null.
            if ((wId = this.wordDictionary.getWordId(
                query.substring(delimiter),
                false)) == -1) {

                return null;
            }
        }

        WordCountSet dnums = null;

        // "any:" searches every index name. Each hit set is weighted in place by BM25 and merged
        // into the first one found, so the stored sets' objects are modified.
        if (prefix.equals("any:")) {
            // search every known index
            if (this.indexNames == null || this.indexNames.size() == 0) {
                // The cached names are reloaded only when missing or empty; writes elsewhere
                // refresh them after each directory change.
                this.indexNames = this.getIndexNames2();
            }

            for (Iterator it = this.indexNames.iterator(); it.hasNext();) {
                String name = (String) it.next();

                WordCountSet d = this.dnumsByQuery.get(name + wId);

                if (d == null) {
                    continue;
                    // next iteration
                }

                applyBm25(name, d);

                if (dnums == null) {
                    dnums = d;

                } else {
                    dnums.addAll(d);
                }
            }

        } else {
            // "normal" prefix, do 1 request in DB
            dnums = this.dnumsByQuery.get(prefix + wId);
        }

        if (dnums == null) {
            return null;
        }

        long t2 = new Date().getTime();
        // Recorded only when the query produced a result.
        this.lastDb = this.dnumsByQuery;

        if (DessyConfig.debug) {
            Log.log("queryForFiles(" + query + ") took " + (t2 - t1) + " msec.", Log.DEBUG);
        }

        return dnums;
    }

    /**
     * Scales each count by the property weight and truncates it. A count of 3 with weight 1.5
     * becomes 4, and a count of 1 with weight 0.5 becomes 0.
     */
    private static void applyBm25(String prefix, WordCountSet d) {
        if (d == null) {
            return;
        }

        final double weight = Bm25.getPropertyWeight(prefix);
        ComparablePair p;

        for (Iterator it = d.iterator(); it.hasNext();) {

            if ((p = (ComparablePair) it.next()) != null) {
                p.setSecond(Integer.valueOf((int)
                    (
                    ((Integer) p.getSecond()
                    ).intValue()
                    * weight)
                ));
            }
        }
    }

    /**
     * stores a SyxawFile the index database.
     *
     * @param entry SyxawFile instance
     */
    public final long indexFile(SyxawFile entry) {
        long t1 = new Date().getTime();

        // The entry must be an fc.dessy.storage.SyxawFile, or the cast throws. Its MIME type
        // selects the helpers.
        IndexingHelper helpers[] = HelperRegistry.getHelpers(
            fc.dessy.indexing.util.MimeTypes.getMimeType(
                ((fc.dessy.storage.SyxawFile) entry).getNativeFile()));

        long dnum = VarLongUtil.toLong(entry.getUid().getBytes());

        if (DessyConfig.debug) {
            Log.log("Indexing file " + entry.toString() + " dnum=" + dnum);
        }

        for (int i = 0; i < helpers.length; i++) {
            // The helper must hold the file before indexWithHelper starts pulling terms from it.
            helpers[i].setSyxawFile(entry);
            this.indexWithHelper(helpers[i], dnum);
        }
        // Cached query results could miss the indexed file, so they are cleared here.
        Query.clearCaches();
        long t2 = new Date().getTime();
        return t2 - t1;
    }

    public final long indexObject(StoredObject obj) {
        long t1 = new Date().getTime();

        // An object has no file: its type is read from its content, and it takes a new UID.
        IndexingHelper helpers[] = HelperRegistry.getHelpers(
            MimeTypes.readMimeType(obj.openStream()));

        long dnum = VarLongUtil.toLong(Syxaw.getUidGenerator().newUid()
            .getBytes());

        for (int i = 0; i < helpers.length; i++) {
            helpers[i].setStoredObject(obj);
            this.indexWithHelper(helpers[i], dnum);
        }
        long t2 = new Date().getTime();
        return t2 - t1;
    }

    /**
     * internal function.
     *
     * @param helper
     * @param dnum
     */
    private void indexWithHelper(IndexingHelper helper, long dnum) {

        // For each helper prefix, every term is given a dictionary id, created if new. The ids are
        // collected and the file is added under prefix plus id; ids of -1 are skipped.
        String[] prefixes = helper.getPrefixes();
        Dictionary diction = this.wordDictionary;
        WordCountSet dnums = null;

        for (int item = 0; item < prefixes.length; item++) {
            // A fresh set per prefix keeps one prefix's ids out of another prefix's per-file
            // entry.
            dnums = new WordCountSet();
            String term = null;

            while ((term = helper.nextTerm(prefixes[item])) != null) {
                // store word in database if it isn't already contained
                long wId = diction.getWordId(term, true);

                if (wId == -1) {
                    continue;
                    // next iteration
                }

                // collect the word id for this file
                dnums.addId(wId);

                // map prefix + word to this file
                this.addDnumForWord(prefixes[item] + wId, dnum);
            }
            this.updateEntries(dnums, dnum, prefixes[item]);
            // word freq (Words by Dnum)
            this.totalWordCount += dnums.getTotal();
        }
    }

    public final long removeFile(SyxawFile file) {
        long t1 = new Date().getTime();

        ComparablePair pair = new ComparablePair(
            Long.valueOf(VarLongUtil.toLong(file.getUid().getBytes())),
            Integer.valueOf(1));
        WordCountSet dnums = null;
        String iname = null;

        // The names are read once, so reassigning indexNames inside the loop does not change what
        // is iterated.
        Set onames = this.getIndexNames2();

        for (Iterator i = onames.iterator(); i.hasNext();) {
            iname = (String) i.next();
            // Per-file key for this index name, e.g. "7/size:".
            String fileKey = pair.getFirst()
                + "/" + iname;

            if ((dnums = this.dnumsByWord.get(fileKey)) != null) {
                ComparablePair p2;

                for (Iterator i2 = dnums.iterator(); i2.hasNext();) {
                    p2 = (ComparablePair) i2.next();
                    long d = ((Long) p2.getFirst()).longValue();

                    // devalue forward index
                    String d1 = iname + d;
                    WordCountSet d1s = this.dnumsByQuery.get(d1);

                    if (d1s.contains(pair)) {
                        d1s.remove(pair);

                        if (d1s.size() == 0) {
                            WordCountSet entries = this.entriesByWord.get(iname);

                            if (entries != null && entries.size() > 0) {
                                if (entries.contains(p2)) {
                                    ComparablePair w
                                        = (ComparablePair) entries.subSetOf(p2).iterator().next();

                                    if (w.getSecond() == p2.getSecond()) {
                                        entries.remove(w);

                                    } else {
                                        w.setSecond(Integer.valueOf(
                                            ((Integer) w.getSecond()
                                            ).intValue() - (
                                            (Integer) p2.getSecond()
                                            ).intValue()));
                                    }

                                    // remove index entry if length=0
                                    if (entries.size() == 0) {
                                        this.entriesByWord.remove(iname);

                                    } else {
                                        // save
                                        entries.setTotal(this.totalWordCount);
                                        this.entriesByWord.put(iname, entries);
                                    }
                                    // refresh indexNames
                                    this.indexNames = this.getIndexNames2();
                                }
                            }
                            if (DessyConfig.debug) {
                                Log.log("dnumsByQuery.delete(" + d1 + ")");
                            }
                            this.dnumsByQuery.remove(d1);
                        }
                        if (DessyConfig.debug) {
                            Log.log("dnumsByQuery.update(" + d1 + ", " + d1s + ")");
                        }
                        if (d1s.size() > 0) {
                            this.dnumsByQuery.put(d1, d1s);
                        }
                    }
                }
                this.dnumsByWord.remove(fileKey);
            }
        }

        // Cached query results could still list the removed file, so they are cleared here.
        Query.clearCaches();
        long t2 = new Date().getTime();
        return t2 - t1;
    }

    /**
     * adds a single searchable value to the index.
     *
     * @param prefix index prefix
     * @param entry string to index
     * @param fil the file to associate that index entry with
     */
    public final void addEntry(String prefix, String entry, SyxawFile fil) {
        // The entry is stored in the dictionary if new; an id of -1 ends silently with nothing
        // written.
        long dnum = VarLongUtil.toLong(fil.getUid().getBytes());
        long wId = this.wordDictionary.getWordId(entry, true);
        if (wId == -1) {
            return;
        }
        this.addDnumForWord(prefix + wId, dnum);
        addEntryI(prefix, dnum, wId);
    }

    /**
     * An existing but empty set is left untouched. With the cap on, a key that passes 500 data
     * numbers is cleared and stored empty, so later additions stop at the early return and that
     * word stays unsearchable under the key.
     */
    private void addDnumForWord(String key, long dnum) {
        if (dnum == -1 || key == null) {
            return;
        }
        WordCountSet d = this.dnumsByQuery.get(key);

        if (d == null) {
            d = new WordCountSet();

        } else if (d.size() == 0) {
            return;
        }
        d.addId(dnum);
        if (this.capEnabled && d.size() > 500) {
            d.clear();
        }
        this.dnumsByQuery.put(key, d);
    }

    /**
     * adds a single searchable value to the index.
     *
     * @param prefix index prefix
     * @param dnum to associate that index entry with
     * @param wid word from dict
     */
    private void addEntryI(String prefix, long dnum, long wid) {

        if (wid < 0 || dnum < 0 || prefix == null) {
            return;
        }

        String k1 = dnum + "/" + prefix;

        ComparablePair pair = new ComparablePair(
            Long.valueOf(wid),
            Integer.valueOf(1));

        WordCountSet entries;

        // entries by dnum
        if ((entries = this.dnumsByWord.get(k1)) == null) {
            entries = new WordCountSet();
        }

        // don't store over 500 entries
        if (!this.capEnabled || entries.size() < 500) {
            entries.addPair(pair);
            this.dnumsByWord.put(k1, entries);
        }

        // dirindex
        WordCountSet dirindex;

        if ((dirindex = this.entriesByWord.get(prefix)) == null) {
            dirindex = new WordCountSet(true);
        }
        if (!this.capEnabled || dirindex.size() < 500) {
            // Only a new word id rewrites the directory and reloads the index names, so duplicates
            // cost no write.
            if (!dirindex.hasId(wid)) {
                dirindex.addId(wid);
                this.entriesByWord.put(prefix, dirindex);
                this.indexNames = this.getIndexNames2();
            }
        }
    }

    /**
     * adds multiple searchable values to the index.
     *
     * @param prefix index prefix
     * @param entries Set of strings
     * @param file the file to associate that index entries with
     */
    public final void addWords(String prefix, Set entries,
        SyxawFile file) {

        // With the cap on, collection stops once 500 distinct ids are gathered. Later words reach
        // neither the forward keys nor the file's entry.
        long dnum = VarLongUtil.toLong(file.getUid().getBytes());

        Iterator i = entries.iterator();
        long wId = -1;

        WordCountSet dnums = new WordCountSet();

        String term = null;

        while (i.hasNext()) {
            term = (String) i.next();
            wId = this.wordDictionary.getWordId(term, true);

            if (wId == -1) {
                continue;
            }
            dnums.addId(wId);
            this.addDnumForWord(prefix + wId, dnum);
            if (this.capEnabled && dnums.size() == 500) {
                break;
            }
        }
        this.updateEntries(dnums, dnum, prefix);
    }

    /**
     * internal method.
     *
     * @param dnums
     * @param dnum
     * @param prefix
     */
    private void updateEntries(WordCountSet dnums, long dnum, String prefix) {
        // Records a file's word ids for one prefix. Ids in the stored set but missing from the new
        // one lose this file in dnumsByQuery; the new ids are then merged into the stored set.
        if (dnum < 0 || prefix == null) {
            return;
        }

        String key = dnum + "/" + prefix;

        // With the cap on, only 500 ids are kept by dropping the first ones. For example, 503 ids
        // lose their first 3.
        while (this.capEnabled && dnums.size() > 500) {
            if (this.capEnabled) {
                for (int j = dnums.size() - 500; j > 0; j--) {
                    dnums.remove(dnums.first());
                }
            } else {
                dnums.remove(dnums.first());
            }
        }

        WordCountSet old;

        if ((old = this.dnumsByWord.get(key)) != null) {

            for (Iterator i = old.iterator(); i.hasNext();) {
                ComparablePair p = (ComparablePair) i.next();

                // contained in new set? ==> ignore
                if (!dnums.contains(p)) {
                    String k2 = prefix + p.getFirst();
                    WordCountSet fwdIndexValue = this.dnumsByQuery.get(k2);

                    if (fwdIndexValue == null) {
                        continue;
                    }

                    // forward index refers now to missing word
                    if (fwdIndexValue.hasId(dnum)) {
                        fwdIndexValue.remove(new ComparablePair(
                            Long.valueOf(dnum),
                            Integer.valueOf(1))); // kill old

                        // An empty stored set would read as a capped word, so the key goes.
                        if (fwdIndexValue.size() > 0) {
                            this.dnumsByQuery.put(k2, fwdIndexValue);
                        } else {
                            this.dnumsByQuery.remove(k2);
                        }
                    }
                }
            }
        } else {
            old = new WordCountSet(false);
        }

        for (Iterator w = dnums.iterator(); w.hasNext();) {

            ComparablePair p = (ComparablePair) w.next();
            old.addPair(p);
        }

        // ok, save the new one
        this.dnumsByWord.put(key, old);

        // lookup dir index for cap counter
        boolean capReached = false;

        WordCountSet dirEntry;

        if ((dirEntry = this.entriesByWord.get(prefix)) == null) {
            dirEntry = new WordCountSet(true);

        } else if (dirEntry.size() == 0) {
            return;
        }

        // flush only entry if cap is reached
        if (this.capEnabled) {
            // For example, 480 stored ids plus 30 new ones make 510, so the entry is cleared and
            // saved empty instead of growing.
            if (dirEntry.size() + dnums.size() > 500) {
                capReached = true;
                dirEntry.clear();
            }
        }

        if (!capReached) {
            // keep
            dirEntry.addAll(dnums);
        }
        this.entriesByWord.put(prefix, dirEntry);
        this.indexNames = this.getIndexNames2();
    }

    /**
     * returns index names in keys of the map.
     *
     * @return empty set if no names found; never null
     */
    public final Set getIndexNames2() {
        // Only entriesByWord keys ending in ':' count as index names; any other keys there are
        // left out.
        long t1 = new Date().getTime();

        Set ret = new HashSet();

        for (Iterator i = this.entriesByWord.keys(); i.hasNext();) {
            String w = new String(
                (byte[]) i.next());

            if (w.endsWith(":")) {
                ret.add(w);
            }
        }

        long t2 = new Date().getTime();

        if (Log.isEnabled(Log.DEBUG)) {
            Log.log(
                "getIndexNames() took " + (t2 - t1) + " msec.",
                Log.DEBUG);
        }
        return ret;
    }

    /**
     * returns textual index entries.
     *
     * @param prefix the prefix to filter index entries with; e.g. size: will return
     * any indexed text that begins with "size:"
     * @return set of entries; null if the prefix is unknown.
     */
    public final Set getEntries2(String prefix) {
        long t1 = new Date().getTime();
        WordCountSet count = this.entriesByWord.get(prefix);

        if (count == null) {
            return null;
        }

        Iterator i = count.iterator();
        Set ret = new HashSet();

        while (i.hasNext()) {
            // Ids with no word in the dictionary are skipped rather than added as null.
            long id = ((Long) ((ComparablePair) i.next()).getFirst()).longValue();
            String w = this.wordDictionary.getWord(id);

            if (w != null) {
                ret.add(w);
            }
        }
        long t2 = new Date().getTime();

        this.lastDb = this.entriesByWord;

        if (DessyConfig.debug) {
            Log.log("getEntries(" + prefix + ") took " + (t2 - t1) + " msec.", Log.DEBUG);
        }
        return ret;
    }

    /**
     * returns a set of words known for the given data number.
     *
     * @param dnum data number of the file of interest
     * @param prefix prefix to filter the words by; only words with this prefix will be
     * returned; e.g. "phone:" will return any words starting with "phone:"
     * @return set of words without prefixes; null on error
     */
    public final Set getWords2(long dnum, String prefix) {
        if (dnum == -1) {
            return null;
        }

        WordCountSet count = dnumsByWord.get(dnum + "/" + prefix);

        if (count == null) {
            return null;
        }

        Iterator i = count.iterator();
        Set ret = new HashSet();

        while (i.hasNext()) {
            long id = ((Long) ((ComparablePair) i.next()).getFirst()).longValue();
            String w = this.wordDictionary.getWord(id);

            if (w != null) {
                ret.add(w);
            }
        }
        return ret;
    }

    /**
     * clears all data from indexes. Only call this if you're willing to rebuild the index
     * from scratch afterwards.
     */
    public final void clear() {

        // flush buffers
        this.dnumsByWord.flush();
        this.dnumsByQuery.flush();
        this.entriesByWord.flush();
        this.wordDictionary.flush();

    }

    /**
     * returns the data number of the last indexed file.
     *
     * @return data number, or -1 if unknown / error
     */
    public final long lastDnum() {
        if (this.lastDb == null) {
            return -1;
        }
        return -1;
    }

    /**
     * returns the average number of words known per file.
     *
     * @return average word count
     */
    public final double getAverageWordCount() {
        // Floating division, so 1200 words over 300 files gives 4.0. With no files this yields
        // Infinity, or NaN when the total is also 0.
        double total = this.totalWordCount;
        return total / super.getTotalFiles();
    }

    /**
     * returns the frequence of word in document.
     *
     * @param dnum the document to look at
     * @param wordId the word of interest
     * @return frequency of that word; 0 on error
     */
    public final int getFrequency(long dnum, String wordId) {
        // wordId is a full query such as "size:foo". The result is the stored count for that file,
        // and with "any:" the count is already BM25-weighted.
        WordCountSet dnums = this.query(wordId);

        if (dnums != null && dnums.hasId(dnum)) {

            SortedSet freq = dnums.subSetForId(dnum);
            return ((Integer) ((ComparablePair) freq.firstElement()).getSecond()
                ).intValue();
        }

        return 0;
    }

    /**
     * returns how many words are known for the given data number and prefix.
     *
     * @param dnum data number to look at
     * @param word the prefix to look for, e.g. "phone:"
     * @return number of words; 0 if none are known
     */
    public final int countFiles(long dnum, String word) {
        // Counts the distinct words the file has under the prefix, not files.
        final Set words = this.getWords2(dnum, word);

        if (words == null) {
            return 0;
        }

        return words.size();
    }

    public final BloomFilter getBloomFilter() {
        return this.wordDictionary.getBloomFilter();
    }

    public final Set getWordsOf(UID uid, String prefix) {
        return super.getWordsOf(uid, prefix);
    }

    public final long getTotalFiles() {
        return super.getTotalFiles();
    }
}
