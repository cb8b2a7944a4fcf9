/*
 * Turns preference strings into Base64 text and back with AES/CBC through DataCipher.aesCipher.
 * The program-key pair uses one fixed key in both directions. The ANDROID_ID pair stores the
 * device ID inside its output, so unwrapping rebuilds the same SHA-256 key without needing a
 * Context. Text made by one wrap method can only be read by the unwrap method of the same pair,
 * because the two formats differ.
 */
package com.miterio.guardkeyapp;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Wraps preference values: by the fixed program key (the binding code) or by a key made from
 * the device's ANDROID_ID (the PIN). Results are Base64 (NO_WRAP) text.
 */
public class DataPackage {
	/**
	 * These are 32 bytes, so AES-256. aesCipher keys its cipher from its own key argument, so the
	 * copy given to the constructor does not change the result.
	 */
	private static final byte[] PROGRAM_KEY = {
			(byte) 0xEC, (byte) 0x48, (byte) 0x42, (byte) 0x2E, (byte) 0x34, (byte) 0xC5, (byte) 0x35, (byte) 0x04,
			(byte) 0xF8, (byte) 0xE6, (byte) 0x3E, (byte) 0x73, (byte) 0xAD, (byte) 0x8F, (byte) 0x5C, (byte) 0x0A,
			(byte) 0x52, (byte) 0x20, (byte) 0x28, (byte) 0x28, (byte) 0x8C, (byte) 0x28, (byte) 0x04, (byte) 0x74,
			(byte) 0x74, (byte) 0xA9, (byte) 0x6F, (byte) 0x95, (byte) 0x5E, (byte) 0x15, (byte) 0xFA, (byte) 0x27};

	public String wrapByProgramKey(String data) throws Exception {
		byte[] enc = new DataCipher(PROGRAM_KEY).aesCipher(Cipher.ENCRYPT_MODE, PROGRAM_KEY, data.getBytes("UTF-8"));
		return Base64.encodeToString(enc, Base64.NO_WRAP);
	}

	public String unwrapByProgramKey(String data) throws Exception {
		byte[] dec = new DataCipher(PROGRAM_KEY).aesCipher(Cipher.DECRYPT_MODE, PROGRAM_KEY,
				Base64.decode(data, Base64.NO_WRAP));
		return new String(dec, "UTF-8");
	}

	/**
	 * Base64 of [AID length][AID][AES/CBC(SHA-256(AID), data)], AID being ANDROID_ID's bytes.
	 */
	public String wrapByAID(Context context, String data) throws Exception {
		byte[] aid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
				.getBytes("UTF-8");
		byte[] key = MessageDigest.getInstance("SHA-256").digest(aid);
		byte[] enc = new DataCipher(key).aesCipher(Cipher.ENCRYPT_MODE, key, data.getBytes("UTF-8"));
		byte[] out = new byte[1 + aid.length + enc.length];
		// The length is stored as one byte and unwrapByAID reads it back unsigned (& 0xFF), giving
		// 0-255. For example, a 16-character ID gives out[0]=16, the ID in bytes 1-16 and the
		// ciphertext from byte 17 on.
		out[0] = (byte) aid.length;
		System.arraycopy(aid, 0, out, 1, aid.length);
		System.arraycopy(enc, 0, out, 1 + aid.length, enc.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public String unwrapByAID(String data) throws Exception {
		byte[] in = Base64.decode(data, Base64.NO_WRAP);
		int aidLength = in[0] & 0xFF;
		// The key comes from the ID stored in the data, not from the current device, so the result
		// does not depend on where it is unwrapped.
		byte[] aid = Arrays.copyOfRange(in, 1, 1 + aidLength);
		byte[] key = MessageDigest.getInstance("SHA-256").digest(aid);
		byte[] enc = Arrays.copyOfRange(in, 1 + aidLength, in.length);
		return new String(new DataCipher(key).aesCipher(Cipher.DECRYPT_MODE, key, enc), "UTF-8");
	}
}
