// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil: the
// host has no Play services, the stand-in sign-in (GoogleAccountCredential) takes their place, so
// they are always available.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
