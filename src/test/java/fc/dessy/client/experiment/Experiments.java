package fc.dessy.client.experiment;

import static org.junit.Assert.*;

import fc.test.Phone;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

/**
 * What the experiment tests share: a serving phone in a JVM of its own (config/serving-phone.j9),
 * a client phone whose connection history holds the address the experiment connects to (its own
 * history, as connect(null) reads it), and the experiment MIDlet booted on the client in this JVM.
 */
class Experiments
{
    static Process serving;

    static StringBuffer servingOut;

    /** Starts the serving phone with two files and waits until it answers. */
    static Phone startServing() throws Exception
    {
        Phone phone = new Phone();
        phone.write("E:/Images/dessy/report.txt", "the report of the year");
        phone.write("E:/Images/dessy/docs/notes.txt", "a note about it");
        phone.write("E:/syxaw/j9/default.j9", read(new File("config/serving-phone.j9")));
        serving = phone.start("fc.dessy.client.DessyClientMidlet");
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            public void run()
            {
                // ended before the next test JVM starts one
                serving.destroy();
                try
                {
                    serving.waitFor();
                } catch (InterruptedException e)
                {
                    // exiting
                }
            }
        });
        servingOut = Phone.output(serving);
        await(servingOut, "LiveQueryServer listening");
        return phone;
    }

    /** Waits at most 30 s until the text holds the string. */
    static void await(StringBuffer text, String s) throws InterruptedException
    {
        for (int i = 0; i < 150 && text.indexOf(s) < 0; i++)
            Thread.sleep(200);
        assertTrue(text.toString(), text.indexOf(s) >= 0);
    }

    /**
     * A client phone: config/client-phone.j9 and the lines given, logging to E:/log.txt, with the
     * address in its connection history (null: none).
     */
    static Phone client(String address, String... config) throws Exception
    {
        Phone phone = new Phone();
        StringBuilder text = new StringBuilder(read(new File("config/client-phone.j9")));
        text.append("fc.log.file=E:/log.txt\n");
        for (String line : config)
            text.append(line).append('\n');
        phone.write("E:/syxaw/j9/default.j9", text.toString());
        if (address != null)
        {
            Files.write(new File(phone.home, "history.txt").toPath(), address.getBytes());
            Process p = phone.start(History.class.getName());
            StringBuffer out = Phone.output(p);
            await(out, "HISTORY [" + address + "]");
            p.destroy();
            p.waitFor();
        }
        return phone;
    }

    /** Stores the address of history.txt in the phone's connection history. */
    public static class History extends MIDlet
    {
        protected void startApp()
        {
            try
            {
                fc.dessy.client.ConnectionDb db = new fc.dessy.client.ConnectionDb();
                db.addHistory(read(new File(System.getProperty("user.home"), "history.txt")));
                System.out.println("HISTORY " + java.util.Arrays.toString(db.getHistory()));
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        protected void pauseApp()
        {
        }

        protected void destroyApp(boolean unconditional)
        {
        }
    }

    static String read(File f) throws IOException
    {
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
    }

    /** Waits at most 45 s until the MIDlet has been destroyed (notifyDestroyed). */
    static void awaitDestroyed(MIDlet m) throws Exception
    {
        Field f = MIDlet.class.getDeclaredField("destroyed");
        f.setAccessible(true);
        for (int i = 0; i < 225 && !f.getBoolean(m); i++)
            Thread.sleep(200);
        assertTrue("destroyed", f.getBoolean(m));
    }

    /** The client's log. */
    static String log(Phone phone) throws IOException
    {
        return read(phone.file("E:/log.txt"));
    }

    /** The text of the experiment's form, one item a line. */
    static String form()
    {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < GenericExperiment.form.size(); i++)
            text.append(((StringItem) GenericExperiment.form.get(i)).getText());
        return text.toString();
    }
}
