/*
 * Tests PermissionBridge under Robolectric against a fully set-up MainActivity, passing short
 * names such as CAMERA while the shadow application and package manager see the full
 * android.permission names. One test toggles the camera grant: a request first returns
 * ALREADY_GRANTED without reaching the activity, then REQUESTING once the permission is denied.
 * The other shows HasRequestedPermission stays false until the rationale flag is set.
 */
package com.velmeren.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.elbetor.gabbysdollhouse.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionBridgeTest {

    /**
     * A field initializer, so JUnit builds a fresh activity for each test method and a grant made
     * in one test doesn't carry into the other.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void requestsByShortNameUnlessGranted() {
        shadowOf(activity.getApplication()).grantPermissions("android.permission.CAMERA");
        assertTrue(PermissionBridge.CheckPermission(activity, "CAMERA"));
        assertEquals("ALREADY_GRANTED", PermissionBridge.RequestPermission(activity, "CAMERA"));
        // Null here shows the granted path returns before the activity is asked for any
        // permission.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(activity.getApplication()).denyPermissions("android.permission.CAMERA");
        assertFalse(PermissionBridge.CheckPermission(activity, "CAMERA"));
        assertEquals("REQUESTING", PermissionBridge.RequestPermission(activity, "CAMERA"));
        assertArrayEquals(new String[]{"android.permission.CAMERA"},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void hasRequestedFollowsTheRationaleFlag() {
        assertFalse(PermissionBridge.HasRequestedPermission(activity, "RECORD_AUDIO"));
        // The flag is set on the full permission name, while the bridge is asked with the short
        // one.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale("android.permission.RECORD_AUDIO", true);
        assertTrue(PermissionBridge.HasRequestedPermission(activity, "RECORD_AUDIO"));
    }
}
