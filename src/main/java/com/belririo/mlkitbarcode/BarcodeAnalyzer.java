/*
 * Feeds CameraX analysis frames to an ML Kit barcode scanner and reports the results to a script
 * Function. The constructor builds the scanner once, either limited to the given format codes or
 * with default options. analyze turns each frame into a rotated bitmap image and starts detection,
 * which runs asynchronously. On success the first barcode is passed to gCallback as a map; on
 * failure a map holding the error message is passed instead. Either path then notifies the
 * optional BarcodeAnalyzerCallback, and the frame is closed only once detection has finished.
 */
package com.belririo.mlkitbarcode;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;
import com.solvavo.vm.Function;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class BarcodeAnalyzer implements ImageAnalysis.Analyzer {
    private Context globalContext;
    Function gCallback;
    private BarcodeScanner scanner;
    private ImageView previewImageView;
    public BarcodeAnalyzerCallback callback;

    int left;
    int top;
    int width;
    int height;
    int bottom;
    int right;
    private int camWidth;
    private int camHeight;

    Rect rectBoundingBox;


    /**
     * Unboxes each element by casting to int, so every element must be an Integer: any other type
     * throws ClassCastException and a null element throws NullPointerException. An empty input
     * gives an empty array.
     */
    private int[] toIntArray(Object[] objects) {
        int intArray[] = new int[objects.length];
        int i = 0;
        for (Object object : objects) {
            intArray[i] = (int) object;
            i++;
        }
        return intArray;
    }

    public BarcodeAnalyzer(Object[] types, Function callback, Context context, int cw, int ch) {

        globalContext = context;
        gCallback = callback;

        // A null types array builds a client with default options; otherwise each converted code
        // is passed to setBarcodeFormats after its first argument.
        if (types != null) {
            // FORMAT_ALL_FORMATS is 0, so the mask holds just the given formats.
            BarcodeScannerOptions.Builder options = new BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS, toIntArray(types));
            scanner = BarcodeScanning.getClient(options.build());
        } else {
            scanner = BarcodeScanning.getClient();
        }

    }

    @Override
    public void analyze(@NonNull ImageProxy imageProxy) {

        // The frame's rotation degrees go into the InputImage so the detector reads the bitmap
        // from BitmapUtils.getBitmap at the right orientation.
        InputImage imageR = InputImage.fromBitmap(BitmapUtils.getBitmap(imageProxy), imageProxy.getImageInfo().getRotationDegrees());

        // process returns at once and analyze ends before any result arrives. If the result list
        // is empty, the success listener reports nothing and scanCompleted is not called.
        scanner.process(imageR)
                .addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                    @Override
                    public void onSuccess(List<Barcode> barcodes) {

                        // Only the first detected barcode is reported
                        for (Barcode barcode : barcodes) {
                            // Create a Map to store the barcode information
                            Map<String, Object> barcodeInfo = new HashMap<>();

                            // Success maps carry an empty "error" string, while failure maps carry
                            // the message, so the receiver can tell the two apart by this key.
                            barcodeInfo.put("error", "");

                            // Add the barcode format
                            barcodeInfo.put("format", barcode.getFormat());

                            // Add the barcode's raw value
                            barcodeInfo.put("code", barcode.getRawValue());

                            // Add the barcode's display value
                            barcodeInfo.put("displayValue", barcode.getDisplayValue());

                            // Exceptions from the script callback are caught here, so
                            // scanCompleted below still runs.
                            try {
                                gCallback.execute(new Object[]{barcodeInfo});
                            } catch (Exception ex) {
                            }


                            // callback is a public field assigned after construction; while it is
                            // null, no completion notice is sent.
                            if (callback != null) {
                                callback.scanCompleted();
                            }

                            return;

                        }


                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Task failed with an exception
                        Log.d("TAG", e.getLocalizedMessage());

                        // Create a Map to report the error
                        Map<String, Object> barcodeInfo = new HashMap<>();

                        // Failure maps hold only the "error" key, with no format, code or
                        // displayValue entries.
                        barcodeInfo.put("error", e.getLocalizedMessage());
                        try {
                            gCallback.execute(new Object[]{barcodeInfo});
                        } catch (Exception ex) {
                        }

                        if (callback != null) {
                            callback.scanCompleted();
                        }
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<List<Barcode>>() {
                    @Override
                    public void onComplete(@NonNull Task<List<Barcode>> task) {
                        Log.d("TAG", task.toString());
                        // CameraX sends no further frames to this analyzer until the proxy is
                        // closed, and this listener runs after both success and failure.
                        imageProxy.close();
                    }
                });


    }


}
