/*
 * Stand-in for the cameras, a device: puts them on Robolectric's device, where its ShadowCamera
 * stands in for the hardware: id 0 faces back (orientation 90), id 1 faces front (orientation
 * 270), each with the given preview sizes and focus modes and a focal length.
 */
package camera;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import org.robolectric.shadows.ShadowCamera;

public class Cameras {

    public static void install(int[][] previewSizes, String... focusModes) {
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(1, info(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        for (int id = 0; id < 2; id++) {
            // ShadowCamera keeps the Parameters that this first open makes for each id.
            Camera camera = Camera.open(id);
            Camera.Parameters parameters = camera.getParameters();
            shadowOf(parameters).initSupportedPreviewSizes();
            for (int[] size : previewSizes) {
                shadowOf(parameters).addSupportedPreviewSize(size[0], size[1]);
            }
            shadowOf(parameters).setSupportedFocusModes(focusModes);
            parameters.set("focal-length", "4.0");
            camera.release();
        }
    }

    private static Camera.CameraInfo info(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }
}
