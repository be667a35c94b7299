/*
 * Stand-in for the phone's location setting, on the test class path only. Under Robolectric
 * Settings.Secure.isLocationProviderEnabled asks a location service that always answers no; here it
 * answers what the phone's LocationManager holds, which ShadowLocationManager.setProviderEnabled
 * sets (and broadcasts PROVIDERS_CHANGED for, as the phone does when the user switches GPS).
 */
package com.draderen.stc.stubs;

import android.content.ContentResolver;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

@Implements(Settings.Secure.class)
public class LocationSettingShadow extends ShadowSettings.ShadowSecure {

    @Implementation
    protected static boolean isLocationProviderEnabled(ContentResolver contentResolver, String provider) {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(provider);
    }
}
