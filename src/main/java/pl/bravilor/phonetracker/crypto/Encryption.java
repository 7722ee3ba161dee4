package pl.bravilor.phonetracker.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with the key that the app and the server share, for the request and response XML.
 */
public class Encryption {
	private static final byte[] KEY = "TrackerSharedKey".getBytes();
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	private SecretKeySpec keySpec = new SecretKeySpec(KEY, "AES");

	/**
	 * Each call makes its own Cipher, since a Cipher keeps state between init and doFinal.
	 */
	public byte[] encrypt(byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, keySpec);
		return cipher.doFinal(data);
	}

	/**
	 * Throws when data is not a whole number of 16-byte blocks or its padding does not check out,
	 * as with text that was never encrypted.
	 */
	public byte[] decrypt(byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, keySpec);
		return cipher.doFinal(data);
	}
}
