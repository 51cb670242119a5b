/*
 * Encrypts and decrypts byte arrays with Blowfish in CBC mode with padding, under one key held per
 * instance. The key is either 32 fresh random bytes, a string's bytes or raw bytes, and getKey
 * hands it out so a peer can build an instance with the same key. Each encrypt call draws a new IV
 * and puts it in front of the ciphertext, and decrypt reads that prefix back, so only an instance
 * holding the same key can decrypt the output.
 */
package fc.util.crypto;

import java.security.SecureRandom;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class SymmetricEncryption
{
    // At the core of the SymmetricEncryption engine is a buffered
    // block cipher
    private BufferedBlockCipher cipher;

    // The symmetric key representation
    private KeyParameter key;

    // A new random IV for each message, sent before its ciphertext
    private final SecureRandom random = new SecureRandom();

    /**
     * Builds an instance with a fresh random 32-byte key, which getKey can then hand to a peer.
     */
    public SymmetricEncryption()
    {
        // Create a new random key of 256bit (32byte)
        byte[] newKey = new byte[32];

        // Use a secure random number generator
        SecureRandom rand = new SecureRandom();
        rand.nextBytes(newKey);

        init(newKey);
    }

    public SymmetricEncryption(String key)
    {
        // The string's bytes in the platform default charset become the key.
        init(key.getBytes());
    }

    public SymmetricEncryption(byte[] key)
    {
        init(key);
    }

    private void init(byte[] key)
    {
        cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(
                new BlowfishEngine()));
        this.key = new KeyParameter(key);
    }

    public final byte[] getKey()
    {
        return key.getKey();
    }

    // The encryption and decryption methods only differ in how the
    // cipher is initialized before this is invoked
    private byte[] process(byte data[]) throws InvalidCipherTextException
    {
        // getOutputSize is an upper bound, and when decrypting doFinal strips the padding, so
        // fewer bytes are written and the array is trimmed; e.g. 24 padded bytes of a 19-byte
        // message give res 19.
        byte[] retval = new byte[cipher.getOutputSize(data.length)];
        int res = cipher.processBytes(data, 0, data.length, retval, 0);
        res += cipher.doFinal(retval, res);
        if (res < retval.length)
        {
            byte[] output = new byte[res];
            System.arraycopy(retval, 0, output, 0, output.length);
            retval = output;
        }
        return retval;
    }

    /**
     * Synchronized because every call re-initializes the one shared cipher, so concurrent calls on
     * an instance would mix IVs and cipher state.
     */
    public final synchronized byte[] encrypt(byte[] inBytes)
            throws InvalidCipherTextException
    {
        // Null or empty input gives an empty array with no IV, and decrypt maps empty back to
        // empty.
        if (inBytes == null || inBytes.length == 0)
            return new byte[0];
        // The IV is one cipher block, eight bytes for Blowfish, so a 19-byte message gives 8 + 24
        // = 32 bytes.
        byte[] iv = new byte[cipher.getBlockSize()];
        random.nextBytes(iv);
        cipher.init(true, new ParametersWithIV(key, iv));
        byte[] enc = process(inBytes);
        byte[] out = new byte[iv.length + enc.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(enc, 0, out, iv.length, enc.length);
        return out;
    }

    public final synchronized byte[] decrypt(byte[] inBytes)
            throws InvalidCipherTextException
    {
        if (inBytes == null || inBytes.length == 0)
            return new byte[0];
        int ivLength = cipher.getBlockSize();
        // The first block of the input is the IV and the rest is the ciphertext.
        cipher.init(false, new ParametersWithIV(key, inBytes, 0, ivLength));
        byte[] data = new byte[inBytes.length - ivLength];
        System.arraycopy(inBytes, ivLength, data, 0, data.length);
        byte[] dec = process(data);
        return dec;
    }
}
