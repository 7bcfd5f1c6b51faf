/*
 * Shows a CameraX back-camera preview inside a caller-supplied ViewGroup and feeds its frames to a
 * BarcodeAnalyzer running on a single-thread executor. It can also decode one base64 image and
 * scan it once with ML Kit, passing the first barcode, or the error, to a Function callback as a
 * map. The constructor adds the preview, requests the camera provider and starts a session at
 * once. startCamera binds the shared preview and a new analysis use case once the provider future
 * completes. Zoom, the overlay view and the executor are fields shared by the session, zoom and
 * overlay methods.
 */
package com.belririo.mlkitbarcode;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;
import com.solvavo.vm.Function;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Its views are built in the constructor from the supplied context, and no fragment callback is
 * overridden.
 */
public class MLKitBarcodeScanner extends Fragment {

    private PreviewView previewView;
    ViewGroup contentFrame;
    Context globalContext;
    Function globalCallback;

    /**
     * Raw future from ProcessCameraProvider.getInstance, read once in startCamera and then cached
     * in cameraProvider.
     */
    ListenableFuture cameraProviderFuture;

    ProcessCameraProvider cameraProvider;
    BarcodeAnalyzer barcodeAnalyzer;
    Preview preview;
    Camera camera;

    /**
     * Expected to hold Integer format codes, which toIntArray unboxes; null means every scan uses
     * the default ML Kit client.
     */
    Object[] globalFormats;

    /**
     * Linear zoom in CameraX's 0 to 1 range, reapplied each time startCamera binds the camera.
     */
    float zoom;

    /**
     * The overlay currently drawn over the preview; each setup method replaces it.
     */
    ImageView rectImageView;

    /**
     * Runs the analyzer; replaced in startSession and restartSession, because a shut-down executor
     * accepts no new tasks.
     */
    ExecutorService cameraExecutor;

    ImageView cropPreviewImageView;

    /**
     * Every element must be an Integer: another type throws ClassCastException, and a null element
     * throws on unboxing. An empty array gives an empty int array.
     */
    private int[] toIntArray(Object[] objArray) {
        int[] intArray = new int[objArray.length];
        int i = 0;
        for (Object obj : objArray) {
            intArray[i++] = (Integer)obj;
        }

        return intArray;
    }

    /**
     * Null, empty or undecodable input returns without calling the callback. Otherwise the result
     * arrives later through the Task listeners.
     */
    public void resultFromImage(String base64String){
        if(base64String != null) {
            if(base64String.length() == 0) {
                return;
            }
            byte[] imageByte = Base64.decode(base64String, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length);
            if(bitmap == null) {
                return;
            }

            BarcodeScanner scanner;
            // With formats such as {1, 2}, setBarcodeFormats receives FORMAT_ALL_FORMATS as its
            // first argument and 1 and 2 as the rest.
            if(globalFormats != null) {
                BarcodeScannerOptions options =
                        new BarcodeScannerOptions.Builder()
                                .setBarcodeFormats(
                                        Barcode.FORMAT_ALL_FORMATS,
                                        toIntArray(globalFormats))
                                .build();
                scanner = BarcodeScanning.getClient(options);

            } else {
                scanner = BarcodeScanning.getClient();
            }
            // Rotation 0 makes the detector read the bitmap as decoded, without turning it.
            InputImage image = InputImage.fromBitmap(bitmap, 0);
            scanner.process(image)
                    .addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                        @Override
                        public void onSuccess(List<Barcode> barcodes) {
                            // Task completed successfully; only the first barcode is reported
                            for (Barcode barcode: barcodes) {
                                // An empty "error" value marks success, and "format" holds ML
                                // Kit's int format code. An empty barcode list never reaches this
                                // loop, so the callback is not called.
                                Map map = new HashMap();
                                map.put("error", "");
                                map.put("format", barcode.getFormat());
                                map.put("code", barcode.getRawValue());
                                map.put("displayValue", barcode.getDisplayValue());
                                // Exceptions thrown by the callback are swallowed here, so they do
                                // not escape into the Task listener.
                                try
                                {
                                    if(MLKitBarcodeScanner.this.globalCallback != null) {
                                        MLKitBarcodeScanner.this.globalCallback.execute(
                                                new Object[]{map});
                                    }
                                } catch (Exception e) {

                                }
                                break;
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.d("TAG", e.getLocalizedMessage());
                            // A failure map carries only the "error" key.
                            Map map = new HashMap();
                            map.put("error", e.getLocalizedMessage());
                            try
                            {
                                if(MLKitBarcodeScanner.this.globalCallback != null) {
                                    MLKitBarcodeScanner.this.globalCallback.execute(
                                            new Object[]{map});
                                }
                            } catch (Exception except) {

                            }
                        }
                    })
                    .addOnCompleteListener(new OnCompleteListener<List<Barcode>>() {
                        @Override
                        public void onComplete(@NonNull Task<List<Barcode>> task) {
                            Log.d("TAG", task.toString());
                            // The complete listener runs after either success or failure, so the
                            // client is closed exactly once per scan.
                            scanner.close();
                        }
                    });
        }
    }

    /**
     * Returns the on-screen rectangle of the bitmap inside the view, assuming it is scaled to fit
     * and centred. Example: for a 1000x500 view and a 400x400 bitmap, the ratios are 2.5 and 1.25,
     * so the scale is 1.25. The image is then 500x500, with 250 px of horizontal padding and 0
     * vertical, and the bounds shrink by 250 on the left and right.
     */
    Rect getBitmapRectFromImageView(ImageView imageView) {

        Bitmap drawable = null;
        if(imageView.getDrawable() instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView.getDrawable();
            drawable = bitmapDrawable.getBitmap();
        }

        Rect imageBounds = new Rect();
        boolean foundVisibleImage = imageView.getGlobalVisibleRect(imageBounds);

        // A visible rect smaller than the view means the view is partly clipped or off screen, and
        // in that case null is returned.
        boolean imageViewIsScaledDown = imageBounds.width() < imageView.getWidth() || imageBounds.height() < imageView.getHeight();

        if (drawable != null && foundVisibleImage && !imageViewIsScaledDown) {
            // We need to find the width and height ratio of the image shown at display
            // to find out how it was adjusted in the ImageView while keeping the aspect ratio.
            int drawableWidth = drawable.getWidth();
            int drawableHeight = drawable.getHeight();
            int imageViewWidth = imageView.getWidth();
            int imageViewHeight = imageView.getHeight();

            float widthRatio = (float)imageViewWidth/(float)drawableWidth;
            float heightRatio = (float)imageViewHeight/(float)drawableHeight;

            float subsampleScale = widthRatio > heightRatio ? heightRatio : widthRatio;
            int realImageHeight = (int)(drawableHeight * subsampleScale);
            int realImageWidth = (int)(drawableWidth * subsampleScale);

            int imageHorizontalPadding = (imageViewWidth-realImageWidth)/2;
            int imageVerticalPadding = (imageViewHeight-realImageHeight)/2;

            imageBounds.set(imageBounds.left + imageHorizontalPadding, imageBounds.top + imageVerticalPadding, imageBounds.right - imageHorizontalPadding, imageBounds.bottom - imageVerticalPadding);
            return imageBounds;
        }
        return null;
    }

    /**
     * viewController must be a ViewGroup. The context must be an Activity for startSession's cast
     * and a LifecycleOwner for binding. A null callback leaves results undelivered until
     * addResultCallback is called.
     */
    public MLKitBarcodeScanner( Context context, Object viewController, Object[] frmts, Function callback ) {
        this.globalFormats = frmts;
        this.globalContext = context;
        if(callback != null) {
            this.globalCallback = callback;
        }

        // Zero is the widest view in linear zoom.
        zoom = 0.0f;

        previewView = new PreviewView(globalContext);
        previewView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        contentFrame = (ViewGroup)viewController;
        contentFrame.addView(previewView);

        // COMPATIBLE mode makes PreviewView render through a TextureView.
        this.previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);

        // Must be set before startSession, because startCamera attaches its listener to this
        // future.
        cameraProviderFuture = ProcessCameraProvider.getInstance(globalContext);
        startSession();
    }

    /**
     * Reports whether the device has a flash at all, not whether the bound camera has one.
     */
    public boolean isFlashSupports() {
        return globalContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Steps by 0.1. A step that would pass 1 is skipped and leaves zoom unchanged. camera is
     * dereferenced, so the camera must already be bound.
     */
    public void zoomIn() {
        float currZoom = this.zoom + 0.1f;
        if(currZoom <= 1.f) {
            this.zoom = currZoom;
            camera.getCameraControl().setLinearZoom(this.zoom);
        }
    }

    /**
     * Mirror of zoomIn: a step below 0 is skipped.
     */
    public void zoomOut() {
        float currZoom = this.zoom - 0.1f;
        if(currZoom >= 0.f) {
            this.zoom = currZoom;
            camera.getCameraControl().setLinearZoom(this.zoom);
        }
    }

    /**
     * pointsWithSize holds an x offset, y offset, width and height in dp, each an Integer because
     * of the casts. Fewer than four values does nothing. The drawable is looked up by name, and
     * getIdentifier returns 0 when no drawable has that name.
     */
    public void setupCustomRectOfInterest(Object[] pointsWithSize, String bundleImageName) {
        if(pointsWithSize != null && pointsWithSize.length >= 4 ) {
            if(bundleImageName == null || bundleImageName.length() ==0) {
                bundleImageName = "rect_red";
            }
            int bundleImage = this.globalContext.getResources().getIdentifier(bundleImageName, "drawable", this.globalContext.getPackageName());
            // The offsets are translations from the centred position, so (0, 0) leaves the overlay
            // centred in the frame.
            final float x = (int)pointsWithSize[0];
            final float y = (int)pointsWithSize[1];
            final float width = (int)pointsWithSize[2];
            final float height = (int)pointsWithSize[3];
            // Removal of the old overlay is posted, while the new one is added right away.
            removeRectOfInterest();

            this.rectImageView = new ImageView(this.globalContext);
            // FIT_XY stretches the frame image to the exact requested size.
            this.rectImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            this.rectImageView.setImageResource(bundleImage);
            RelativeLayout.LayoutParams  lParams = new RelativeLayout.LayoutParams (
                    BitmapUtils.convertDpToPixel(width, this.globalContext),
                    BitmapUtils.convertDpToPixel(height, this.globalContext)
            );
            lParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            this.rectImageView.setLayoutParams(lParams);
            this.rectImageView.setTranslationX(BitmapUtils.convertDpToPixel(x, this.globalContext));
            this.rectImageView.setTranslationY(BitmapUtils.convertDpToPixel(y, this.globalContext));

            this.contentFrame.addView(this.rectImageView);
        }

    }

    /**
     * Sizes are in dp. With no layout rule and no image, the view sits empty at the frame's
     * top-left. It is kept apart from rectImageView, so removeRectOfInterest does not touch it.
     */
    void addCropPreview(int cropImageWidth, int cropImageHeight) {
        cropPreviewImageView = new ImageView(this.globalContext);
        RelativeLayout.LayoutParams  lParams = new RelativeLayout.LayoutParams (
                BitmapUtils.convertDpToPixel(cropImageWidth, this.globalContext),
                BitmapUtils.convertDpToPixel(cropImageHeight, this.globalContext)
        );
        cropPreviewImageView.setLayoutParams(lParams);
        this.contentFrame.addView(cropPreviewImageView);
    }
  
    /**
     * Fixed 250x250 dp frame, centred.
     */
    public void setupSquareOfInterest() {
        removeRectOfInterest();

        this.rectImageView = new ImageView(this.globalContext);
        rectImageView.setImageResource(R.drawable.rect_red);
        RelativeLayout.LayoutParams  lParams = new RelativeLayout.LayoutParams (
                    BitmapUtils.convertDpToPixel(250, this.globalContext),
                    BitmapUtils.convertDpToPixel(250, this.globalContext)
        );
        lParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        rectImageView.setLayoutParams(lParams);
        this.contentFrame.addView(rectImageView);
    }

    /**
     * Fixed 250x100 dp frame, centred.
     */
    public void setupRectOfInterest() {
        removeRectOfInterest();

        this.rectImageView = new ImageView(this.globalContext);
        rectImageView.setImageResource(R.drawable.rect_red);
        RelativeLayout.LayoutParams  lParams = new RelativeLayout.LayoutParams (
                BitmapUtils.convertDpToPixel(250, this.globalContext),
                BitmapUtils.convertDpToPixel(100, this.globalContext)
        );
        lParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        rectImageView.setLayoutParams(lParams);
        this.contentFrame.addView(rectImageView);
    }

    public void removeRectOfInterest() {
        if( this.rectImageView == null ) {
            return;
        }
        // Removal is posted to the view's queue, so this view is detached, and the field cleared
        // unless a new overlay has taken its place, later on the UI thread.
        final ImageView overlay = this.rectImageView;
        this.rectImageView.post(new Runnable() {
            @Override
            public void run() {
                ((ViewGroup)overlay.getParent()).removeView(overlay);
                if (MLKitBarcodeScanner.this.rectImageView == overlay) {
                    MLKitBarcodeScanner.this.rectImageView = null;
                }
            }
        });
    }


    /**
     * The frame's width and height are read at call time, so they reflect only the layout the
     * frame has had so far. When the analyzer reports scanCompleted, the session is stopped.
     */
    public void startSession() {
        this.cameraExecutor = Executors.newSingleThreadExecutor();

        this.barcodeAnalyzer = new BarcodeAnalyzer(this.globalFormats, this.globalCallback, this.globalContext, this.contentFrame.getWidth(), this.contentFrame.getHeight());
        this.barcodeAnalyzer.callback = new BarcodeAnalyzerCallback() {
            @Override
            public void scanCompleted() {
                MLKitBarcodeScanner.this.stopSession();
            }
        };

        ((Activity)this.globalContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MLKitBarcodeScanner.this.startCamera();
            }
        });
    }

    /**
     * Updates both the fragment and the analyzer, so later image scans and live scans report to
     * the same function. barcodeAnalyzer must already exist, which the constructor ensures.
     */
    public void addResultCallback(Function aCallback) {
        this.globalCallback = aCallback;
        this.barcodeAnalyzer.gCallback = aCallback;
    }

    /**
     * Unbinds the preview use case and shuts the executor, which lets queued analyzer tasks finish
     * but accepts no new ones.
     */
    public void stopSession(){
        cameraProvider.unbind(preview);
        this.cameraExecutor.shutdown();

    }

    /**
     * A new executor is needed because startCamera hands cameraExecutor to the new analysis use
     * case. The cached provider and preview are reused.
     */
    public void restartSession() {
        if(!this.cameraExecutor.isShutdown()) {
            this.cameraExecutor.shutdown();
        }
        this.cameraExecutor = Executors.newSingleThreadExecutor();
        startCamera();
        ((Activity)this.globalContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MLKitBarcodeScanner.this.startCamera();
            }
        });
    }

    /**
     * Does nothing until a camera has been bound.
     */
    public void enableFlash(Boolean swtch) {
        if( camera != null && camera.getCameraControl() != null) {
            camera.getCameraControl().enableTorch(swtch);
        }
    }

    /**
     * Example: 1080x1920 gives a ratio of 1.78, nearer 16:9; 1200x900 gives 1.33, giving 4:3. Ties
     * go to 4:3. A single zero side makes the ratio infinite, both differences compare equal, and
     * the result is 4:3.
     */
    int getAspectRatio(int width, int height) {
        double previewRatio = Math.max(width, height) / (double) Math.min(width, height);
        if (Math.abs(previewRatio - (4.0 / 3.0)) <= Math.abs(previewRatio - (16.0 / 9.0))) {
            return AspectRatio.RATIO_4_3;
        }
        return AspectRatio.RATIO_16_9;
    }

    @SuppressLint("UnsafeOptInUsageError")
    public void startCamera() {
        // Runs on the main executor once the future completes, or promptly if it already has.
        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    // The provider is fetched once and reused on restarts.
                    if(MLKitBarcodeScanner.this.cameraProvider == null) {
                        MLKitBarcodeScanner.this.cameraProvider = (ProcessCameraProvider) MLKitBarcodeScanner.this.cameraProviderFuture.get();
                    }

                    getAspectRatio(MLKitBarcodeScanner.this.contentFrame.getWidth(), MLKitBarcodeScanner.this.contentFrame.getHeight());

                    // Reusing one Preview lets stopSession's unbind(preview) target the instance
                    // that is bound.
                    if(MLKitBarcodeScanner.this.preview == null) {
                        MLKitBarcodeScanner.this.preview = new Preview.Builder().build();
                    }
                    MLKitBarcodeScanner.this.preview.setSurfaceProvider(MLKitBarcodeScanner.this.previewView.getSurfaceProvider());

                    // KEEP_ONLY_LATEST drops older frames while the analyzer is busy, so scanning
                    // never queues a backlog.
                    ImageAnalysis imageAnalysis = new ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
                    imageAnalysis.setAnalyzer(MLKitBarcodeScanner.this.cameraExecutor, MLKitBarcodeScanner.this.barcodeAnalyzer);


                    // Clearing all use cases first lets repeated calls rebind without conflicting
                    // with an earlier binding.
                    MLKitBarcodeScanner.this.cameraProvider.unbindAll();

                    // The camera follows the context's lifecycle and stops when that owner is
                    // destroyed.
                    MLKitBarcodeScanner.this.camera = MLKitBarcodeScanner.this.cameraProvider.bindToLifecycle(((LifecycleOwner)MLKitBarcodeScanner.this.globalContext), CameraSelector.DEFAULT_BACK_CAMERA, MLKitBarcodeScanner.this.preview, imageAnalysis);

                    // Reapplies the stored zoom so that a restart keeps the user's level.
                    camera.getCameraControl().setLinearZoom(MLKitBarcodeScanner.this.zoom);
                } catch (Exception e) {
                    // Any failure is only logged, and camera keeps its previous value.
                    Log.d("TAG", e.getLocalizedMessage());
                }
            }
        }, ContextCompat.getMainExecutor(this.globalContext));
    }


}
