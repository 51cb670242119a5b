package fc.dessy.storage;

import fc.dessy.DessyConfig;
import fc.util.midp.ds.bloom.CountingBloomFilter;
import fc.util.midp.ds.bloom.Key;
import fc.util.midp.io.File;

/**
 * The word dictionary of the index: gives each word a number and the number back its word.
 * Numbers are kept in a WordDict (number to word) and a LongDb (word to number), so they stay
 * the same across restarts.
 */
public class Dictionary {

    /** number -> word */
    private WordDict words;

    /** word -> number */
    private LongDb numbers;

    /** Every word of the dictionary; built on first request, then kept up to date. */
    private CountingBloomFilter bloomFilter = null;

    /**
     * @param useCache whether the stores buffer writes and cache reads
     * @param dictionaryFile name of the word store in the index folder
     */
    public Dictionary(boolean useCache, String dictionaryFile) {
        words = new WordDict(new File(NFSToolkit.wordDictFile.getParentFile(), dictionaryFile), useCache);
        numbers = new LongDb(NFSToolkit.wordNumbersFile, useCache);
    }

    /**
     * Returns the number of a word, giving it a new one if create is set.
     * @return the number, or -1 when the word is unknown and not created
     */
    public final synchronized long getWordId(String word, boolean create) {
        long id = numbers.get(word);
        if (id == -1 && create) {
            id = words.put(-1L, word);
            if (id != -1) {
                numbers.put(word, id);
                if (bloomFilter != null) {
                    bloomFilter.add(new Key(word.getBytes()));
                }
            }
        }
        return id;
    }

    /**
     * @return the word with the given number, or null
     */
    public final String getWord(long id) {
        return words.getValue(id);
    }

    /** Writes pending changes to the stores. */
    public final synchronized void flush() {
        numbers.flush();
        words.flush();
    }

    /**
     * Returns a Bloom filter holding every word of the dictionary.
     */
    public final synchronized CountingBloomFilter getBloomFilter() {
        if (bloomFilter == null) {
            bloomFilter = new CountingBloomFilter(DessyConfig.BLOOM_SIZE, 2, 1);
            // Numbers are given out from 0 up; the special key -1 holds the next free one.
            String next = words.getValue(-1L);
            long count = next == null ? 0 : Long.parseLong(next);
            for (long id = 0; id < count; id++) {
                String word = words.getValue(id);
                if (word != null) {
                    bloomFilter.add(new Key(word.getBytes()));
                }
            }
        }
        return bloomFilter;
    }
}
