package fc.util.crypto;

import fc.util.connection.Connection;
import fc.util.connection.MIDPConnection;
import fc.util.connection.MessageConnection;
import fc.util.connection.SecureConnection;
import fc.util.connection.SecureServer;
import fc.util.connection.ServerConnection;
import fc.util.connection.TransmitLib;
import fc.util.log.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.params.RSAKeyParameters;

/**
 * 
 *         CryptoComms handles exchanges of keys. This includes
 *         bundling keys into messages for the network and receiving
 *         these messages as well as sending and receiving symmetric keys.
 */
public class CryptoComms
{
    private CryptoComms()
    {
    }

    /**
     * Receive a public key from the given stream.
     * 
     * @param decr
     *            The encryption engine onto which to load the loaded key.
     * @param is
     *            The stream from which to load the key.
     */
    public static void receivePublicKey(PkEncryption decr, InputStream is)
    {
        // The key is sent with the modulus first followed by the exponent
        BigInteger modulus;
        BigInteger exponent;

        try
        {
            byte[] modulbuf = TransmitLib.readBytes(is);
            if (modulbuf == null)
            {
                Log.error("Could not receive modulus, got null!");
                return;
            }
            modulus = new BigInteger(modulbuf);
            byte[] expbuf = TransmitLib.readBytes(is);
            if (expbuf == null)
            {
                Log.error("Could not receive exponent, got null!");
                return;
            }
            exponent = new BigInteger(expbuf);
        } catch (IOException e)
        {
            e.printStackTrace();
            Log.error("Could not receive public key: " + e);
            return;
        }

        decr.setKey(new RSAKeyParameters(false, modulus, exponent));
    }

    /**
     * Sends an RSA public key as retrieved by the given encr engine.
     * 
     * @param encr
     *            The encryption engine containing an RSA public key.
     * @param os
     *            The stream to which to send the key.
     */
    public static void sendPublicKey(PkEncryption encr, OutputStream os)
    {
        RSAKeyParameters rsa = encr.getPublicKey();

        BigInteger modulus = rsa.getModulus();
        BigInteger exponent = rsa.getExponent();

        byte[] mod = modulus.toByteArray();
        byte[] exp = exponent.toByteArray();

        try
        {
            TransmitLib.writeBytes(mod, os);
            TransmitLib.writeBytes(exp, os);
        } catch (IOException e)
        {
            e.printStackTrace();
            Log.error("Could not send public key: " + e);
        }
    }

    /**
     * Sends a symmetric key in an already initialized symmetric engine which is
     * passed into this function. The symmetric key is encrypted with the peer's
     * RSA public key set on a given pk engine before it is sent over the given
     * stream.
     * 
     * @param symm
     *            The symmetric engine that contains the key to send, so
     *            getKey() must work.
     * @param pk
     *            The pk engine whose peer key is used.
     * @param os
     *            The stream onto which to send the encrypted key.
     */
    public static void sendSymmetricKey(SymmetricEncryption symm,
            PkEncryption pk, OutputStream os)
    {
        byte[] key = symm.getKey();
        byte[] encr = null;
        try
        {
            encr = pk.encrypt(key);
            TransmitLib.writeBytes(encr, os);
        } catch (InvalidCipherTextException e)
        {
            e.printStackTrace();
            return;
        } catch (IOException e)
        {
            e.printStackTrace();
            return;
        }
    }

    /**
     * This method accepts an encrypted symmetric key, decrypts it with the
     * private key of the given pk engine and creates an
     * initialized engine with the symmetric key that may be used.
     * 
     * @param pk
     *            The pk engine with whose private key to decrypt the symmetric
     *            key sent over the stream.
     * @param is
     *            The stream from which to receive and decrypt the symmetric
     *            key.
     * @return An initialized symmetric engine with the decrypted symmetric key,
     *         or null if nothing could be received or decrypted.
     */
    public static SymmetricEncryption receiveSymmetricKey(PkEncryption pk,
            InputStream is)
    {
        byte[] recv = null;
        try
        {
            recv = TransmitLib.readBytes(is);
            if (recv == null)
                return null;
            byte[] dec = pk.decrypt(recv);
            SymmetricEncryption symm = new SymmetricEncryption(dec);
            return symm;
        } catch (InvalidCipherTextException e)
        {
            e.printStackTrace();
            return null;
        } catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public static void runTest(String[] args)
    {
        if (args == null || args.length != 1 || args[0] == null
                || !args[0].equals("manual"))
        {
            try
            {
                // Start a secure server and connect a local client to it
                final ServerConnection sc = SecureServer.createDefault(2004);
                Connection c = MIDPConnection.open("localhost", 2004);
                new Thread()
                {
                    public final void run()
                    {
                        try
                        {
                            MessageConnection server = sc.accept();
                            System.out.println("Server received: "
                                    + new String(server.receiveBytes()));
                            server.sendString("Server Message");
                        } catch (IOException e)
                        {
                            e.printStackTrace();
                        } catch (Throwable t)
                        {
                            t.printStackTrace();
                            System.out.println("Server caught: " + t);
                        }

                    }
                }.start();
                SecureConnection sec = new SecureConnection(true, c
                        .getInputStream(), c.getOutputStream());
                sec.sendString("Application Message");
                System.out.println("Application received: "
                        + new String(sec.receiveBytes()));
            } catch (IOException e)
            {
                e.printStackTrace();
            } catch (Throwable t)
            {
                t.printStackTrace();
                System.out.println("Caught " + t + " in CryptoComms runTest");
            }
            return;
        }

        ByteArrayOutputStream bos1 = new ByteArrayOutputStream();
        ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
        PkEncryption sEngine = new PkEncryption();
        PkEncryption cEngine = new PkEncryption();

        try
        {
            sendPublicKey(sEngine, bos2);
            receivePublicKey(cEngine, new ByteArrayInputStream(bos2
                    .toByteArray()));

            sendPublicKey(cEngine, bos1);
            receivePublicKey(sEngine, new ByteArrayInputStream(bos1
                    .toByteArray()));

            bos2.reset();
            bos1.reset();

            SymmetricEncryption sEngine2 = new SymmetricEncryption();
            sendSymmetricKey(sEngine2, sEngine, bos2);
            SymmetricEncryption cEngine2 = receiveSymmetricKey(cEngine,
                    new ByteArrayInputStream(bos2.toByteArray()));
            bos2.reset();
            bos1.reset();
            String msg1 = "Encryption enabled.";
            byte[] bsMsg1 = msg1.getBytes();
            byte[] bEnc1 = null;
            byte[] bEnc1dec = null;
            bEnc1 = cEngine2.encrypt(bsMsg1);
            TransmitLib.writeBytes(bEnc1, bos1);
            bEnc1 = TransmitLib.readBytes(new ByteArrayInputStream(bos1
                    .toByteArray()));
            bEnc1dec = sEngine2.decrypt(bEnc1);
            String s1 = new String(bEnc1dec);
            System.out.println("Server said: " + s1);

            bEnc1dec = null;
            bEnc1 = null;
            String msg2 = "Confirmation received.";
            bEnc1 = sEngine2.encrypt(msg2.getBytes());
            TransmitLib.writeBytes(bEnc1, bos2);
            bEnc1 = TransmitLib.readBytes(new ByteArrayInputStream(bos2
                    .toByteArray()));
            bEnc1dec = cEngine2.decrypt(bEnc1);
            s1 = new String(bEnc1dec);
            System.out.println("Client reply: " + s1);
            bos2.reset();
            bos1.reset();

            String msg3 = "Application message 1.";
            String msg4 = "Application message 2.";
            TransmitLib.writeBytes(sEngine2.encrypt(msg3.getBytes()), bos2);
            TransmitLib.writeBytes(sEngine2.encrypt(msg4.getBytes()), bos2);

            String clientAppMsg1;
            String clientAppMsg2;
            ByteArrayInputStream bis2 = new ByteArrayInputStream(bos2
                    .toByteArray());
            clientAppMsg1 = new String(cEngine2.decrypt(TransmitLib
                    .readBytes(bis2)));
            clientAppMsg2 = new String(cEngine2.decrypt(TransmitLib
                    .readBytes(bis2)));

            System.out.println("Client messages: " + clientAppMsg1 + "\n"
                    + clientAppMsg2);
            String msg5 = "Received messages.";
            TransmitLib.writeBytes(cEngine2.encrypt(msg5.getBytes()), bos1);

            String serverAppMsg1 = new String(sEngine2.decrypt(TransmitLib
                    .readBytes(new ByteArrayInputStream(bos1.toByteArray()))));
            System.out.println("Server confirmation: " + serverAppMsg1);
        } catch (CryptoException e)
        {
            e.printStackTrace();
            return;
        } catch (IOException e)
        {
            e.printStackTrace();
            return;
        }

    }
}
