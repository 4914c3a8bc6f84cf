/*
 * Checks and requests Android runtime permissions by short name, prefixing "android.permission.",
 * so "CAMERA" becomes "android.permission.CAMERA". RequestPermission asks the system only when the
 * permission is not yet granted.
 */
package com.velmeren.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionBridge {
    static String PERMISSION_ALREADY_GRANTED = "ALREADY_GRANTED";
    static String PERMISSION_REQUESTING = "REQUESTING";

    public static boolean CheckPermission(Context context, String permission)
    {
        int permissionCheckResult = ContextCompat.checkSelfPermission(context, "android.permission."+permission);
        return permissionCheckResult == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean HasRequestedPermission(Context context, String permission)
    {
        // The context must be an Activity. The result is true when the system advises showing a
        // rationale.
        return ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, "android.permission."+permission);
    }

    public static String RequestPermission(Context context, String permission)
    {
        if(CheckPermission(context,permission))
        {
            return PERMISSION_ALREADY_GRANTED;
        }
        else
        {
            // The request is asynchronous, with request code 0, so REQUESTING only means the
            // request was sent.
            ActivityCompat.requestPermissions((Activity) context, new String[] { "android.permission."+permission }, 0);
        }
        return PERMISSION_REQUESTING;
    }
}
