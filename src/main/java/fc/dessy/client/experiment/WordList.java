/*
 * Loads words from the classpath resource /uk-words.txt, one per line, into a static list. It
 * draws random multi-word queries the same way QueryWords does.
 */
package fc.dessy.client.experiment;

import ext.math.RandomMath;

import fc.util.io.BufferedReader;
import java.util.Random;
import fc.util.midp.ds.ArrayList;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class WordList {

    /**
     * Static, so each new WordList appends the whole file again and entries add up across
     * instances.
     */
    private static ArrayList words = new ArrayList();
    private static Random random = new Random();

    public WordList() {
        try {
            // Read errors are printed and dropped; the list keeps whatever lines were read.
            loadWords();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadWords() throws IOException {
        InputStream in = null;
        System.out.println("Attempting to load resource: [" + "/uk-words.txt" + "]");
        // A missing resource leaves the list unchanged, and pickRandomWords then returns null if
        // it is empty.
        if ((in = this.getClass().getResourceAsStream("/uk-words.txt")) == null) {
            return;
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String word;
        while ((word = reader.readLine()) != null) {
            words.add(word);
        }
        in.close();
    }

    public final String[] pickRandomWords() {
        // Sample 0.4 gives 2.7: 3 words. Sample -2.0 gives 0.3: 0 words, raised to 1. A remainder
        // of exactly 0.5 rounds down.
        double count = RandomMath.sample(random) + 2.3;
        int wordCount = (int) count;
        double remainder = count % 1;
        if (remainder > 0.5) {
            wordCount++;
        }

        if (words.size() == 0) {
            return null;
        }

        if (wordCount < 1) {
            wordCount = 1;
        }

        String[] out = new String[wordCount];

        for (int i = 0; i < out.length; i++) {
            if (words.size() == 0) {
                out[i] = null;
            } else {
                // Folds a random int into the list range by absolute value modulo size; the same
                // word can appear twice.
                int idx = random.nextInt();
                if (idx < 0) {
                    idx = -idx;
                }
                out[i] = (String) words.get(idx % words.size());
            }
        }

        return out;
    }


}
