package com.miterio.guardkeyapp;

import java.io.ByteArrayOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a zero IV. aesCtrOper runs one CTR key stream over a whole file: the cipher is made
 * on the first call and each later call goes on where the previous one stopped.
 */
public class DataCipher {
	private static final byte[] ZERO_IV = new byte[16];

	private byte[] mKey;
	private Cipher mCtrCipher;

	public DataCipher(byte[] key) {
		mKey = key;
	}

	/**
	 * Writes the processed data into baos and returns baos.toByteArray(); mode is
	 * Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE.
	 */
	public byte[] aesCtrOper(int mode, byte[] data, ByteArrayOutputStream baos) throws Exception {
		if (mCtrCipher == null) {
			mCtrCipher = Cipher.getInstance("AES/CTR/NoPadding");
			mCtrCipher.init(mode, new SecretKeySpec(mKey, "AES"), new IvParameterSpec(ZERO_IV));
		}
		byte[] out = mCtrCipher.update(data);
		if (out != null)
			baos.write(out);
		return baos.toByteArray();
	}

	/**
	 * AES/CBC/PKCS5Padding under key with a zero IV.
	 */
	public byte[] aesCipher(int mode, byte[] key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(ZERO_IV));
		return cipher.doFinal(data);
	}
}
