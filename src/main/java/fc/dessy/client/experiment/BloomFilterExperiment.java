/*
 * A MIDlet that checks a counting Bloom filter against the stopword set. It adds every stopword,
 * counts how many test positive, and counts false positives on each stopword with "s" appended. It
 * repeats both counts after a serialize/deserialize round trip. It then deletes every stopword and
 * counts what still tests positive. startApp sets the stopwords property and prints the config and
 * set size, then calls runExperiment, which writes results to standard output and ends the MIDlet
 * itself.
 */
package fc.dessy.client.experiment;

import fc.dessy.DessyConfig;
import fc.dessy.lang.TextLib;
import fc.util.SystemProperties;
import fc.util.midp.ds.Iterator;
import fc.util.midp.ds.bloom.CountingBloomFilter;
import fc.util.midp.ds.bloom.Key;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class BloomFilterExperiment extends MIDlet {

    private void runExperiment() {
        CountingBloomFilter cbf = new CountingBloomFilter(DessyConfig.BLOOM_SIZE, 2, 1);

        System.out.println("Adding stopwords.");
        for (Iterator it = TextLib.stopWords.iterator(); it.hasNext(); ) {
            // Each key is the word's bytes in the platform default encoding; the later probes
            // build their keys the same way, so they match.
            cbf.add(new Key(((String) it.next()).getBytes()));
        }

        System.out.println("Checking success: should be all true.");
        int truePositive = 0;
        int totalPositive = 0;
        for (Iterator it = TextLib.stopWords.iterator(); it.hasNext(); ) {
            // Every stopword was added just above, so a Bloom filter should report each one
            // present; truePositive below totalPositive would show a lost member.
            if (cbf.membershipTest(new Key(((String) it.next()).getBytes())))
                truePositive++;
            totalPositive++;
        }
        System.out.println("True " + truePositive + "/" + totalPositive);
        System.out.flush();

        int falsePositive = 0;
        int falseTotal = 0;
        for (Iterator it = TextLib.stopWords.iterator(); it.hasNext(); ) {
            // A probe counts as a false positive only when the filter says present and the set
            // lacks it, so a plural that is itself a stopword is not counted, though it still
            // counts toward falseTotal.
            String word = (String)it.next() + "s";
            if (cbf.membershipTest(new Key(word.getBytes())))
                if (!TextLib.stopWords.contains(word)) {
                    falsePositive++;
                }
            falseTotal++;
        }
        System.out.println("False positives: " + falsePositive + "/" + falseTotal);
        System.out.flush();

        System.out.println("Ser/deser roundtrip...");
        // cbf is replaced by the deserialized copy, so the next two counts check that the
        // serialized form keeps membership.
        cbf = CountingBloomFilter.deserialize(CountingBloomFilter.serialize(cbf));
        truePositive = 0;
        totalPositive = 0;
        for (Iterator it = TextLib.stopWords.iterator(); it.hasNext(); ) {
            if (cbf.membershipTest(new Key(((String) it.next()).getBytes())))
                truePositive++;
            totalPositive++;
        }
        System.out.println("True " + truePositive + "/" + totalPositive);
        System.out.flush();

        falsePositive = 0;
        falseTotal = 0;
        for (Iterator it = TextLib.stopWords.iterator(); it.hasNext(); ) {
            String word = (String)it.next() + "s";
            if (cbf.membershipTest(new Key(word.getBytes())))
                if (!TextLib.stopWords.contains(word)) {
                    falsePositive++;
                }
            falseTotal++;
        }
        System.out.println("False positives: " + falsePositive + "/" + falseTotal);
        System.out.flush();

        for (Iterator it = TextLib.stopWords.iterator(); it.hasNext(); ) {
            // Each stopword was added once and is deleted once here, so the count below is
            // expected to be 0 of the set size.
            cbf.delete(new Key(((String) it.next()).getBytes()));
        }
        int falseNeg = 0;
        int totalNeg = 0;
        for (Iterator it = TextLib.stopWords.iterator(); it.hasNext(); ) {
            if (cbf.membershipTest(new Key(((String) it.next()).getBytes())))
                falseNeg++;
            totalNeg++;
        }

        System.out.println("(Delete) False positives: " + falseNeg + "/" + totalNeg);
        System.out.flush();


        try {
            // destroyApp is empty in this class; notifyDestroyed ends the MIDlet, so the
            // experiment runs once per start.
            destroyApp(false);
            notifyDestroyed();
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    protected void pauseApp() {
    }

    protected void startApp() {
        SystemProperties.set("fc.dessy.index.stopwords", "true");
        System.out.println("STOPWORDS=" + DessyConfig.STOPWORDS);
        // Prints null instead of a size when the stopword set is missing.
        System.out.println("STOPWORDS set: " + (TextLib.stopWords == null ? null : TextLib.stopWords.size()));

        runExperiment();
    }

}
