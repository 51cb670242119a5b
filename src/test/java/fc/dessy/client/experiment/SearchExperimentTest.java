/*
 * Boots the search experiment against a serving phone and checks from the client's log that its
 * searches used only words of the bundled list.
 */
package fc.dessy.client.experiment;

import static org.junit.Assert.*;

import fc.test.Phone;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class SearchExperimentTest
{
    /** Each search of random words of the word list asks the remote phone and logs its time. */
    @Test
    public void searchesWordsOfTheListAgainstTheRemotePhone() throws Exception
    {
        Experiments.startServing();
        Phone client = Experiments.client("localhost");
        Experiments.awaitDestroyed(client.boot(SearchExperiment.class.getName()));
        List<String> words = Arrays.asList(Experiments.read(new File("src/main/resources/uk-words.txt")).split("\n"));
        String log = Experiments.log(client);
        // Group 2 holds the query's words joined by /text:/; a Bloom-negative search still counts.
        Matcher m = Pattern.compile("\\d+ WARN (Bloom negative, )?search \"text:/(.*)\" \\(\\d+\\) completed in \\d+ ms\\.\n").matcher(log);
        int searches = 0;
        for (; m.find(); searches++)
            assertTrue(m.group(), words.containsAll(Arrays.asList(m.group(2).split("/text:/"))));
        // The count must reach 1000; a log line that does not match the pattern is not counted.
        assertEquals(log, 1000, searches);
        assertTrue(log, log.contains("Connected to localhost"));
    }
}
