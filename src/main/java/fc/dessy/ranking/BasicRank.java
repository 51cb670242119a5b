package fc.dessy.ranking;

import fc.dessy.DessyConfig;
import fc.dessy.api.IndexKeeper;
import fc.dessy.storage.WordCountSet;
import fc.util.ComparablePair;
import fc.util.log.Log;
import fc.util.midp.LinkedList;
import fc.util.midp.ds.ArrayList;
import fc.util.midp.ds.HashMap;
import fc.util.midp.ds.Iterator;
import fc.util.midp.ds.List;
import fc.util.midp.ds.Map;

import java.util.Arrays;

/**
 * Base class for basic file ranking methodologies.
 * <p/>
 * All basic implementations can be derived from this class for their implementation. An appropriate scoring function
 * is then provided and scoreCache taken care of by the base class.
 *
 */
public abstract class BasicRank implements RankMethod {

    /**
     * Query words on which to do the ranking
     */
    protected String[] queryWords;

    /**
     * Recording scoring results here to avoid recalculation each time compare is called.
     * The cache size is limited to a size specified by the DessyConfig.
     */
    protected Map scoreCache;

    /**
     * This is a cache to the # of documents that word-x (indexed by *x* into queryWords) appears in
     */
    int[] docFrequencies;

    /**
     * Number of documents in this index
     */
    long documentCount;

    /**
     * Constructor.
     * Initializes data structures.
     */
    public BasicRank() {
        queryWords = null;
        scoreCache = new HashMap();
        docFrequencies = null;
        documentCount = -1;
    }

    /**
     * For any new query, set the queryWords against which scoring shall take place and
     * clear the scoreCache - the old values can not be applied anymore.
     *
     * @param clauses list of query clauses, each a list of words
     * @see fc.dessy.ranking.RankMethod#setQueryWords(fc.util.midp.LinkedList)
     */
    public final void setQueryWords(LinkedList clauses) {
        // Cached scores belong to the previous query words.
        scoreCache.clear();
        List words = new ArrayList();
        // Clauses are flattened into one word list. Null words and words containing '/' are
        // dropped.
        for (Iterator itr = clauses.iterator(); itr.hasNext();) {
            for (Iterator itr2 = ((List) itr.next()).iterator(); itr2.hasNext();) {
                Object word = itr2.next();
                if (word != null) {
                    String w = word.toString();
                    //skip words containing a slash
                    if (w.indexOf('/') < 0)
                        words.add(w);
                }
            }
        }
        queryWords = new String[words.size()];
        queryWords = (String[]) words.toArray(queryWords);

        documentCount = IndexKeeper.getIndexSize();

        // docFrequencies[i] is the number of documents containing queryWords[i], or 0 when the
        // index has no counts for that word.
        docFrequencies = new int[queryWords.length];
        for (int i = 0; i < queryWords.length; i++) {
            WordCountSet wordSet = IndexKeeper.queryWordCounts(queryWords[i]);
            if (wordSet != null) {
                docFrequencies[i] = wordSet.size();
            } else {
                docFrequencies[i] = 0;
            }
        }

        Log.debug("querywords set: " + Arrays.toString(queryWords));
    }

    /**
     * Calculates a score for the file - the higher the better.
     *
     * @param file fileID of the file for which scoring has to take place.
     * @return the score for the file
     */
    public abstract double score(Long file);

    /**
     * Orders files by descending score; equal scores are ordered by ascending file id.
     *
     * @param o1 file1
     * @param o2 file2
     * @return -1 if o1 ranks before o2, 1 if o2 ranks before o1, 0 for the same file and score
     */
    public final int compare(Object o1, Object o2) {
        Long f1 = (Long) ((ComparablePair) o1).getFirst();
        Long f2 = (Long) ((ComparablePair) o2).getFirst();

        double s1 = score(f1);
        double s2 = score(f2);
        // Checking before adding two entries keeps the size at most the limit. With a limit of
        // 100, a cache of 98 grows to at most 100; at 99 nothing more is added.
        if (scoreCache.size() + 1 < DessyConfig.SCORE_CACHE_SIZE) {
            //only grow the cache up to the configured limit
            scoreCache.put(f1, Double.valueOf(s1));
            scoreCache.put(f2, Double.valueOf(s2));
        }
        // Higher score comes first. Ties are ordered by ascending file id, so the order is total
        // and the same on every call.
        if (s1 > s2)
            return -1;
        if (s1 < s2)
            return 1;
        else if (f1 < f2)
            return -1;
        else if (f1 > f2)
            return 1;
        else
            return 0;
    }
}
