/*
 * Declares string constants used as preference keys, plus an app client id; the class holds no
 * state or logic.
 */
package com.miterio.cs.adaptor.skydrive;

public class MyConstants {

    /**
     * Constant fields for preference
     */

    //Fingerprint
    public static final String PRED_FINGERPRINT = "PRED_FINGERPRINT";

    public static final String APP_CLIENT_ID = "YOUR_APP_CLIENT_ID";

    public static final String PREF_TAG_ID = "PREF_TAG_ID";
    public static final String PREF_MAC_ID = "PRED_MAC_ID";
    public static final String PREF_OTP_MODE = "PREF_OTP_MODE";
}
