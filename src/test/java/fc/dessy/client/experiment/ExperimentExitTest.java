package fc.dessy.client.experiment;

import fc.dessy.client.DessyClientFunctions;
import fc.test.Phone;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;

import org.junit.Test;

public class ExperimentExitTest
{
    /** Exit, while the experiment runs connected, disconnects from the remote phone and ends it. */
    @Test
    public void exitDisconnectsAndEnds() throws Exception
    {
        Experiments.startServing();
        Phone client = Experiments.client("localhost");
        GenericExperiment experiment = (GenericExperiment) client.boot(BloomSearchExperiment.class.getName());
        // connected; the experiment now lets 5 s pass before it searches
        for (int i = 0; i < 150 && DessyClientFunctions.getRemoteLocation() == null; i++)
            Thread.sleep(200);
        Field exit = GenericExperiment.class.getDeclaredField("exitCommand");
        exit.setAccessible(true);
        experiment.commandAction((Command) exit.get(experiment), GenericExperiment.form);
        Experiments.awaitDestroyed(experiment);
        Experiments.await(Experiments.servingOut, "other end disconnected");
    }
}
