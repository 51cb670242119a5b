package fc.util.crypto;

import java.security.SecureRandom;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.BlowfishEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

public class SymmetricEncryption
{
    // At the core of the SymmetricEncryption engine is a buffered
    // block cipher
    private BufferedBlockCipher cipher;

    // The symmetric key representation
    private KeyParameter key;

    public SymmetricEncryption()
    {
        // Create a new random key of 256bit (32byte)
        byte[] newKey = new byte[32];

        // Use a secure random number generator
        SecureRandom rand = new SecureRandom();
        // no leading 0: the raw RSA that sends the key would drop that byte
        do
            rand.nextBytes(newKey);
        while (newKey[0] == 0);

        init(newKey);
    }

    public SymmetricEncryption(String key)
    {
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

    public final synchronized byte[] encrypt(byte[] inBytes)
            throws InvalidCipherTextException
    {
        if (inBytes == null || inBytes.length == 0)
            return new byte[0];
        cipher.init(true, key);
        byte[] enc = process(inBytes);
        return enc;
    }

    public final synchronized byte[] decrypt(byte[] inBytes)
            throws InvalidCipherTextException
    {
        if (inBytes == null || inBytes.length == 0)
            return new byte[0];
        cipher.init(false, key);
        byte[] dec = process(inBytes);
        return dec;
    }
}
