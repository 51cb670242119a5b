package fc.dessy.ranking;

import ext.math.MathUtil;

import fc.dessy.api.IndexKeeper;
import fc.syxaw.util.Util;
import fc.util.log.Log;
import fc.util.midp.ds.Iterator;
import fc.util.midp.ds.Set;

/**
 * Basic variant of the Okapi BM25 ranking algorithm.
 * <p/>
 * <p>Each query word <i>i</i> that has a property prefix (like <tt>title:</tt>) contributes
 * <tt>idf<sub>i</sub> * tf_i</tt> to the rank, with <tt>k1=2.0, b=0.75, k2=3.0</tt>.</p>
 * <p/>
 * <p>Terms:
 * <ul>
 * <li><tt>idf<sub>i</sub> = MathUtil.log((N - n(_i) + 0.5)/(n(_i) + 0.5))</tt></li>
 * <li>tf_i=3tf<sub>i</sub>/(tf<sub>i</sub>+2(0.25+0.75*dl/avdl))</li>
 * <li><tt>n(_i)</tt>: number of documents that contain <i>i</i></li>
 * <li><tt>N</tt>: total number of documents in collection</li>
 * </ul>
 * </p>
 * <p/>
 * <p>dl: document length, avdl: average document length. Both are weighted
 * by the property weights.</p>
 *
 */
public class Bm25 extends BasicRank {

    /**
     * Calculates a score for the file - the higher the better.
     * Scores recorded in the scoreCache are returned directly.
     *
     * @param fileID of the file for which scoring has to take place.
     * @return a score for the file.
     */
    public final double score(Long fileID) {
        //return the cached score if present
        if (scoreCache.containsKey(fileID)) {
            // Filled by BasicRank.compare and cleared by setQueryWords.
            return ((Double) scoreCache.get(fileID)).doubleValue();
        }

        if (queryWords == null) {
            return 0;
        }

        double rank = 0;
        for (int i = 0; i < queryWords.length; i++) {
            if (Util.isEmpty(queryWords[i]))
                continue;
            int p;
            // Words without a property prefix add nothing to the rank.
            if ((p = queryWords[i].indexOf(':')) < 0) {
                continue;
            }
            // prop keeps the colon, e.g. "title:" for "title:java", to match getPropertyWeight.
            String prop = queryWords[i].substring(0, p + 1);

            //allow "any:" context for word matching
            if (prop.equals("any:")) {
                //calculate avg doc-length over all properties.
                Set properties = IndexKeeper.getAllWords();
                double avg_dl_sum = 0;
                for (Iterator itr = properties.iterator(); itr.hasNext();) {
                    String property = (String) itr.next();
                    avg_dl_sum += IndexKeeper.getScore(property) * getPropertyWeight(property);
                }
                double avg_doc_len = avg_dl_sum / properties.size();
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.log("prop: " + prop + " avg dl=" + avg_doc_len);
                }

                //document length over all properties
                double dl = 0;
                for (Iterator itr = properties.iterator(); itr.hasNext();) {
                    String property = (String) itr.next();
                    dl += getPropertyWeight(property) * IndexKeeper.getOccurrences(fileID.longValue(), property);
                }

                double k1 = 2.0;
                double k2 = 3.0;
                double b = 0.75;
                double tf = IndexKeeper.getFrequency(fileID.longValue(), queryWords[i]);
                // A zero average length returns 0 for the whole file, discarding terms already
                // added to rank.
                if (avg_doc_len == 0) {
                    return 0;
                }
                double idf = idf(i);
                // Example: with tf=1 and dl equal to the average, 3*1/(1+2*(0.25+0.75)) = 1, so
                // result equals idf.
                double result = idf * (tf * k2) / (tf + k1 * ((1 - b) + tf * 0 + dl * b / avg_doc_len));
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.log(fileID + " " + prop + " dl: " + dl + " tf: " + tf + " idf: " + result);
                }
                rank += result;
            } else {
                //specific context property
                double avg_doc_len = getPropertyWeight(prop) * IndexKeeper.getScore(prop);
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.log("prop: " + prop + " avg dl=" + avg_doc_len);
                }
                double dl = getPropertyWeight(prop) * IndexKeeper.getOccurrences(fileID.longValue(), prop);
                double k1 = 2.0;
                double k2 = 3.0;
                double b = 0.75;
                // dl and the average are both scaled by the weight, so their ratio is unchanged,
                // but tf grows. For title: with tf=1 and dl equal to the average, 3*5/(5+2) is
                // about 2.14 instead of 1.
                double tf = getPropertyWeight(prop) * IndexKeeper.getFrequency(fileID.longValue(), queryWords[i]);
                double idf = idf(i);
                double result = idf * (tf * k2) / (tf + k1 * ((1 - b) + dl * b / avg_doc_len));
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.log(fileID + " " + prop + " dl: " + dl + " tf: " + tf + " idf: " + result);
                }
                rank += result;
            }
        }
        return rank;
    }

    /**
     * Gets the weight factor for a certain property.
     * Properties like title: and keywords: have a higher importance then normal text:,
     * while author is somewhere inbetween those.
     *
     * @param prop property prefix including the colon
     * @return the weight of the property
     */
    public static double getPropertyWeight(String prop) {
        // Prefixes not listed get 1.0, the same as text:.
        double weight = 1.0;
        if (prop.equals("title:"))
            weight = 5.0;
        else if (prop.equals("keywords:"))
            weight = 5.0;
        else if (prop.equals("author:"))
            weight = 2.0;
        else if (prop.equals("text:"))
            weight = 1.0;
        else
            weight = 1.0;
        return weight;
    }

    /**
     * Calculates inversed document frequency for a given word
     * <p/>
     * <p>
     * <tt>idf_i =  MathUtil.log((N - n(_i) + 0.5) / (n(_i) + 0.5))</tt>
     * </p>
     * <p>N: number of documents in index, n(_i): number of documents word i appears in.</p>
     *
     * @param index index of word we look at
     * @return the idf of the word
     */
    private double idf(int index) {
        // Example: N=10 and a word in 2 documents gives (10-2+0.5)/(2+0.5) = 3.4 before the log.
        return MathUtil.log((documentCount - docFrequencies[index] + 0.5) / (docFrequencies[index] + 0.5));
    }
}
