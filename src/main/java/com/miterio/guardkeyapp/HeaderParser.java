/*
 * Splits a header buffer into five fixed-size fields taken in order: identifier (16 bytes),
 * version (2), random data (32), checksum (10) and session key (32), 92 bytes in all. The getters
 * return the field arrays themselves, so a later parse overwrites what earlier callers hold.
 */
package com.miterio.guardkeyapp;

public class HeaderParser {
    private byte[] identifier = new byte[16];
    private byte[] version = new byte[2];
    private byte[] randomData = new byte[32];
    private byte[] checkSum = new byte[10];
    private byte[] sessionKey = new byte[32];

    public byte[] getIdentifier() {
        return identifier;
    }

    public byte[] getVersion() {
        return version;
    }

    public byte[] getRandomData() {
        return randomData;
    }

    public byte[] getCheckSum() {
        return checkSum;
    }

    public byte[] getSessionKey() {
        return sessionKey;
    }

    /**
     * Fields start at offsets 0, 16, 18, 50 and 60; a buffer shorter than 92 bytes makes
     * System.arraycopy throw.
     */
    public void parse(byte[] headerBuffer) {
        int offset = 0;
        System.arraycopy(headerBuffer, offset, identifier, 0, identifier.length);
        offset += identifier.length;
        System.arraycopy(headerBuffer, offset, version, 0, version.length);
        offset += version.length;
        System.arraycopy(headerBuffer, offset, randomData, 0, randomData.length);
        offset += randomData.length;
        System.arraycopy(headerBuffer, offset, checkSum, 0, checkSum.length);
        offset += checkSum.length;
        System.arraycopy(headerBuffer, offset, sessionKey, 0, sessionKey.length);
    }
}
