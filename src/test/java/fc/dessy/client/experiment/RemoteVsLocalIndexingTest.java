package fc.dessy.client.experiment;

import static org.junit.Assert.*;

import fc.test.Phone;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class RemoteVsLocalIndexingTest
{
    /** The sync is timed by two log lines, the second once it has reported, and the root is then reindexed. */
    @Test
    public void timedSyncThenReindexOfTheRoot() throws Exception
    {
        Experiments.startServing();
        Phone client = Experiments.client("localhost", "fc.dessy.experiment.remote=true");
        Experiments.awaitDestroyed(client.boot(RemoteVsLocalIndexing.class.getName()));
        String log = Experiments.log(client);
        Matcher m = Pattern.compile("(?m)^\\d+ INFO (\\d+)\n(?s:.*?)^\\d+ INFO Sync of .* reported after .*\n"
            + "(?s:.*?)^\\d+ INFO (\\d+)\n(?s:.*?)"
            + "^\\d+ INFO Dir changed: /E:/Images/dessy recrawling.$").matcher(log);
        assertTrue(log, m.find());
        assertTrue(log, Long.parseLong(m.group(1)) <= Long.parseLong(m.group(2)));
        assertTrue(fc.dessy.DessyConfig.REMOTE_INDEXING);
    }
}
