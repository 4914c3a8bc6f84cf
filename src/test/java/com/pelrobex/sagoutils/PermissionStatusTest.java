/*
 * Checks the permission helper through the activity, which forwards every permission result to its
 * own PermissionStatus. A request goes out with code 0 for a single permission. The callback fires
 * with true only when that permission comes back granted; a denial, a cancellation or an answer
 * for another permission gives false. A result that arrives with no request pending adds no
 * answer.
 */
package com.pelrobex.sagoutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.elbetor.gabbysdollhouse.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionStatusTest {

    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final List<Boolean> answers = new ArrayList<>();

    @Test
    public void askedPermissionIsAnsweredThroughTheActivity() {
        assertFalse(PermissionStatus._IsPermissionGranted(activity, CAMERA));
        assertFalse(PermissionStatus._HasAskedForPermission(activity, CAMERA));
        PermissionStatus._AskForPermission(activity, CAMERA, answers::add);
        // The request carries code 0 and only the asked permission, which is the code the results
        // below are delivered with.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0, request.requestCode);
        assertArrayEquals(new String[]{CAMERA}, request.requestedPermissions);

        // The permission is granted on the shadow before the result is delivered, so the granted
        // check that follows reads true.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        activity.onRequestPermissionsResult(0, new String[]{CAMERA}, new int[]{GRANTED});
        assertEquals(List.of(true), answers);
        assertTrue(PermissionStatus._IsPermissionGranted(activity, CAMERA));
        assertTrue(PermissionStatus._HasAskedForPermission(activity, CAMERA));

        // The request was already answered, so a repeated result adds nothing to the answers.
        activity.onRequestPermissionsResult(0, new String[]{CAMERA}, new int[]{GRANTED});
        assertEquals(List.of(true), answers);
    }

    /** Asks from a new activity, which has no request pending, and answers as Android does. */
    private void askAndAnswer(String[] permissions, int[] grantResults) {
        // Every MainActivity has its own PermissionStatus field, so a new activity starts with no
        // request pending.
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class).setup().get();
        PermissionStatus._AskForPermission(fresh, CAMERA, answers::add);
        fresh.onRequestPermissionsResult(0, permissions, grantResults);
    }

    @Test
    public void denialCancellationAndAnotherPermissionAnswerFalse() {
        askAndAnswer(new String[]{CAMERA}, new int[]{DENIED});
        // Empty arrays are how a cancelled request comes back, and it is answered false.
        askAndAnswer(new String[0], new int[0]);
        askAndAnswer(new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{GRANTED});
        assertEquals(List.of(false, false, false), answers);

        // When the system says a rationale should be shown, the asked check reads true even though
        // this activity made no request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        assertTrue(PermissionStatus._HasAskedForPermission(activity, CAMERA));
    }
}
