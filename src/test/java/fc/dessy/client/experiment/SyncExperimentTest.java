package fc.dessy.client.experiment;

import static org.junit.Assert.*;

import fc.syxaw.util.Log;
import fc.test.Phone;

import org.junit.Test;

public class SyncExperimentTest
{
    /**
     * The walk syncs every file of the remote tree, one at a time, and the "sync" entries then go
     * to the main log once, newest first.
     */
    @Test
    public void syncsEachRemoteFileThenLogsTheSyncEntries() throws Exception
    {
        Phone server = Experiments.startServing();
        Phone client = Experiments.client("localhost");
        Experiments.awaitDestroyed(client.boot(SyncExperiment.class.getName()));
        for (String f : new String[] { "E:/Images/dessy/report.txt", "E:/Images/dessy/docs/notes.txt" })
            assertEquals(f, Experiments.read(server.file(f)), Experiments.read(client.file(f)));
        StringBuilder entries = new StringBuilder();
        for (int i = Log.getEntryCount("sync") - 1; i >= 0; i--)
            entries.append(Log.getEntry("sync", i)).append('\n');
        String log = Experiments.log(client);
        assertTrue(log, entries.indexOf("Fetched /E:/Images/dessy/docs/notes.txt") > 0);
        int at = log.indexOf(entries.toString());
        assertTrue(log, at > 0 && log.lastIndexOf(entries.toString()) == at);
    }
}
