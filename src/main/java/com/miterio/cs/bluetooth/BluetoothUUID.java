/*
 * Declares the GATT UUIDs BluetoothService uses: writeIasAlertLevel looks up the alert
 * characteristic inside SERVICE_TOKEN_UUID, and onCharacteristicChanged compares incoming
 * characteristics against the token notify and power UUIDs.
 */
package com.miterio.cs.bluetooth;

import java.util.UUID;

public class BluetoothUUID {
    /**
     * Most values use the Bluetooth base UUID form 0000xxxx-0000-1000-8000-00805f9b34fb, which
     * wraps a 16-bit short id.
     */
    public static final UUID CHARAC_LINK_LOSS      = UUID.fromString("00001803-0000-1000-8000-00805f9b34fb");

    public static final UUID SERVICE_NOTIFI        = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARAC_KEY_PRESS      = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * A full 128-bit value, unlike the rest; writeIasAlertLevel finds CHARAC_TOKEN_ALERT inside
     * this service.
     */
    public static final UUID SERVICE_TOKEN_UUID    = UUID.fromString("4BE04A29-4892-478F-B902-4FCA7A5FE1DD");
    public static final UUID CHARAC_TOKEN_WRITE    = UUID.fromString("0000b002-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARAC_TOKEN_NOTIFI   = UUID.fromString("0000b003-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARAC_TOKEN_POWER    = UUID.fromString("0000b001-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARAC_TOKEN_ALERT    = UUID.fromString("0000b004-0000-1000-8000-00805f9b34fb");

}
