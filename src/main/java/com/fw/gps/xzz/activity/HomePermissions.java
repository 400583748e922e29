package com.fw.gps.xzz.activity;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

/**
 * Requests three permissions for Home and calls onPermissionsGranted once all of them are held.
 */
final class HomePermissions {
    private static final String[] PERMISSIONS = {
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.CALL_PHONE",
            "android.permission.READ_EXTERNAL_STORAGE"};

    private static final int REQUEST_PERMISSIONS = 0;

    static void requestPermissions(Home target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSIONS)) {
            target.onPermissionsGranted();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSIONS, REQUEST_PERMISSIONS);
        }
    }

    static void onRequestPermissionsResult(Home target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS:
                // Acts only on the REQUEST_PERMISSIONS result. onPermissionsGranted runs only when
                // verifyPermissions accepts the grant results.
                if (target.getApplicationInfo().targetSdkVersion >= 23 || PermissionUtils.hasSelfPermissions(target, PERMISSIONS)) {
                    if (PermissionUtils.verifyPermissions(grantResults)) {
                        target.onPermissionsGranted();
                    }
                }
                break;
            default:
                break;
        }
    }
}
