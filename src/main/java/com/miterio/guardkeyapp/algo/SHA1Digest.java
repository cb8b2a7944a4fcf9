/*
 * Puts a platform SHA-1 MessageDigest behind the digest methods HMac calls. copy and
 * reset(Memoable) duplicate a running hash by cloning the MessageDigest, which is how HMac keeps
 * its saved pad states apart from the live one.
 */
package com.miterio.guardkeyapp.algo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 (20-byte digest, 64-byte block); the hashing itself is done by MessageDigest.
 */
public class SHA1Digest implements Memoable
{
    private static final int DIGEST_LENGTH = 20;
    private static final int BYTE_LENGTH = 64;

    private MessageDigest md;

    public SHA1Digest()
    {
        try
        {
            md = MessageDigest.getInstance("SHA-1");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public SHA1Digest(SHA1Digest t)
    {
        // The new object gets md by cloning t's digest, so the two then hash independently.
        reset(t);
    }

    public int getDigestSize()
    {
        return DIGEST_LENGTH;
    }

    public int getByteLength()
    {
        return BYTE_LENGTH;
    }

    public void update(byte in)
    {
        md.update(in);
    }

    public void update(byte[] in, int inOff, int len)
    {
        md.update(in, inOff, len);
    }

    /**
     * Writes the digest at outOff and resets the digest.
     */
    public int doFinal(byte[] out, int outOff)
    {
        // digest() also resets md, so the next update starts a new hash. out needs 20 bytes of
        // room from outOff.
        byte[] hash = md.digest();
        System.arraycopy(hash, 0, out, outOff, hash.length);
        return DIGEST_LENGTH;
    }

    public void reset()
    {
        md.reset();
    }

    public Memoable copy()
    {
        return new SHA1Digest(this);
    }

    public void reset(Memoable other)
    {
        try
        {
            // The state is cloned rather than shared, so later updates here do not change the
            // saved state. A provider that cannot clone raises IllegalStateException.
            md = (MessageDigest)((SHA1Digest)other).md.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
