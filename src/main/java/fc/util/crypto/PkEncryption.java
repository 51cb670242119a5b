package fc.util.crypto;

import fc.util.log.Log;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.OAEPEncoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;

/**
 * 
 *         Utility class to doing PK encryption. Generates key pairs,
 *         contains a key pair and can do the encryption and
 *         decryption operations.
 */
public class PkEncryption
{
    // The length of RSA keys is determined by this variable
    private static int keySize = 2048;

    // PK Encryption uses an assymetric Keypair at its core
    private AsymmetricCipherKeyPair keyPair = null;

    // The key used for encryption, the public key of the peer
    private CipherParameters key = null;

    // The cipher used
    private AsymmetricBlockCipher cipher = null;

    // The public Exponent is usually a fixed value
    private static String publicExponent = "65537";

    /**
     * Create a new PkEngine with a new KeyPair.
     */
    public PkEncryption()
    {
        AsymmetricCipherKeyPair keypair = generateKeyPair();
        initEngine(keypair.getPrivate(), keypair.getPublic());
    }

    /**
     * Create a new PkEngine with an existing key pair.
     * 
     * @param rsaKeyPair
     *            The keypair for this engine to use.
     */
    public PkEncryption(AsymmetricCipherKeyPair rsaKeyPair)
    {
        initEngine(rsaKeyPair.getPrivate(), rsaKeyPair.getPublic());
    }

    /**
     * Initialize the cipher with an RSA key pair. The cipher is set up for
     * encryption with the private key.
     * 
     * @param privateKey
     *            The private key to use.
     * @param publicKey
     *            The public key to use.
     */
    private void initEngine(CipherParameters privateKey,
            CipherParameters publicKey)
    {
        keyPair = new AsymmetricCipherKeyPair(publicKey, privateKey);
        cipher = new OAEPEncoding(new RSAEngine());
        cipher.init(true, keyPair.getPrivate());
    }

    public static AsymmetricCipherKeyPair generateKeyPair()
    {
        // This should be as random as possible
        SecureRandom sr = new SecureRandom();

        RSAKeyPairGenerator rsa = new RSAKeyPairGenerator();
        rsa.init(new RSAKeyGenerationParameters(
                new BigInteger(publicExponent),
                sr, keySize,
                1));
        long initTime = System.currentTimeMillis();
        AsymmetricCipherKeyPair pair = rsa.generateKeyPair();
        long elapsed = System.currentTimeMillis() - initTime;
        Log.info("Generated RSA key in " + elapsed + "ms.");
        return pair;
    }

    public static AsymmetricCipherKeyPair keyPairFromParts(BigInteger parts[])
    {
        if (parts.length != 4)
            return null;
        for (int i = 0; i < parts.length; ++i)
            if (parts[i] == null)
                return null;
        AsymmetricCipherKeyPair keyPair = new AsymmetricCipherKeyPair(
                new RSAKeyParameters(false, parts[2], parts[3]),
                new RSAKeyParameters(false, parts[0], parts[1]));
        return keyPair;
    }

    public final RSAKeyParameters getPublicKey()
    {
        return (RSAKeyParameters) keyPair.getPublic();
    }

    public final void setKey(CipherParameters params)
    {
        key = params;
    }

    public final byte[] decrypt(byte[] inBytes) throws InvalidCipherTextException
    {
        cipher.init(false, keyPair.getPrivate());
        byte[] dec = cipher.processBlock(inBytes, 0, inBytes.length);
        return dec;
    }

    public final byte[] encrypt(byte[] inBytes) throws InvalidCipherTextException
    {
        if (key == null)
            return null;
        cipher.init(true, key);
        byte[] enc = cipher.processBlock(inBytes, 0, inBytes.length);
        return enc;
    }

}
