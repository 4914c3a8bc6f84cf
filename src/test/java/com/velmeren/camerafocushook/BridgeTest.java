/*
 * Checks the camera bridge. Its static methods open one of the cameras the test installs and start
 * a preview at a chosen size and focus mode. They also keep the last frame, encode it as JPEG, set
 * focus areas and describe the device. The opened camera sits in a static field, read by
 * reflection so the shadow can feed frames and focus callbacks. That state outlives a single test,
 * so each test ends by stopping the preview.
 */
package com.velmeren.camerafocushook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;

import camera.Cameras;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    private static final int[][] SIZES = {{1920, 1080}, {1280, 720}, {640, 480}};

    private static Camera camera() {
        return ReflectionHelpers.getStaticField(Bridge.class, "camera");
    }

    @After
    public void stopPreview() {
        Bridge.StopPreview();
    }

    @Test
    public void previewsDeliversFramesAsJpegAndStops() {
        Cameras.install(SIZES, Camera.Parameters.FOCUS_MODE_AUTO);
        // A requested width of 1000 picks 1280x720 from 1920, 1280 and 640, the smallest width
        // that is not below it; 90 is camera 0's rotation.
        Bridge.StartPreview(0, 0, 1000);
        assertArrayEquals(new int[]{1280, 720, 90}, Bridge.GetCameraDimens());
        // At 12 bits per pixel a frame is 1280 * 720 * 12 / 8 bytes, the same as the 1280 * 720 *
        // 3 / 2 used below.
        assertEquals(12, Bridge.GetBitPerPixel());

        byte[] frame = new byte[1280 * 720 * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        shadowOf(camera()).invokePreviewCallback(frame);
        // The bridge keeps the very array the preview callback got, not a copy.
        assertSame(frame, Bridge.GetRawColorBytes());
        byte[] jpeg = Bridge.GetCameraTexture(80);
        // The output starts with the JPEG start-of-image marker FF D8 and decodes back to the full
        // preview size.
        assertArrayEquals(new byte[]{(byte) 0xff, (byte) 0xd8}, Arrays.copyOf(jpeg, 2));
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(1280, decoded.getWidth());
        assertEquals(720, decoded.getHeight());

        Camera opened = camera();
        Bridge.StopPreview();
        assertTrue(shadowOf(opened).isReleased());
        // Stopping releases the camera and resets the dimensions to three zeros.
        assertArrayEquals(new int[3], Bridge.GetCameraDimens());
    }

    @Test
    public void textureIsEmptyWithoutAFrameOfTheRunningPreview() {
        Cameras.install(SIZES, Camera.Parameters.FOCUS_MODE_AUTO);
        Bridge.StartPreview(0, 0, 1000);
        // Until a frame arrives, the texture is an empty array and the raw bytes are null.
        assertEquals(0, Bridge.GetCameraTexture(80).length);
        assertNull(Bridge.GetRawColorBytes());

        shadowOf(camera()).invokePreviewCallback(new byte[1280 * 720 * 3 / 2]);
        Bridge.StopPreview();
        // A frame kept from a stopped preview is not served, not even after a restart at another
        // size; 1900 picks 1920x1080.
        assertEquals(0, Bridge.GetCameraTexture(80).length);
        Bridge.StartPreview(0, 0, 1900);
        assertEquals(0, Bridge.GetCameraTexture(80).length);
    }

    @Test
    public void picksSizeCameraAndFocusModeByTheRules() {
        Cameras.install(new int[][]{{320, 240}, {640, 480}}, Camera.Parameters.FOCUS_MODE_AUTO,
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        // No size reaches the width of 1000, so the widest, 640x480, is chosen; the front camera
        // with rotation 270 opens, and 1 gives auto focus although continuous focus is offered.
        Bridge.StartPreview(5, 1, 1000);
        assertArrayEquals(new int[]{640, 480, 270}, Bridge.GetCameraDimens());
        assertFalse(Bridge.IsCameraBackFacing());
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera().getParameters().getFocusMode());
        Bridge.StopPreview();

        // A width of 100 picks 320x240 on the back camera, and 2 selects continuous picture focus.
        Bridge.StartPreview(-2, 2, 100);
        assertArrayEquals(new int[]{320, 240, 90}, Bridge.GetCameraDimens());
        assertTrue(Bridge.IsCameraBackFacing());
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, camera().getParameters().getFocusMode());

        Camera first = camera();
        // Starting while a preview is running keeps the camera that is already open.
        Bridge.StartPreview(1, 0, 100);
        assertSame(first, camera());
    }

    @Test
    public void focusAreasWaitForTheFocusCallback() {
        Cameras.install(SIZES, Camera.Parameters.FOCUS_MODE_AUTO);
        Bridge.StartPreview(0, 0, 1000);
        Bridge.SetSizedAutofocusAreas(-100, -100, 100, 100);
        // The second call is ignored while the first focus request is pending, so a single area
        // with the first rectangle and weight 1000 is set.
        Bridge.SetSizedAutofocusAreas(0, 0, 500, 500);
        Camera.Area area = camera().getParameters().getFocusAreas().get(0);
        assertEquals(1, camera().getParameters().getFocusAreas().size());
        assertEquals(new Rect(-100, -100, 100, 100), area.rect);
        assertEquals(1000, area.weight);

        shadowOf(camera()).invokeAutoFocusCallback(true, camera());
        // Once the focus callback has arrived, the next call sets its rectangle.
        Bridge.SetSizedAutofocusAreas(0, 0, 500, 500);
        assertEquals(new Rect(0, 0, 500, 500), camera().getParameters().getFocusAreas().get(0).rect);
    }

    @Test
    public void deviceInformationNamesCamerasSizesAndFocusModes() {
        Cameras.install(SIZES, Camera.Parameters.FOCUS_MODE_AUTO);
        assertEquals("Camera not started", Bridge.GetDeviceInformation());
        Bridge.StartPreview(0, 0, 1000);
        String information = Bridge.GetDeviceInformation();
        // The text lists the camera count, then each camera's facing and rotation, the supported
        // sizes each followed by a comma and the focus support flags, and it ends with the preview
        // size and rotation.
        assertTrue(information, information.contains("Available cameras x:2\n"
                + "Camera[0]:  Backfacing  rotation 90\nCamera[1]:  Frontfacing  rotation 270\n"));
        assertTrue(information, information.contains("1920x1080,1280x720,640x480,"));
        assertTrue(information, information.contains("AutoFocus: true\nContinuousFocus: false"));
        assertTrue(information, information.endsWith("Preview Size: 1280x720\nCamera Rotation: 90"));
    }
}
