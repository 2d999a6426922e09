package com.telrenex.android;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import android.util.Base64;
import android.util.Log;

/**
 * Text encryption for the stored password: AES/CBC/PKCS5Padding with a 128 bit key derived from
 * key and salt by PBKDF2WithHmacSHA1; the cipher text is Base64 (Base64.DEFAULT, so it ends in a
 * line feed). Both directions give null on any failure, so decryptOrNull() also tells whether a
 * text is an encrypted one.
 */
public class Encryption {
	private static final String TAG = "djd";

	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final String KEY_FACTORY = "PBKDF2WithHmacSHA1";
	private static final int ITERATIONS = 1000;
	private static final int KEY_LENGTH = 128;
	private static final String CHARSET = "UTF-8";

	private SecretKey secretKey;
	private byte[] iv;

	private Encryption(SecretKey secretKey, byte[] iv) {
		this.secretKey = secretKey;
		this.iv = iv;
	}

	public static Encryption getDefault(String key, String salt, byte[] iv) {
		SecretKey secretKey = null;
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_FACTORY);
			PBEKeySpec spec = new PBEKeySpec(key.toCharArray(), salt.getBytes(CHARSET), ITERATIONS, KEY_LENGTH);
			secretKey = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
		} catch (Exception e) {
			Log.e(TAG, "Encryption: key derivation failed: " + e);
		}
		return new Encryption(secretKey, iv);
	}

	public String encryptOrNull(String data) {
		try {
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
			return Base64.encodeToString(cipher.doFinal(data.getBytes(CHARSET)), Base64.DEFAULT);
		} catch (Exception e) {
			Log.e(TAG, "Encryption: encrypt failed: " + e);
			return null;
		}
	}

	public String decryptOrNull(String data) {
		try {
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
			return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), CHARSET);
		} catch (Exception e) {
			// a plain (not yet encrypted) text lands here too
			return null;
		}
	}
}
