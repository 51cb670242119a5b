package fc.dessy.lang;

import org.tartarus.snowball.ext.porterStemmer;

/**
 * Reduces English words to their stems with the Porter stemmer.
 */
public class Stemmer {

    /** One stemmer instance, shared by all callers; stem() takes its lock. */
    private static final porterStemmer stemmer = new porterStemmer();

    private Stemmer() {}

    /**
     * Returns the stem of the given word, e.g. "running" gives "run".
     */
    public static synchronized String stem(String word) {
        stemmer.setCurrent(word);
        stemmer.stem();
        return stemmer.getCurrent();
    }
}
