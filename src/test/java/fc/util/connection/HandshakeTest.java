/*
 * Tests SecureConnection in both roles. The first test joins a client end (true) and a server end
 * (false) with two pipes and sends one message each way. It does this twice, the second time
 * through the constructor that takes a File, passed as null. The second test gives a server an
 * empty input and expects every receiveBytes call to throw. The phone is booted once, before any
 * connection is built.
 */
package fc.util.connection;

import static org.junit.Assert.*;

import fc.test.Phone;
import fc.util.midp.io.File;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The two ends of a SecureConnection: each takes the role it is given; a failed handshake fails each call. */
public class HandshakeTest
{
    @BeforeClass
    public static void boot() throws Exception
    {
        new Phone().boot();
    }

    @Test(timeout = 60000)
    public void clientAndServerExchangeMessages() throws Exception
    {
        // Each end reads one pipe and writes into the other: the client reads toClient and writes
        // into toServer, and the server does the reverse.
        PipedInputStream toServer = new PipedInputStream(), toClient = new PipedInputStream();
        exchange(new SecureConnection(true, toClient, new PipedOutputStream(toServer)),
            new SecureConnection(false, toServer, new PipedOutputStream(toClient)));
        // New pipes are needed because the old ones are still connected to the first pair, and a
        // java.io PipedInputStream can be connected only once.
        toServer = new PipedInputStream();
        toClient = new PipedInputStream();
        // The cast picks the File overload; a bare null would be ambiguous with the String
        // overload used in the second test.
        exchange(new SecureConnection(true, toClient, new PipedOutputStream(toServer), (File) null),
            new SecureConnection(false, toServer, new PipedOutputStream(toClient), (File) null));
    }

    private static void exchange(final SecureConnection client, SecureConnection server) throws Exception
    {
        // A one-element array lets the anonymous thread hand back its reply, since it can only
        // capture final locals.
        final String[] reply = new String[1];
        // The client runs on its own thread because each end blocks reading what the other writes,
        // and java.io pipes expect reader and writer on different threads.
        Thread t = new Thread()
        {
            public void run()
            {
                try
                {
                    client.sendString("hello");
                    reply[0] = new String(client.receiveBytes());
                } catch (IOException e)
                {
                    // The exception is only printed, so reply[0] stays null and the final
                    // assertion fails.
                    e.printStackTrace();
                }
            }
        };
        t.start();
        assertEquals("hello", new String(server.receiveBytes()));
        server.sendString("welcome");
        // Joining first makes sure the client has stored its reply before it is read.
        t.join();
        assertEquals("welcome", reply[0]);
    }

    @Test(timeout = 60000)
    public void failedHandshakeFailsEachCall() throws Exception
    {
        // the peer hangs up before it sends its key
        SecureConnection server = new SecureConnection(false, new ByteArrayInputStream(new byte[0]),
            new ByteArrayOutputStream(), (String) null);
        // The second call shows the failure is kept for later calls, not reported just once.
        for (int i = 0; i < 2; i++)
            try
            {
                server.receiveBytes();
                fail("received after a failed handshake");
            } catch (IOException expected)
            {
            }
    }
}
