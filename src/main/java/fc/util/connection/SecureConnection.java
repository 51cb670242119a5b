/*
 * Encrypted message connection over a pair of raw streams. Each constructor starts a background
 * thread that loads an RSA key pair from a named record store, or generates and stores one, and
 * then sets ready. The first send or receive runs the handshake: it waits for ready, exchanges
 * public keys, lets the client create a symmetric key and send it using the public-key cipher, and
 * passes one confirmation message each way. Every later message is symmetrically encrypted and
 * written with a length prefix; direct stream access is refused.
 */
package fc.util.connection;

import fc.util.bytedb.ByteDb;
import fc.util.bytedb.RmsByteDb;
import fc.util.crypto.CryptoComms;
import fc.util.crypto.PkEncryption;
import fc.util.crypto.SymmetricEncryption;
import fc.util.log.Log;
import fc.util.midp.io.File;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.params.RSAKeyParameters;

/**
 * Standard encrypted connection.
 *
 * Session begins with Handshake.
 */
public class SecureConnection implements MessageConnection {

	private InputStream	 inputStream;
	private OutputStream outputStream;

	/**
	 * Set by the key-loading thread; the handshake reads it only after ready is true.
	 */
	PkEncryption  encryption  = null;
	private ByteDb db         = null;
	private SymmetricEncryption symmetricEncryption = null;

	/**
	 * Becomes true after the key thread has set encryption; performHandshake polls it.
	 */
	boolean ready = false;

	/**
	 * Set at the end of performHandshake whether it succeeded or failed; send and receive poll it
	 * before touching the cipher.
	 */
	private boolean handshakeDone = false;
	/**
	 * Cleared as the handshake starts, so later calls skip straight to waiting for handshakeDone.
	 */
	private boolean needsHandshake = true;
	/**
	 * Decides the handshake order: the client sends first and generates the symmetric key, while
	 * the server receives first.
	 */
	private boolean	client;

	public SecureConnection (boolean isClient, InputStream is, OutputStream os) {
		client = isClient;
		inputStream = is;
		outputStream = os;
		// Key loading runs on its own thread, so the constructor returns at once. The fixed store
		// name means every connection built this way uses the same stored key pair.
		new Thread() {
			public void run() {
				encryption = new PkEncryption(loadOrCreateKeyPair("dessy-connections"));
				ready = true;
			}
		}.start();
	}

	public SecureConnection (boolean isClient, InputStream is, OutputStream os, File keyFile) {
		// A null file passes a null name, so no store is opened and a fresh pair is generated and
		// not saved.
		this (isClient, is, os, keyFile != null ? keyFile.getName() : null);
	}

	public SecureConnection (boolean isClient, InputStream is, OutputStream os, final String keyName) {

		client = isClient;

		inputStream = is;
		outputStream = os;

		new Thread() {
			public void run() {
				encryption = new PkEncryption(loadOrCreateKeyPair(keyName));
				ready = true;
			}
		}.start();

	}

	/**
	 * Rebuilds the pair from four stored byte arrays. If the name is null or any part is missing,
	 * it generates a new pair and, when the store was opened, saves its four parts as BigInteger
	 * byte arrays that new BigInteger(byte[]) reads back.
	 */
	private AsymmetricCipherKeyPair loadOrCreateKeyPair (String keyName) {

        AsymmetricCipherKeyPair keyPair = null;

        if (keyName != null) {

			try {
				// Kept in the field so the generation branch below can write to the same store.
				db = new RmsByteDb (keyName);

				byte[] modulus = db.get ("PUBLIC_KEY_MODULUS");
				if (modulus != null) {

					BigInteger publicKeyModulus = new BigInteger (modulus);
					byte[] exponent = db.get ("PUBLIC_KEY_EXPONENT");

					if (exponent != null) {
						BigInteger publicKeyExponent = new BigInteger (exponent);

						modulus = db.get ("PRIVATE_KEY_MODULUS");

						if (modulus != null) {
							BigInteger privateKeyModulus = new BigInteger (modulus);

							exponent = db.get ("PRIVATE_KEY_EXPONENT");

							if (exponent != null) {
								BigInteger privateKeyExponent = new BigInteger (exponent);

								keyPair = PkEncryption.keyPairFromParts (
										new BigInteger[] { publicKeyModulus, publicKeyExponent, privateKeyModulus, privateKeyExponent }
								);
							}
						}
					}
				}
			}
			catch (IOException e) {
				// A read failure falls through to generating a new pair.
				e.printStackTrace();
			}
		}
		
		if (keyPair == null) {

			keyPair = PkEncryption.generateKeyPair();
			RSAKeyParameters publicKey = (RSAKeyParameters) keyPair.getPublic();
	        RSAKeyParameters privateKey = (RSAKeyParameters) keyPair.getPrivate();

	        // db stays null when keyName is null or opening the store threw, and the new pair is
	        // then not saved.
	        if (db!=null) {
				db.put ("PUBLIC_KEY_MODULUS", publicKey.getModulus().toByteArray());
				db.put ("PUBLIC_KEY_EXPONENT", publicKey.getExponent().toByteArray());
				db.put ("PRIVATE_KEY_MODULUS", privateKey.getModulus().toByteArray());
				db.put ("PRIVATE_KEY_EXPONENT", privateKey.getExponent().toByteArray());
			}
		}

		return keyPair;
	}

	private void performHandshake() {

		needsHandshake = false;

	    synchronized (this) {
		    // wait(100) also returns after the timeout, so the loop checks ready again every 100
		    // ms even with no notify.
		    while (!ready) {
			    try {
				    wait (100);
			    }
			    catch (InterruptedException e) {
				    e.printStackTrace();
			    }
		    }
		}

		try {
			long start = System.currentTimeMillis();

			// The opposite orders keep both sides from blocking on a read at the same time: the
			// client sends then receives, and the server receives then sends.
			if (client) {
				CryptoComms.sendPublicKey (encryption, outputStream);
				CryptoComms.receivePublicKey (encryption, inputStream);
			}
			else {
				CryptoComms.receivePublicKey (encryption, inputStream);
				CryptoComms.sendPublicKey (encryption, outputStream);
			}

			// Only the client creates the session key; the server reads it from the stream,
			// passing the public-key cipher to unwrap it.
			if (client) {
				symmetricEncryption = new SymmetricEncryption();
				CryptoComms.sendSymmetricKey (symmetricEncryption, encryption, outputStream);
			} else {
				symmetricEncryption = CryptoComms.receiveSymmetricKey (encryption, inputStream);
			}

			// Both confirmations are encrypted with the new key, so a key mismatch shows up here
			// as a decryption failure; the texts themselves are never compared.
			if (client) {
				String  confirmation           = new String (readDecrypted());
				writeEncrypted ("Confirmation received.".getBytes());
			}
			else {
				writeEncrypted ("Encryption enabled.".getBytes());
				String  confirmation           = new String (readDecrypted());
			}

			Log.print("Handshake completed in " + (System.currentTimeMillis() - start) + " ms.");
			Log.print("[SC " + (client ? "Client" : "Server") + "] encryption enabled." );
		}
		catch (Exception e) {
			// a failed handshake leaves no cipher: each send and receive then fails
			e.printStackTrace();
			symmetricEncryption = null;
		}

		// Set even after a failure, so waiting callers stop waiting and then get the "Handshake
		// failed" IOException.
		handshakeDone = true;
	}

	public final void sendString (String message) throws IOException {
		sendBytes (message.getBytes());
	}

	public final void sendBytes (byte[] byteArray) throws IOException {

		// The first caller runs the handshake on its own thread, and the others wait on
		// handshakeDone.
		if (needsHandshake) performHandshake();

	    synchronized (this) {
		    while (!handshakeDone) {
			    try {
				    wait (100);
			    }
			    catch (InterruptedException e) {
				    e.printStackTrace();
			    }
		    }
		}

		writeEncrypted (byteArray);
	}

	public final byte[] receiveBytes() throws IOException {

		// Same gate as sendBytes, so whichever of send or receive comes first starts the
		// handshake.
		if (needsHandshake) performHandshake();

	    synchronized (this) {
		    while (!handshakeDone) {
			    try {
				    wait (100);
			    }
			    catch (InterruptedException e) {
				    e.printStackTrace();
			    }
		    }
		}

		return readDecrypted();
	}

	private void writeEncrypted (final byte[] byteArray) throws IOException {

		// A null cipher means the handshake failed or has not run.
		if (symmetricEncryption == null) throw new IOException ("Handshake failed");
		try {

			final byte[] encryptedBytes = symmetricEncryption.encrypt (byteArray);
			TransmitLib.writeBytes (encryptedBytes, outputStream);

		} catch (CryptoException e) {
			// Crypto errors are rethrown as IOException to fit the interface's signature.
			throw new IOException (e.toString());
		}
	}

	private byte[] readDecrypted() throws IOException {

		byte[] bytes;

		if (symmetricEncryption == null) throw new IOException ("Handshake failed");
		try {
			bytes = TransmitLib.readBytes (inputStream);
			// An empty or non-positive length line, or end of stream before any length, gives null
			// instead of an exception.
			if (bytes == null) return null;
			return symmetricEncryption.decrypt (bytes);
		} catch (CryptoException e) {
			throw new IOException (e.toString());
		}
	}

	/**
	 * Closes only the raw streams; handshake state is left as it is.
	 */
	public final void close() throws IOException {
		if (inputStream != null)
			inputStream.close();
		if (outputStream != null)
			outputStream.close();
	}


	public final String getAddress() {
		// No address is kept, because only streams are given.
		return null;
	}

	/**
	 * Raw access is refused: bytes written around the cipher would break the length-prefixed
	 * framing the peer expects.
	 */
	public final InputStream getInputStream() {

		throw new SecurityException ("Direct streams for SecureConnection not allowed!");

	}

	public final OutputStream getOutputStream() {

		throw new SecurityException ("Direct streams for SecureConnection not allowed!");

	}

}
