/*
 * Runs CryptoComms.runTest with no arguments and with "manual", captures what it prints, and
 * checks the lines each side reports reading. A last test checks that SymmetricEncryption gives
 * two different ciphertexts for the same plaintext and that the first still decrypts.
 */
package fc.util.crypto;

import static org.junit.Assert.*;

import fc.test.Phone;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** CryptoComms.runTest in its two modes; each side prints what it read. */
public class CryptoCommsTest
{
    @BeforeClass
    public static void boot() throws Exception
    {
        new Phone().boot();
    }

    /** Runs the test with System.out caught, and returns what was printed. */
    private static String run(String[] args)
    {
        // The real stream is saved so the finally block restores it even if runTest throws;
        // otherwise later output would go into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream caught = new ByteArrayOutputStream();
        // Autoflush pushes each println into the buffer at once.
        System.setOut(new PrintStream(caught, true));
        try
        {
            CryptoComms.runTest(args);
        } finally
        {
            System.setOut(out);
        }
        // Echoes the captured text to the real console so it still shows in the test log.
        out.print(caught);
        return caught.toString();
    }

    @Test
    public void overSocket()
    {
        // A null argument array selects the mode that is not "manual".
        String out = run(null);
        assertTrue(out, out.contains("Server received: Application Message"));
        assertTrue(out, out.contains("Application received: Server Message"));
    }

    @Test
    public void inMemory()
    {
        String out = run(new String[] { "manual" });
        assertTrue(out, out.contains("Server said: Encryption enabled."));
        assertTrue(out, out.contains("Client reply: Confirmation received."));
        // Both client messages must arrive together, joined by a newline.
        assertTrue(out, out.contains("Client messages: Application message 1.\nApplication message 2."));
        assertTrue(out, out.contains("Server confirmation: Received messages."));
    }

    @Test
    public void sameMessageEncryptsDifferently() throws Exception
    {
        SymmetricEncryption s = new SymmetricEncryption();
        byte[] a = s.encrypt("same message".getBytes());
        // Equal ciphertexts would mean each call encrypts the same way; the test requires them to
        // differ.
        assertFalse(Arrays.equals(a, s.encrypt("same message".getBytes())));
        assertEquals("same message", new String(s.decrypt(a)));
    }
}
