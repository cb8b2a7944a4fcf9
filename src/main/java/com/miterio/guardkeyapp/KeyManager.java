package com.miterio.guardkeyapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.miterio.guardkeyapp.algo.HOTP;
import com.miterio.utils.HexUtils;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Opens the master-key record of the activation and derives the keys made from the master key.
 * A record is AES/CBC (zero IV, key SHA-256 of the binding code) of version (2 bytes), master
 * key (32 bytes) and the first 4 bytes of SHA-256(master key).
 */
public class KeyManager {
	private byte[] mVersion;

	/**
	 * Returns the master key, or null when the record does not open with this code or its check
	 * fails. With isNewCode the code's UTF-8 bytes make the key, else the code is hex-decoded.
	 */
	public byte[] getMasterKey(byte[] record, String code, boolean isNewCode) {
		try {
			byte[] codeBytes = isNewCode ? code.getBytes("UTF-8") : HexUtils.hexStrToBytes(code);
			byte[] key = MessageDigest.getInstance("SHA-256").digest(codeBytes);
			byte[] plain = new DataCipher(key).aesCipher(Cipher.DECRYPT_MODE, key, record);
			if (plain.length != 38)
				return null;
			byte[] masterKey = Arrays.copyOfRange(plain, 2, 34);
			byte[] check = MessageDigest.getInstance("SHA-256").digest(masterKey);
			if (!Arrays.equals(Arrays.copyOfRange(check, 0, 4), Arrays.copyOfRange(plain, 34, 38)))
				return null;
			mVersion = Arrays.copyOfRange(plain, 0, 2);
			return masterKey;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The master key of the bound key, from the preferences; throws with the no_bind_yet or
	 * no_bind_information message when there is none.
	 */
	public static byte[] getMasterKey(Context context) throws Exception {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		String sharedRandomStr = sharedPref.getString(context.getString(R.string.pref_shared_random), null);
		String masterKeyBase64 = sharedPref.getString(context.getString(R.string.pref_master_key), null);
		if (sharedRandomStr == null || masterKeyBase64 == null) {
			throw new Exception(context.getString(R.string.no_bind_yet));
		}

		boolean isNewCode = (masterKeyBase64.charAt(0) == '$');
		byte[] encMasterKeyData = Base64.decode(masterKeyBase64, Base64.DEFAULT);
		sharedRandomStr = new DataPackage().unwrapByProgramKey(sharedRandomStr);

		byte[] masterKey = new KeyManager().getMasterKey(encMasterKeyData, sharedRandomStr, isNewCode);
		if (masterKey == null) {
			throw new Exception(context.getString(R.string.no_bind_information));
		}
		return masterKey;
	}

	/** The version of the last record opened. */
	public byte[] getVersion() {
		return mVersion;
	}

	/** First 10 bytes of HMAC-SHA1(key, random). */
	public byte[] getCheckSum(byte[] key, byte[] random) {
		return Arrays.copyOfRange(HOTP.my_hmac_sha1(key, random), 0, 10);
	}

	/** AES/ECB/NoPadding of a 32-byte session key under the master key. */
	public byte[] processSessionKey(int mode, byte[] masterKey, byte[] key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(mode, new SecretKeySpec(masterKey, "AES"));
		return cipher.doFinal(key);
	}

	public byte[] getOtpSeed(byte[] masterKey) {
		return getOtpSeed(masterKey, new byte[0], "");
	}

	public byte[] getOtpSeed(byte[] masterKey, byte[] sharedRandom) {
		return getOtpSeed(masterKey, sharedRandom, "");
	}

	/** HMAC-SHA1(masterKey, sharedRandom followed by the challenge's bytes). */
	public byte[] getOtpSeed(byte[] masterKey, byte[] sharedRandom, String challenge) {
		byte[] challengeBytes = challenge.getBytes();
		byte[] text = new byte[sharedRandom.length + challengeBytes.length];
		System.arraycopy(sharedRandom, 0, text, 0, sharedRandom.length);
		System.arraycopy(challengeBytes, 0, text, sharedRandom.length, challengeBytes.length);
		return HOTP.my_hmac_sha1(masterKey, text);
	}

	/** HMAC-SHA1(key, time), 20 bytes. */
	public byte[] getOrder(byte[] time, byte[] key) {
		return HOTP.my_hmac_sha1(key, time);
	}
}
