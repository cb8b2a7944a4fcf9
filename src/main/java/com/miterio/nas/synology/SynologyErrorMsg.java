/*
 * Readable texts for the login error codes "400" to "404"; SynologyLoginActivity swaps a returned
 * code for the matching text before showing it.
 */
package com.miterio.nas.synology;

public class SynologyErrorMsg {

    public static String ERROR_400 = "No such account or incorrect password";
    public static String ERROR_401 = "Account disabled";
    public static String ERROR_402 = "Permission denied";
    public static String ERROR_403 = "2-step verification code required";
    public static String ERROR_404 = "Failed to authenticate 2-step verification code";

}
