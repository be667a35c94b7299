/*
 * Stand-in for support-v13's FragmentCompat, which no registry serves at any version here. It holds
 * the one member the app calls: requestPermissions hands the request to the framework fragment
 * itself, whose result comes back to that fragment's onRequestPermissionsResult.
 */
package android.support.v13.app;

import android.app.Fragment;

public class FragmentCompat {

    public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        fragment.requestPermissions(permissions, requestCode);
    }
}
