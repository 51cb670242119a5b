/*
 * Runs the sync experiment with remote sync on against a serving phone, then checks the log
 * markers and that a served file arrives on the client.
 */
package fc.dessy.client.experiment;

import static org.junit.Assert.*;

import fc.test.Phone;

import org.junit.Test;

public class RemoteSyncTest
{
    /**
     * With fc.dessy.experiment.remote on, the remote phone's files are synced to this one between
     * the two markers.
     */
    @Test
    public void remoteSyncRunsBetweenTheMarkers() throws Exception
    {
        Phone server = Experiments.startServing();
        Phone client = Experiments.client("localhost", "fc.dessy.experiment.remote=true");
        Experiments.awaitDestroyed(client.boot(InternetVsRemoteSyncExperiment.class.getName()));
        String log = Experiments.log(client);
        // The fetch of report.txt must appear between the start and finish markers.
        assertTrue(log, log.matches("(?s).*Remote sync started \\d+\n.*\\[sync\\] Fetched /E:/Images/dessy/report.txt .*"
            + "Remote sync finished \\d+\n.*"));
        // notes.txt, in a subdirectory, must match the server's copy.
        String f = "E:/Images/dessy/docs/notes.txt";
        assertEquals(Experiments.read(server.file(f)), Experiments.read(client.file(f)));
    }
}
