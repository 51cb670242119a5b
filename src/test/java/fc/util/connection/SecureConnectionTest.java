package fc.util.connection;

import static org.junit.Assert.*;

import fc.test.Phone;
import fc.util.bytedb.RmsByteDb;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/**
 * SecureConnection keeps its key pair in the record store
 * "dessy-connections", which the connection history (another ByteDb of the
 * same name) shares, and takes it again on the next run.
 */
public class SecureConnectionTest
{
    /** The first run, in a JVM of its own: prints the key it made. */
    public static class FirstRun extends MIDlet
    {
        protected void startApp()
        {
            try
            {
                RmsByteDb history = new RmsByteDb("dessy-connections");
                System.out.println("KEY " + publicModulus(new SecureConnection(true, null, null)));
                history.update("lastconnected", "localhost".getBytes());
                System.out.println("DONE");
            } catch (Exception e)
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

    static String publicModulus(SecureConnection c) throws InterruptedException
    {
        while (!c.ready)
            Thread.sleep(50);
        return c.encryption.getPublicKey().getModulus().toString(16);
    }

    @Test
    public void keyPairIsStoredAndReused() throws Exception
    {
        Phone phone = new Phone();
        Process first = phone.start(FirstRun.class.getName());
        BufferedReader out = new BufferedReader(new InputStreamReader(first.getInputStream()));
        String key = null;
        StringBuffer all = new StringBuffer();
        for (String line; (line = out.readLine()) != null && !line.equals("DONE");)
        {
            all.append(line).append('\n');
            if (line.startsWith("KEY "))
                key = line.substring(4);
        }
        first.destroy();
        first.waitFor();
        assertNotNull(all.toString(), key);

        phone.boot();
        assertEquals(key, publicModulus(new SecureConnection(true, null, null)));
        assertEquals("localhost", new String(new RmsByteDb("dessy-connections").get("lastconnected")));
    }
}
