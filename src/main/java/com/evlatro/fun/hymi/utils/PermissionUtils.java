/*
 * Runs an action that needs permissions. requestPermission calls the listener at once when every
 * permission is already held. Otherwise it asks through EasyPermissions with the given request
 * code, and the activity must match that code later because the listener is not kept.
 */
package com.evlatro.fun.hymi.utils;

import android.app.Activity;

import pub.devrel.easypermissions.EasyPermissions;

public class PermissionUtils {

    public static final int READ_PHONE_CODE = 101;
    public static final int READ_ADDRESS_CODE = 102;

    public interface PermissionListener {
        void handleWithPermission();
    }

    /**
     * 已有权限时直接处理，否则申请；结果回到页面的 onPermissionsGranted
     */
    public static void requestPermission(Activity activity, String[] perms, PermissionListener listener, String rationale, int requestCode) {
        if (EasyPermissions.hasPermissions(activity, perms)) {
            listener.handleWithPermission();
        } else {
            EasyPermissions.requestPermissions(activity, rationale, requestCode, perms);
        }
    }
}
