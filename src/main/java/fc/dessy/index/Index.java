package fc.dessy.index;

import fc.dessy.mds.StoredObject;
import fc.dessy.storage.WordCountSet;
import fc.syxaw.fs.UID;
import fc.syxaw.hierfs.SyxawFile;
import fc.util.midp.ds.Set;
import fc.util.midp.ds.bloom.BloomFilter;

/**
 * Implementation-independent interface for Dessy index classes.
 *
 */
public interface Index {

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
    public WordCountSet query(String query);

    /**
     * stores a SyxawFile the index database.
     *
     * @param entry SyxawFile instance
     * @return time in msec.
     */
    public long indexFile(SyxawFile entry);

    /**
     * Indexes a stored object rather than a file. As with indexFile, IntDbIndex returns the
     * elapsed time in milliseconds.
     */
    public long indexObject(StoredObject obj);

    /**
     * Drops the file's data number from every index name it appears under and returns the elapsed
     * time in milliseconds. IntDbIndex also clears the query caches, so results cached earlier no
     * longer list the removed file.
     */
    public long removeFile(SyxawFile file);

    /**
     * adds a single searchable value to the index.
     *
     * @param prefix index prefix
     * @param entry string to index
     * @param file the file to associate that index entry with
     */
    public void addEntry(String prefix, String entry, SyxawFile file);

    /**
     * adds multiple searchable values to the index.
     *
     * @param prefix index prefix
     * @param entries Set of strings
     * @param file the file to associate that index entries with
     */
    public void addWords(String prefix, Set entries,
        SyxawFile file);

    /**
     * returns index names in keys of the map.
     *
     * @return empty set if no names found; never null
     */
    public Set getIndexNames2();

    /**
     * returns textual index entries.
     *
     * @param prefix the prefix to filter index entries with; e.g. size: will return
     * any indexed text that begins with "size:"
     * @return set of entries; null if the prefix is unknown.
     */
    public Set getEntries2(String prefix);

    /**
     * returns a set of words known for the given file UID.
     *
     * @param u UID of the file of interest
     * @param prefix prefix to filter the words by; only words with this prefix will be
     * returned; e.g. "phone:" will return any words starting with "phone:"
     * @return set of words without prefixes; null on error
     */
    public Set getWordsOf(UID u, String prefix);

    /**
     * returns how many words are known for the given data number and prefix.
     *
     * @param dnum data number of the file of interest
     * @param word the prefix to filter index entries with, e.g. "phone:"
     * @return number of words; 0 if none are known
     */
    public int countFiles(long dnum, String word);

    /**
     * returns the data number of the last indexed file.
     *
     * @return data number, or -1 if unknown / error
     */
    public long lastDnum();

    /**
     * clears all data from indexes. Only call this if you're willing to rebuild the index
     * from scratch afterwards.
     */
    public void clear();

    /**
     * returns the total number of files known to this index.
     *
     * @return how many files are indexed; 0 on error
     */
    public long getTotalFiles();

    /**
     * returns the average number of words known per file.
     *
     * @return average word count
     */
    public double getAverageWordCount();

    /**
     * returns the frequence of word in document.
     *
     * @param dnum the document to look at
     * @param wordId the word of interest
     * @return frequency of that word; 0 on error
     */
    public int getFrequency(long dnum, String wordId);

    /**
     * returns a bloom filter representation of the indexed words.
     * may return null if the implementation does not support this or on error.
     *
     * @return some filter; null on error
     */
    public BloomFilter getBloomFilter();

}
