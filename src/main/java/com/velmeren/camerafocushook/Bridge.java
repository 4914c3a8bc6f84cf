/*
 * Drives one Android camera through shared static state. StartPreview opens a clamped camera id,
 * applies a focus mode, picks a preview size and starts a preview whose callback keeps the latest
 * frame in colorBytes. GetRawColorBytes, GetCameraTexture and GetCameraDimens read that state, and
 * SetSizedAutofocusAreas runs one autofocus pass at a time on a given area. StopPreview releases
 * the camera and texture, and it must run before StartPreview can open a camera again. Because the
 * methods share the static fields, only one camera session exists at a time.
 */
package com.velmeren.camerafocushook;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Bridge {
    /**
     * Non-null only while a session is open. StartPreview returns without doing anything when it
     * is set, and StopPreview returns without doing anything when it is null.
     */
    private static Camera camera;
    private static SurfaceTexture surfaceTexture;
    /**
     * Latest preview frame. Each preview callback writes it, and StopPreview clears it.
     */
    private static byte[] colorBytes;
    /**
     * 0, 1 or 2 for auto, macro or continuous focus, as last applied. It stays -1 until a mode is
     * applied, and StopPreview does not reset it.
     */
    private static int focusMode = -1;
    private static Camera.PreviewCallback previewCallback;
    private static int focusFrames;
    /**
     * Set while an area autofocus pass is running. The focus callback and StopPreview clear it.
     */
    private static boolean isFocusing;
    private static int desiredCameraFacing;
    /**
     * Cached width, height and sensor orientation. StartPreview clears it so that GetCameraDimens
     * recomputes it after the size is chosen.
     */
    private static int[] cameraDimens;

    public static void StartPreview(int cameraFacing, int focusSetting, int minimumSize) {
        // Only one camera is kept open, so StopPreview must be called before starting again.
        if (camera != null) {
            Log.d("bridge", "Camera has already been initialized! Called StopPreview before calling start preview again");
            return;
        }
        // The value is used as a camera id for Camera.open, not as a facing constant. It is
        // clamped to 0..1 and to the cameras present, so 5 becomes 1 (0 with one camera) and -2
        // becomes 0.
        int numberOfCameras = Camera.getNumberOfCameras();
        desiredCameraFacing = cameraFacing;
        if (desiredCameraFacing > 1)
            desiredCameraFacing = 1;
        if (desiredCameraFacing >= numberOfCameras)
            desiredCameraFacing = numberOfCameras - 1;
        if (desiredCameraFacing < 0)
            desiredCameraFacing = 0;

        camera = Camera.open(desiredCameraFacing);

        // focusSetting 0, 1 and 2 request auto, macro and continuous focus. Macro and continuous
        // fall back to auto when unsupported, and any other value leaves the driver's focus mode
        // as it is.
        Log.d("bridge", "Using: " + camera.toString() + ". Found " + numberOfCameras + " cameras");

        //Set default autofocus mode
        if (focusSetting == 0)//prefer auto
            EnableAutofocus();
        else if (focusSetting == 1)
            EnableMacroAutofocus();
        else if (focusSetting == 2)
            EnableContinuousAutofocus();

        // StopPreview releases and nulls the texture, so each session creates a fresh one here.
        if (surfaceTexture == null){
            Log.d("bridge", "setting surface texture");
            surfaceTexture = new SurfaceTexture(0);
        }

        int[] largestSize = null;
        //list sizes
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        // The cache is cleared because the preview size is about to change, and the next
        // GetCameraDimens call reads the new size.
        cameraDimens = null;
        // Picks the narrowest supported width that still reaches minimumSize. With 1920x1080,
        // 1280x720 and 640x480 and a minimum of 700, 1280x720 is chosen.
        for (Camera.Size size : sizes) {
            Log.d("bridge", "Support size: " + size.width + ":" + size.height);
            if (size.width >= minimumSize) {
                if (largestSize == null || size.width < largestSize[0]) {//prefer smaller larger ones
                    parameters.setPreviewSize(size.width, size.height);
                    largestSize = new int[]{size.width, size.height};
                    camera.setParameters(parameters);
                }
            }
        }

        if (largestSize == null){//if all cameras are smaller than minimum size, use the biggest one available
            Log.d("bridge","Support sizes all smaller than minSize. Using largest size");
            // Fallback when every width is below the minimum. With 640x480 and 320x240 and a
            // minimum of 1000, 640x480 is chosen.
            for (Camera.Size size : sizes) {
                // A size replaces the current one when either side is larger, so the later one
                // wins for 640x480 followed by 480x640.
                if (largestSize == null || (size.width > largestSize[0] || size.height > largestSize[1])) {
                    parameters.setPreviewSize(size.width, size.height);
                    largestSize = new int[]{size.width, size.height};
                    camera.setParameters(parameters);
                }
            }
        }

        try { // Send to OpenGL ES texture
            Log.d("bridge", "setting preview...");
            camera.setPreviewTexture(surfaceTexture);

            // Each frame's array is stored as is, without copying, so readers see whatever frame
            // arrived last.
            previewCallback = new Camera.PreviewCallback() {
                public void onPreviewFrame(byte[] colours, Camera previewCamera) {
                    colorBytes = colours;
                }
            };

            camera.setPreviewCallback(previewCallback);//create preview size before this

            Log.d("bridge", "starting preview...");
            camera.startPreview();
            // These calls fill the cameraDimens cache from the size chosen above.
            Log.d("bridge", "set preview successfully. Dimens: " + GetCameraDimens()[0] + "x" + GetCameraDimens()[1]);
        } catch (IOException ioe) {
            Log.d("bridge","set preview texture failed | surface null? "+(surfaceTexture == null));
            ioe.printStackTrace();
        }
        Log.d("bridge", "Focus mode is " + focusMode);
    }

    /**
     * The callback is cleared before release so no frame arrives for a released camera. The last
     * frame in colorBytes is dropped, as it belongs to this session's preview size.
     */
    public static void StopPreview() {
        if (camera == null){
            Log.d("bridge","Camera has already been released. No preview to stop");
            return;
        }
        Log.d("bridge","Preview stopped, camera released");
        camera.stopPreview();
        camera.setPreviewCallback(null);
        // isFocusing is reset below so that a later session can start autofocus even if this
        // session's focus callback never ran.
        camera.cancelAutoFocus();
        camera.release();

        isFocusing = false;
        camera = null;
        colorBytes = null;

        if (surfaceTexture != null)
            surfaceTexture.release();
        surfaceTexture = null;
    }

    //Raw color bytes, so let us access those bytes.
    public static byte[] GetRawColorBytes() {
        // Null before the first frame of the running preview. Otherwise it is the buffer from the
        // most recent callback.
        return colorBytes;
    }

    public static int[] GetCameraDimens() {
        // Without a camera it returns zeros for width, height and orientation, so callers always
        // get a three-element array.
        if (camera == null){
            Log.d("bridge","Camera NULL!");
            return new int[3];
        }

        // The orientation comes from CameraInfo for the clamped camera id and is one of 0, 90, 180
        // or 270 degrees.
        if (cameraDimens == null) {
            Camera.Size cameraDimen = camera.getParameters().getPreviewSize();
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(desiredCameraFacing, info);
            cameraDimens = new int[]{cameraDimen.width, cameraDimen.height,info.orientation};
        }
        return cameraDimens;
    }

    //Compresses the latest preview frame to JPEG bytes with the given quality.
    public static byte[] GetCameraTexture(int quality) {
        // With no frame yet, there is nothing to compress and no bytes are returned.
        if (colorBytes == null) {
            Log.d("bridge","Colours NULL!");
            return new byte[0];
        }

        // The frame is read as NV21, the default preview format, at the cached preview width and
        // height.
        YuvImage yuvImage = new YuvImage(colorBytes, ImageFormat.NV21, GetCameraDimens()[0], GetCameraDimens()[1], null);

        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The crop covers the whole frame, so the JPEG has the full preview size. compressToJpeg
        // takes a quality from 0 to 100.
        yuvImage.compressToJpeg(new Rect(0, 0, GetCameraDimens()[0], GetCameraDimens()[1]), quality, stream);
        return stream.toByteArray();
    }

    public static int GetBitPerPixel() {
        // Reads the preview format of the open camera. For example, NV21 gives 12 bits per pixel.
        return ImageFormat.getBitsPerPixel(camera.getParameters().getPreviewFormat());
    }

    /**
     * Sets auto focus only when it is listed as supported and records it in focusMode. Otherwise
     * it only logs, and focusMode keeps its prior value.
     */
    private static void EnableAutofocus() {
        Log.d("bridge", "Camera autoFocus begin");
        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();

        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            camera.setParameters(parameters);
            focusMode = 0;
            Log.d("bridge", "Focus mode " + parameters.getFocusMode());
            Log.d("bridge", "Focus length " + parameters.getFocalLength());
            Log.d("bridge", "Camera autoFocus complete");
        } else {
            String error = "Camera autoFocus failed. ";
            if (focusModes == null)
                error += "focusModes null!";
            else
                error += "AutoFocus not supported ";
            Log.d("bridge", error);
        }
    }

    /**
     * Same pattern as EnableAutofocus for macro focus, but an unsupported mode falls through to
     * EnableAutofocus.
     */
    private static void EnableMacroAutofocus() {
        Log.d("bridge", "Camera macroFocus begin");
        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();

        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
            camera.setParameters(parameters);
            focusMode = 1;
            Log.d("bridge", "Focus mode " + parameters.getFocusMode());
            Log.d("bridge", "Focus length " + parameters.getFocalLength());
            Log.d("bridge", "Camera macroFocus complete");
        } else {
            String error = "Camera macroFocus failed. ";
            if (focusModes == null)
                error += "focusModes null!";
            else
                error += "macroFocus Focus not supported ";

            Log.d("bridge", error);
            EnableAutofocus();//fall back to regular autofocus
        }
    }

    /**
     * Same pattern for continuous-picture focus, again falling back to EnableAutofocus.
     */
    private static void EnableContinuousAutofocus() {
        Log.d("bridge", "Camera continuous-focus begin");
        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();

        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
            focusMode = 2;
            Log.d("bridge", "Focus mode " + parameters.getFocusMode());
            Log.d("bridge", "Focus length " + parameters.getFocalLength());
            Log.d("bridge", "Camera continuous-focus complete");
        } else {
            String error = "Camera continuous-focus failed. ";
            if (focusModes == null)
                error += "focusModes null!";
            else
                error += "Continuous Focus not supported ";

            Log.d("bridge", error);
            EnableAutofocus();//fall back to regular autofocus
        }
    }

    //Allows us to set sized Autofocus areas.
    public static void SetSizedAutofocusAreas(final int left, final int top, final int right, final int bottom) {

        // Returns early when there is no camera or while an earlier pass has not reported back, so
        // only one focus request runs at a time.
        if (camera == null) {
            Log.d("bridge","Camera null on SizedFocus");
            return;
        }
        if (isFocusing){
            Log.d("bridge", "AutoFocus already in progress");
            return;
        }
        final Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        // An area focus is tried only when auto focus is supported, since autoFocus performs the
        // single pass.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            isFocusing = true;
            camera.cancelAutoFocus();

            // The rectangle is passed through unchanged. Camera.Area expects coordinates from
            // -1000 to 1000 across the preview, and weight 1000 is the top of its 1 to 1000 range.
            Rect touchRect = new Rect(
            left,
            top,
            right,
            bottom);
            Camera.Area focusArea = new Camera.Area(touchRect,1000);

            List<Camera.Area> areas = new ArrayList<Camera.Area>();
            areas.add(focusArea);
            parameters.setFocusAreas(areas);
            camera.setParameters(parameters);

            camera.autoFocus(new Camera.AutoFocusCallback(){
                public void onAutoFocus(boolean success, Camera cameraIn){
                    // Clearing the flag here lets the next SetSizedAutofocusAreas call go ahead.
                    isFocusing = false;
                    Log.d("bridge", "onAutoFocus: " + success);
                }
            });
        } else
            Log.d("bridge", "onAutoFocus: not supported");
    }

    public static void SetFocusDistance(float distance) {
        if (camera == null)
            Log.d("bridge", "Camera null on SizedFocus");
    }

    /**
     * Returns true when the camera at the clamped id from StartPreview reports back facing. With
     * no cameras the loop never runs, so it returns false.
     */
    public static boolean IsCameraBackFacing() {
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(desiredCameraFacing, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return true;
            }
        }
        return false;
    }

    public static String GetDeviceInformation(){
        // An open camera is needed because the size and focus lists come from its parameters.
        if (camera == null)
            return "Camera not started";
        StringBuilder builder = new StringBuilder();
        builder.append("Device Information\n" +
                "Product: "+ Build.PRODUCT +"\n" +
                "Brand: "+ Build.BRAND +"\n" +
                "Manufacturer: "+ Build.MANUFACTURER +"\n" +
                "Model: "+ Build.MODEL +"\n");
        builder.append("Android Version: "+ Build.VERSION.RELEASE+"\n");

        int numberOfCameras = Camera.getNumberOfCameras();

        builder.append("Available cameras x:"+ numberOfCameras+"\n");
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo camInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(i, camInfo);
            // Each camera is listed with its facing and sensor rotation in degrees.
            builder.append("Camera["+i+"]" +
                    ": "+ (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK ? " Backfacing " : " Frontfacing ")+ " rotation "+ camInfo.orientation+"\n");
        }
        Camera.Parameters parameters = camera.getParameters();

        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        builder.append("\nSupported Preview Resolutions:\n");
        for (Camera.Size size: sizes){
            builder.append(size.width+"x"+size.height+",");
        }

        builder.append("\nSupported Focus Modes:");
        // Each focus line reports whether that mode is in the supported list. The fixed-focus line
        // also adds the focal length.
        builder.append("\nAutoFocus: "+ parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO));
        builder.append("\nContinuousFocus: "+ parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE));
        builder.append("\nFixedFocus: "+ parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_FIXED)+": length "+parameters.getFocalLength());
        builder.append("\nMacroFocus: "+ parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_MACRO));

        // Size and rotation come from the GetCameraDimens cache.
        builder.append("\nPreview Size: "+ GetCameraDimens()[0]+"x"+ GetCameraDimens()[1]+"\n");
        builder.append("Camera Rotation: "+ GetCameraDimens()[2]);
        return builder.toString();
    }
}
