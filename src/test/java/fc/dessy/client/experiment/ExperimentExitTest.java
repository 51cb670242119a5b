package fc.dessy.client.experiment;

import static org.junit.Assert.assertSame;

import fc.dessy.client.DessyClientFunctions;
import fc.test.Phone;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class ExperimentExitTest
{
    /**
     * Exit, while the experiment runs connected (and after a resume), disconnects from the remote
     * phone and ends it.
     */
    @Test
    public void exitDisconnectsAndEnds() throws Exception
    {
        Experiments.startServing();
        Phone client = Experiments.client("localhost");
        GenericExperiment experiment = (GenericExperiment) client.boot(BloomSearchExperiment.class.getName());
        // connected; the experiment now lets 5 s pass before it searches
        for (int i = 0; i < 150 && DessyClientFunctions.getRemoteLocation() == null; i++)
            Thread.sleep(200);
        // a pause and resume start no second run (which would make its own DessyClientFunctions)
        Field instance = DessyClientFunctions.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object functions = instance.get(null);
        experiment.pauseApp();
        experiment.startApp();
        assertSame(functions, instance.get(null));
        Field exit = GenericExperiment.class.getDeclaredField("exitCommand");
        exit.setAccessible(true);
        experiment.commandAction((Command) exit.get(experiment), GenericExperiment.form);
        Experiments.awaitDestroyed(experiment);
        Experiments.await(Experiments.servingOut, "other end disconnected");
    }
}
