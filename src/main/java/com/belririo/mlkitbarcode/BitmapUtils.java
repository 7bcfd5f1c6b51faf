/*
 * Helpers for camera frames and layout. getBitmap converts an ImageProxy frame pixel by pixel into
 * an ARGB_8888 bitmap, and convertDpToPixel scales a dp length by the screen density.
 */
package com.belririo.mlkitbarcode;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.camera.core.ImageProxy;

import java.nio.ByteBuffer;

final class BitmapUtils {
    private BitmapUtils() {
    }

    /**
     * Converts a YUV_420_888 camera frame, as ImageAnalysis delivers it, into an ARGB bitmap.
     */
    static Bitmap getBitmap(ImageProxy image) {
        ImageProxy.PlaneProxy[] planes = image.getPlanes();
        ByteBuffer yBuffer = planes[0].getBuffer();
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();
        // Strides come from each plane, so padded rows and interleaved chroma planes (pixel stride
        // 2) are indexed correctly.
        int yRowStride = planes[0].getRowStride();
        int yPixelStride = planes[0].getPixelStride();
        int uvRowStride = planes[1].getRowStride();
        int uvPixelStride = planes[1].getPixelStride();
        int width = image.getWidth();
        int height = image.getHeight();
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Indexed get leaves the buffers' positions unchanged.
                int luma = yBuffer.get(y * yRowStride + x * yPixelStride) & 0xff;
                // One chroma sample serves each 2x2 block: pixel x 5, y 3 reads chroma at row 1,
                // column 2.
                int uvIndex = (y / 2) * uvRowStride + (x / 2) * uvPixelStride;
                int u = (uBuffer.get(uvIndex) & 0xff) - 128;
                int v = (vBuffer.get(uvIndex) & 0xff) - 128;
                // Uses full-range BT.601 coefficients. For luma 100, u 0 and v 50, red is
                // round(170.1) = 170, green is round(64.3) = 64, and blue stays 100.
                int r = clamp(luma + 1.402f * v);
                int g = clamp(luma - 0.344f * u - 0.714f * v);
                int b = clamp(luma + 1.772f * u);
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float value) {
        // Rounds, then pins the result to 0..255, so 300.4 gives 255 and -3 gives 0.
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    static int convertDpToPixel(float dp, Context context) {
        // At density 2.625, 16 dp becomes round(42.0) = 42 pixels.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
