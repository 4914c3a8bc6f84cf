/*
 * Checks and requests single Android runtime permissions, passing the request result to a listener
 * kept in static fields. _AskForPermission stores the listener and the permission name, then
 * requests with code 0. onRequestPermissionsResult checks the first returned entry against the
 * stored name, invokes the listener, then clears it. Because the state is static, a second request
 * made before the result arrives replaces the first listener.
 */
package com.pelrobex.sagoutils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

public class PermissionStatus implements ActivityCompat.OnRequestPermissionsResultCallback {
	
	private static IPermissionListener _RequestedPermissionListener;
	private static String _RequestedPermissionName;
	
	public static boolean _IsPermissionGranted(Activity activity, String permissionName) {
        Context context = activity.getApplicationContext();
        int permissionCheckResult = context.checkCallingOrSelfPermission(permissionName);
        return permissionCheckResult == PackageManager.PERMISSION_GRANTED;
        
	}
    /**
     * True if the permission is granted, or if a rationale should be shown, which follows an
     * earlier denial.
     */
    public static boolean _HasAskedForPermission(Activity activity, String permissionName) {
        boolean hasPermission = _IsPermissionGranted(activity,permissionName);
        boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale( activity, permissionName);
        return hasPermission || shouldShowRequestPermissionRationale;
    }
    public static void _AskForPermission(Activity activity, String permissionName, IPermissionListener listener) {
    	_RequestedPermissionListener = listener;
    	_RequestedPermissionName = permissionName;
    	
		System.out.println("_AskForPermission");
		ActivityCompat.requestPermissions(activity, new String[]{permissionName}, 0);
    }
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		System.out.println("_AskForPermission: Permission Callback");
		// Only the first entry counts; empty arrays or a different first name give false.
		boolean wasGranted = permissions.length > 0 && _RequestedPermissionName != null && _RequestedPermissionName.equals(permissions[0]) && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		if(_RequestedPermissionListener != null) {
			_RequestedPermissionListener.Invoke(wasGranted);
		}
		// Cleared so that a later stray callback invokes nothing.
		_RequestedPermissionListener = null;
	}
    
    
    
}
