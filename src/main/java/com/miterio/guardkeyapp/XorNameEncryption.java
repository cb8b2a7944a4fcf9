/*
 * Reversibly scrambles names: the name's bytes are XORed with a repeating key, then Base64-encoded
 * with the URL-safe alphabet and no line breaks, and decrypt undoes both steps.
 */
package com.miterio.guardkeyapp;

import android.util.Base64;

public class XorNameEncryption {
    /**
     * Defaults to bytes 0 to 31; setKey replaces the array itself, so its length sets the repeat
     * period.
     */
    private byte[] mKey = new byte[32];

    // Outside can call to set a key instead of using below default key
    public void setKey(byte[] key) {
        mKey = key;
    }

    public XorNameEncryption() {
        // generate default key
        for (int i = 0; i < 32; i++) {
            mKey[i] = (byte)i;
        }
    }

    /**
     * Byte i is XORed with mKey[i % mKey.length], and since XOR undoes itself the same method
     * serves both directions. With the default key, "AB" (0x41 0x42) becomes 0x41 0x43.
     */
    private byte[] blockXor(byte[] data) {
        byte[] xorData = new byte[data.length];
        int keyIndex = 0;
        for (int i = 0; i < data.length; i++) {
            if ((i % mKey.length) == 0) {
                keyIndex = 0;
            }
            xorData[i] = (byte) (data[i]^mKey[keyIndex++]);
        }
        return xorData;
    }

    public String encrypt(String name) {
        byte[] nameBuf = name.getBytes();
        // The example above then encodes to QUM=, with the padding kept.
        String b64Str = Base64.encodeToString(blockXor(nameBuf), Base64.URL_SAFE|Base64.NO_WRAP);
        return b64Str;
    }

    /**
     * Returns null when the input is not valid Base64. Both directions use the platform default
     * charset for bytes and text.
     */
    public String decrypt(String name) {
        String s = null;
        byte[] encNameBuffer;
        try {
            //BASE64 decode
            encNameBuffer = Base64.decode(name, Base64.URL_SAFE|Base64.NO_WRAP);
        } catch (Exception e) {
            return s;
        }
        //xor
        byte[] nameBuf = blockXor(encNameBuffer);
        s = new String(nameBuf);
        return s;
    }
}
