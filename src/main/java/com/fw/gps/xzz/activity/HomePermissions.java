package com.fw.gps.xzz.activity;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

/**
 * Requests three permissions for Home and calls emptyHook once all of them are held.
 */
final class HomePermissions {
    private static final String[] PERMISSIONS = {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.CALL_PHONE",
            "android.permission.READ_EXTERNAL_STORAGE"};

    private static final int REQUEST_EMPTY = 0;

    static void requestPermissions(Home target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSIONS)) {
            target.emptyHook();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSIONS, REQUEST_EMPTY);
        }
    }

    static void onRequestPermissionsResult(Home target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EMPTY:
                // Acts only on the REQUEST_EMPTY result. emptyHook runs only when
                // verifyPermissions accepts the grant results.
                if (target.getApplicationInfo().targetSdkVersion >= 23 || PermissionUtils.hasSelfPermissions(target, PERMISSIONS)) {
                    if (PermissionUtils.verifyPermissions(grantResults)) {
                        target.emptyHook();
                    }
                }
                break;
            default:
                break;
        }
    }
}
