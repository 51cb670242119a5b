package fc.dessy.client.experiment;

import static org.junit.Assert.*;

import fc.test.Phone;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class BloomFilterExperimentTest
{
    /**
     * The stopwords all test positive in the filter, before and after the roundtrip with the same
     * false positives, and none is left after each is deleted.
     */
    @Test
    public void stopwordFilterSurvivesTheRoundtripAndEmptiesOnDeletion() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(bytes, true));
        try
        {
            // the experiment runs on the startApp thread and ends the MIDlet
            assertNull(new Phone().boot(BloomFilterExperiment.class.getName()));
        } finally
        {
            System.setOut(out);
        }
        String text = bytes.toString();
        Matcher m = Pattern.compile("STOPWORDS set: (\\d+)\n").matcher(text);
        assertTrue(text, m.find());
        String n = m.group(1);
        assertTrue(text, Integer.parseInt(n) > 100);
        m = Pattern.compile("True " + n + "/" + n + "\nFalse positives: (\\d+)/" + n + "\n").matcher(text);
        assertTrue(text, m.find());
        String falsePositives = m.group(1);
        assertTrue(text, text.contains("Ser/deser roundtrip...\nTrue " + n + "/" + n + "\nFalse positives: "
            + falsePositives + "/" + n + "\n(Delete) False positives: 0/" + n + "\n"));
    }
}
