/*
 * Wraps the VIBRATE runtime-permission check and request for an activity. The check is true only
 * when the permission is already granted, and the request's answer comes back to that activity's
 * onRequestPermissionsResult under the given requestCode.
 */
package com.lorvonix.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class Permission {

    public static boolean checkPermission_Vibrate(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission_Vibrate(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.VIBRATE}, requestCode);
    }
}
