package com.miterio.guardkeyapp;

import com.miterio.guardkeyapp.algo.HOTP;

import java.nio.ByteBuffer;

/**
 * Time-based one-time password: a 6-digit HOTP over the seed with the current minute as the
 * moving factor.
 */
public class MOTP {
	private byte[] mSeed;

	public MOTP(byte[] seed) {
		mSeed = seed;
	}

	/** Seconds since the epoch. */
	public long getTimeSeconds() {
		return System.currentTimeMillis() / 1000L;
	}

	public String getOTP() {
		byte[] movingFactor = ByteBuffer.allocate(8).putLong(getTimeSeconds() / 60).array();
		return HOTP.generateHOTP(mSeed, movingFactor, -1, 6);
	}
}
