/*
 * getUprightPixels, which ML Kit's InputImage lacks, turns the pixels 90 degrees clockwise per
 * quarter turn of rotationDegrees, so a 4x2 bitmap at 90 comes back 2x4.
 */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

/**
 * Stand-in for ML Kit's InputImage (its barcode detector is Android-native only): a bitmap and the
 * clockwise rotation that makes it upright.
 */
public class InputImage {
    final Bitmap bitmap;
    final int rotationDegrees;

    private InputImage(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap, rotationDegrees);
    }

    /**
     * The image's ARGB pixels, upright, row by row; width and height receive its upright size.
     */
    public int[] getUprightPixels(int[] size) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int turn = 0; turn < (rotationDegrees / 90) % 4; turn++) {
            int[] turned = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    turned[x * h + (h - 1 - y)] = pixels[y * w + x];
                }
            }
            pixels = turned;
            int t = w;
            w = h;
            h = t;
        }
        size[0] = w;
        size[1] = h;
        return pixels;
    }
}
