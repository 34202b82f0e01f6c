// Stand-in for the Estimote SDK (not served here): reports whether the device has Bluetooth LE; shows no dialog.
package com.estimote.coresdk.common.requirements;

import android.app.Activity;
import android.content.pm.PackageManager;

public class SystemRequirementsChecker {

    public static boolean checkWithDefaultDialogs(Activity activity) {
        // The SDK also checks that Bluetooth is on and that permissions are granted; this checks
        // only the hardware feature.
        return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
}
