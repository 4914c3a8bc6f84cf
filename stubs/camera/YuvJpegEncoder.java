/*
 * Stand-in for the native YUV-to-JPEG encoder behind YuvImage.compressToJpeg, which Robolectric
 * lacks: converts the NV21 rectangle to ARGB and hands it to Bitmap.compress(JPEG). Applied to
 * every run through shadows= in robolectric.properties.
 */
package camera;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class YuvJpegEncoder {

    @RealObject
    private YuvImage yuvImage;

    /**
     * This stub reads every image as NV21 and never checks the rectangle against the image size,
     * whereas Android's YuvImage throws IllegalArgumentException for a rectangle that is not
     * inside the image.
     */
    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        byte[] nv21 = yuvImage.getYuvData();
        int[] strides = yuvImage.getStrides();
        int chromaStart = strides[0] * yuvImage.getHeight();
        int width = rectangle.width();
        int height = rectangle.height();
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            int y = rectangle.top + row;
            for (int column = 0; column < width; column++) {
                int x = rectangle.left + column;
                int luma = nv21[y * strides[0] + x] & 0xff;
                int chroma = chromaStart + (y / 2) * strides[1] + (x & ~1);
                int v = (nv21[chroma] & 0xff) - 128;
                int u = (nv21[chroma + 1] & 0xff) - 128;
                int red = clamp(luma + 1.402f * v);
                int green = clamp(luma - 0.344f * u - 0.714f * v);
                int blue = clamp(luma + 1.772f * u);
                argb[row * width + column] = 0xff000000 | red << 16 | green << 8 | blue;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
