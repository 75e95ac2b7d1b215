/*
 * Holds one AES key and IV for CBC mode with PKCS5 padding. Each call builds a new Cipher, sets it
 * up with the stored key and IV, and processes the whole array in one doFinal. Encrypt and decrypt
 * share the IV, so data round-trips only through a cipher built from the same two arrays.
 */
package uk.co.pelverex.heatapp.comms;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
	
	AlgorithmParameterSpec iv = null;
    SecretKeySpec key = null;
	
	
	/**
	 * AES needs a 16-, 24- or 32-byte key and a 16-byte IV; the lengths are checked only when init
	 * runs, which then throws InvalidKeyException or InvalidAlgorithmParameterException.
	 */
	public AesCipher(byte[] iv, byte[] key ) {
		this.iv = new IvParameterSpec(iv);
		this.key = new SecretKeySpec(key, "AES");

	}
	
	public byte[] decrypt(byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		Cipher c = null;
		try {
			c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		} catch (NoSuchAlgorithmException e) {

		}
		c.init(Cipher.DECRYPT_MODE, key, iv);
		// Throws BadPaddingException when the padding does not check out, for example after a
		// wrong key or damaged input.
		return c.doFinal(data);
	}

	public byte[] encrypt(byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		Cipher c = null;
		try {
			c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		} catch (NoSuchAlgorithmException e) {

		}
		c.init(Cipher.ENCRYPT_MODE, key, iv);
		return c.doFinal(data);
	}

}
