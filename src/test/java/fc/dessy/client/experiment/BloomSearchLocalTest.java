package fc.dessy.client.experiment;

import static org.junit.Assert.*;

import fc.test.Phone;

import java.net.ServerSocket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class BloomSearchLocalTest
{
    /**
     * With no phone answering at the address of the history, both passes search this phone: the
     * first through its Bloom filter, the second (LOCAL_BLOOM off) looking up every search.
     */
    @Test
    public void twoPassesSearchThisPhoneWhenNoPhoneAnswers() throws Exception
    {
        ServerSocket free = new ServerSocket(0);
        free.close();
        Phone client = Experiments.client("localhost:" + free.getLocalPort(), "fc.dessy.experiment.searches=3");
        Experiments.awaitDestroyed(client.boot(BloomSearchExperiment.class.getName()));
        assertPasses(Experiments.log(client), "\\d+ INFO local search \"");
    }

    /**
     * Three searches with the Bloom test (B ... BD), then three without (R ... RD), each of which
     * searched (search is the log line of a search there), and the progress on the form.
     */
    static void assertPasses(String log, String search)
    {
        String form = Experiments.form();
        assertTrue(form, form.matches("(?s).*Starting up, bloom=true\n.*3 of 3 done.\n.*Starting up, bloom=false\n.*3 of 3 done.\n"));
        assertEquals(log, 3, count(log, "B", null));
        assertEquals(log, 3, count(log, "R", search));
    }

    /** The number of blocks "mark query" ... "markD", each with a line "search query" if given. */
    private static int count(String log, String mark, String search)
    {
        String gap = "(?:(?!\\d+ INFO " + mark + "D?[ \n]).*\n)*?";
        Matcher m = Pattern.compile("\\d+ INFO " + mark + " (\\S+)\n" + gap + (search == null ? ""
            : search + "\\1\" \\(\\d+\\) completed in \\d+ ms\\.\n" + gap) + "\\d+ INFO " + mark + "D\n").matcher(log);
        int n = 0;
        while (m.find())
            n++;
        return n;
    }
}
