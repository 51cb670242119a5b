package fc.dessy.client.experiment;

import fc.test.Phone;

import org.junit.Test;

public class BloomSearchRemoteTest
{
    /**
     * With a phone answering, both passes search it: the first through its Bloom filter, the
     * second (REMOTE_BLOOM off) asking it every time.
     */
    @Test
    public void twoPassesSearchTheRemotePhone() throws Exception
    {
        Experiments.startServing();
        Phone client = Experiments.client("localhost", "fc.dessy.experiment.searches=3");
        Experiments.awaitDestroyed(client.boot(BloomSearchExperiment.class.getName()));
        BloomSearchLocalTest.assertPasses(Experiments.log(client), "\\d+ WARN search \"");
    }
}
