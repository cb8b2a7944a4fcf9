/*
 * init mixes the key into the two pads and saves a copy of the digest state after each. update
 * feeds the inner hash straight into the digest. doFinal finishes the inner hash, restarts from
 * the outer-pad state to hash that result, and then resets to the inner-pad state. init must run
 * before update or doFinal.
 */
package com.miterio.guardkeyapp.algo;

/**
 * HMAC (RFC 2104) over a SHA1Digest. The digest states after the inner and outer pads are kept,
 * so each doFinal starts again from them with the same key.
 */
public class HMac
{
    private static final byte IPAD = (byte)0x36;
    private static final byte OPAD = (byte)0x5C;

    private SHA1Digest digest;
    private int digestSize;
    private int blockLength;
    private Memoable ipadState;
    private Memoable opadState;

    public HMac(SHA1Digest digest)
    {
        this.digest = digest;
        this.digestSize = digest.getDigestSize();
        this.blockLength = digest.getByteLength();
    }

    public void init(byte[] key)
    {
        digest.reset();
        byte[] inputPad = new byte[blockLength];
        int keyLength = key.length;
        // Keys longer than 64 bytes are first hashed to 20 bytes. Any key is then zero-padded to
        // the full 64-byte block.
        if (keyLength > blockLength)
        {
            digest.update(key, 0, keyLength);
            digest.doFinal(inputPad, 0);
            keyLength = digestSize;
        }
        else
        {
            System.arraycopy(key, 0, inputPad, 0, keyLength);
        }

        byte[] outputPad = new byte[blockLength];
        for (int i = 0; i < blockLength; i++)
        {
            outputPad[i] = (byte)(inputPad[i] ^ OPAD);
            inputPad[i] = (byte)(inputPad[i] ^ IPAD);
        }

        digest.update(outputPad, 0, blockLength);
        opadState = digest.copy();
        digest.reset();
        digest.update(inputPad, 0, blockLength);
        ipadState = digest.copy();
    }

    public int getMacSize()
    {
        return digestSize;
    }

    public void update(byte in)
    {
        digest.update(in);
    }

    public void update(byte[] in, int inOff, int len)
    {
        digest.update(in, inOff, len);
    }

    public int doFinal(byte[] out, int outOff)
    {
        byte[] inner = new byte[digestSize];
        digest.doFinal(inner, 0);
        // reset(Memoable) clones the saved state, so opadState stays unchanged and can be reused
        // for later messages.
        digest.reset(opadState);
        digest.update(inner, 0, digestSize);
        int len = digest.doFinal(out, outOff);
        reset();
        return len;
    }

    /**
     * Back to the state just after init, keeping the key.
     */
    public void reset()
    {
        digest.reset(ipadState);
    }
}
