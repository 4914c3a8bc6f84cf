/*
 * Stand-in for the game engine, which is not rebuilt here: it does the engine's part. It starts
 * the app's activity under Robolectric, puts the stand-ins of stubs/ on the device and calls each
 * plug-in as the game does, printing one line of what comes back. Run it with: mvn -q test -Dtest=GameExample
 */
package com.elbetor.gabbysdollhouse;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import camera.Cameras;

import com.dorderix.gabbys.nativeplugins.SaveScreenshot;
import com.pelrobex.androidinput.IPasswordFieldCallback;
import com.pelrobex.androidinput.PasswordField;
import com.pelrobex.sagocontentprovider.SharedTokenContentResolver;
import com.pelrobex.sagoguestpass.InstallReferrerHelper;
import com.pelrobex.sagosocialshare.SocialShareUtil;
import com.pelrobex.sagoutils.PermissionStatus;
import com.velmeren.camerafocushook.Bridge;
import com.velmeren.permissions.PermissionBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import playstore.PlayStoreReferrerService;

/**
 * A single test method runs the whole sequence on one activity and one Robolectric environment,
 * printing each result instead of asserting it.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    /**
     * Prefixes every line with "[game]" so these lines stand out in the test output.
     */
    private static void print(String what, Object result) {
        System.out.println("[game] " + what + ": " + result);
    }

    /**
     * Runs the tasks already queued on the main looper; the referrer and password field steps post
     * their work there, so their callbacks fire only after this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsTheGamesPart() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Token round trip for environment "prod": each fetch follows an insert, an update or a
        // delete, so the three lines print the token, its replacement and then null.
        SharedTokenContentResolver tokens = new SharedTokenContentResolver(activity);
        tokens.insertToken("session-token-1", "prod");
        print("token inserted, then fetched", tokens.fetchToken("prod"));
        tokens.updateToken("session-token-2", "prod");
        print("token updated, then fetched", tokens.fetchToken("prod"));
        tokens.deleteToken("prod");
        print("token deleted, then fetched", tokens.fetchToken("prod"));

        // Records a referral for this package before any connection so the helper has something to
        // read; the two longs are the click and install-begin times and false is the instant flag,
        // in the order the listener receives them.
        PlayStoreReferrerService.install(activity.getApplication()).recordInstall(activity.getPackageName(),
                "utm_source=newsletter&utm_medium=email", 1765000000L, 1765000060L, false);
        InstallReferrerHelper referrer = new InstallReferrerHelper(activity);
        referrer.fetchInstallReferrer(new InstallReferrerHelper.InstallReferrerListener() {
            @Override
            public void onInstallReferrerReceived(String url, long click, long installBegin, boolean instant) {
                print("install referrer", url + ", clicked " + click + ", install began " + installBegin + ", instant " + instant);
            }

            @Override
            public void onInstallReferrerError(String errorMessage) {
                print("install referrer error", errorMessage);
            }
        });
        idle();
        // The URL carries a real utm_source, which the referrer tests count as a referral, so this
        // prints true with the URL.
        referrer.hasInstallReferrer((hasReferrer, url) -> print("hasInstallReferrer", hasReferrer + " " + url));
        idle();
        // Disposed only after both answers were delivered by the idles above, so no pending result
        // is lost.
        referrer.dispose();

        // The callback does not fire here; it waits until the activity forwards the result two
        // lines below.
        PermissionStatus._AskForPermission(activity, Manifest.permission.CAMERA, granted -> print("CAMERA asked, granted", granted));
        // Grants the permission on the application shadow before delivering the result, so the
        // permission state and the forwarded answer agree.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The bridge calls take short names such as "RECORD_AUDIO", while PermissionStatus above
        // took the Manifest constant.
        print("PermissionBridge CheckPermission RECORD_AUDIO", PermissionBridge.CheckPermission(activity, "RECORD_AUDIO"));
        print("PermissionBridge RequestPermission CAMERA", PermissionBridge.RequestPermission(activity, "CAMERA"));

        PasswordField field = new PasswordField(activity);
        field.setCallback(new IPasswordFieldCallback() {
            @Override public void onEditDone() { print("password field", "onEditDone"); }
            @Override public void afterTextChanged() { print("password field", "afterTextChanged"); }
        });
        // Shown at x 40 and y 300; the password field tests show the width and height truncated to
        // whole pixels, here 400 and 60.
        field.show(40, 300, 400.5f, 60.5f);
        idle();
        // After the idle the shown field holds focus, so the focused view of the decor is its
        // EditText.
        EditText text = (EditText) activity.getWindow().getDecorView().findFocus();
        text.setText("s3cret");
        // DONE is the action that ends editing and fires onEditDone; setText above already fired
        // afterTextChanged.
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        print("password field text", field.getText());
        field.destroy();
        // Destroy posts the removal of the view, and this idle lets it run before the next step.
        idle();

        // With true the message and path are joined by a blank line, so the text is "Look at my
        // room!\n\nDCIM/shot.png"; the replace below prints the newlines as \n to keep the output
        // on one line.
        SocialShareUtil._SocialShare_Share(activity, "DCIM/shot.png", "Look at my room!", started -> print("share started", started), true);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        print("share chooser text", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                .getStringExtra(Intent.EXTRA_TEXT).replace("\n", "\\n"));

        File screenshot = new File(activity.getCacheDir(), "screenshot.png");
        try (FileOutputStream out = new FileOutputStream(screenshot)) {
            // Compresses a blank 64x48 bitmap to a real PNG file, so the save step has an actual
            // image to copy.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SaveScreenshot.instance().SaveImage("my-room.png", screenshot.getPath(), activity);
        String[] columns = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING, MediaStore.MediaColumns.DATA};
        // This is the only save in this run, so the first row of the image collection is the one
        // just inserted.
        try (Cursor row = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, null)) {
            row.moveToFirst();
            print("screenshot saved", row.getString(0) + ", " + row.getString(1) + ", " + row.getString(2)
                    + ", pending " + row.getInt(3) + ", " + new File(row.getString(4)).length() + " bytes");
        }

        // Installs cameras that offer three preview sizes and two focus modes for StartPreview to
        // choose from.
        Cameras.install(new int[][]{{1920, 1080}, {1280, 720}, {640, 480}},
                Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        // As in the bridge tests, a requested width of 1000 picks 1280x720 from these sizes,
        // camera 0 is back facing with rotation 90, and 2 as the middle argument selects
        // continuous picture focus.
        Bridge.StartPreview(0, 2, 1000);
        int[] dimens = Bridge.GetCameraDimens();
        print("camera preview", dimens[0] + "x" + dimens[1] + ", rotation " + dimens[2] + ", back facing " + Bridge.IsCameraBackFacing());
        // The bridge keeps the opened camera in a private static field; reading it by reflection
        // lets the shadow push a preview frame.
        Camera camera = ReflectionHelpers.getStaticField(Bridge.class, "camera");
        // One full frame at 12 bits per pixel: 1280 * 720 * 12 / 8 = 1,382,400 bytes.
        shadowOf(camera).invokePreviewCallback(new byte[dimens[0] * dimens[1] * Bridge.GetBitPerPixel() / 8]);
        print("camera frame as JPEG", Bridge.GetCameraTexture(90).length + " bytes");
        // The device information spans several lines, and the replace joins them with " | " for
        // one printed line.
        print("camera device information", Bridge.GetDeviceInformation().replace("\n", " | "));
        Bridge.StopPreview();
        // After stopping, the dimensions read as three zeros.
        print("camera stopped, dimensions", Arrays.toString(Bridge.GetCameraDimens()));
    }
}
