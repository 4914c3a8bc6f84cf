package com.elbetor.gabbysdollhouse;

import android.app.Activity;

import com.pelrobex.sagoutils.PermissionStatus;

/**
 * The app's launcher activity. It holds the place of the game engine's player activity, which is
 * not rebuilt here, and hands permission results on to the plug-ins.
 */
public class MainActivity extends Activity {

    private final PermissionStatus permissionStatus = new PermissionStatus();

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionStatus.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
