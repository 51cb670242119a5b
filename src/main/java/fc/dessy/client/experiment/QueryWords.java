/*
 * Draws random stopword queries for the bloom search. The constructor copies the stopword set into
 * a static array with DessyConfig.STOPWORDS set true around the copy and false after it.
 * pickRandomWords sets the word count from RandomMath.sample plus 2.3, rounded, with at least one
 * word.
 */
package fc.dessy.client.experiment;

import ext.math.RandomMath;

import fc.dessy.DessyConfig;
import fc.dessy.lang.TextLib;
import fc.util.log.Log;
import java.util.Random;

class QueryWords {

    private static String[] words = null;
    private static Random random = new Random();


    public QueryWords() {
        DessyConfig.STOPWORDS = true;
        // The array is static, so each new QueryWords replaces the one every instance uses.
        words = (String[]) TextLib.stopWords.toArray(new String[TextLib.stopWords.size()]);
        if (words == null) {
            words = new String[0];
            Log.error("WordList is null!");
        }
        DessyConfig.STOPWORDS = false;
    }

    public final String[] pickRandomWords() {
        // Sample 0.4 gives 2.7: int 2, remainder 0.7 > 0.5, so 3 words. Sample -2.0 gives 0.3: 0
        // words, raised to 1. A remainder of exactly 0.5 rounds down.
        double count = RandomMath.sample(random) + 2.3;
        int wordCount = (int) count;
        double remainder = count % 1;
        if (remainder > 0.5) {
            wordCount++;
        }

        if (words.length == 0) {
            return null;
        }

        if (wordCount < 1) {
            wordCount = 1;
        }

        String[] out = new String[wordCount];

        for (int i = 0; i < out.length; i++) {
            if (words.length == 0) {
                out[i] = null;
            } else {
                // Folds a random int into the array range by absolute value modulo length; the
                // same word can appear twice.
                int idx = random.nextInt();
                if (idx < 0) {
                    idx = -idx;
                }
                out[i] = words[(idx % words.length)];
            }
        }

        return out;
    }


}
