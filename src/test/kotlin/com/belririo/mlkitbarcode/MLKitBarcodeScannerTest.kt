/*
 * Checks MLKitBarcodeScanner under Robolectric with native graphics, against a fake back camera
 * registered with CameraManager. Barcodes are drawn with ZXing and passed either as a Base64 PNG
 * to resultFromImage or as a YUV frame to the live barcodeAnalyzer. Each result, a map with
 * format, code and displayValue, is captured by a Recorder. The scanner must have bound its camera
 * before use, so scanner waits for camera to be set. A live barcode unbinds the preview and shuts
 * down cameraExecutor, and restartSession binds again; the remaining tests cover zoom, torch,
 * flash support and the overlay views added to the frame.
 */
package com.belririo.mlkitbarcode

import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Size
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.TorchState
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.camera.view.PreviewView
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import com.solvavo.android.ScriptHost
import com.solvavo.android.ScriptHost.Recorder
import com.solvavo.vm.Function
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.Base64
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MLKitBarcodeScannerTest {
    /**
     * Started first, because it is both the context and the host of the scanner.
     */
    private val main = ScriptHost.start()
    /**
     * The layout that the scanner puts its PreviewView and overlay ImageViews into, set as the
     * activity's content.
     */
    private val frame = RelativeLayout(main).also { main.setContentView(it) }
    private val results = Recorder()

    init {
        // the device's back camera
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
            set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 320, 240))
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.PRIVATE, Size(320, 240)).addOutputSize(ImageFormat.YUV_420_888, Size(320, 240)).build())
        }
        shadowOf(main.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
    }

    /**
     * Binding happens asynchronously, so each scanner is returned only once camera is non-null;
     * formats defaults to null and the callback to results.
     */
    private fun scanner(formats: Array<Any?>? = null, callback: Function? = results) =
        MLKitBarcodeScanner(main, frame, formats, callback).also { s -> ScriptHost.waitUntil { s.camera != null } }

    /**
     * Encoded at 240x160, the same size as Frame, so a matrix fills a frame pixel for pixel.
     */
    private fun barcode(text: String, format: BarcodeFormat) = MultiFormatWriter().encode(text, format, 240, 160)

    /**
     * resultFromImage takes Base64 text, so the matrix is drawn black on white, written as PNG and
     * then encoded.
     */
    private fun png(matrix: BitMatrix): String {
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) image.setRGB(x, y, if (matrix[x, y]) 0 else 0xffffff)
        return Base64.getEncoder().encodeToString(ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray())
    }

    /** A camera frame as ImageAnalysis hands it over: YUV_420_888, grey where the matrix is clear. */
    private class Frame(private val matrix: BitMatrix?, private val rotation: Int) : ImageProxy {
        /**
         * Set by close, so tests can check that the analyzer released each frame whether or not it
         * found a barcode.
         */
        var closed = false
        private val w = 240
        private val h = 160

        private fun plane(bytes: ByteArray, rowStride: Int) = object : ImageProxy.PlaneProxy {
            override fun getRowStride() = rowStride
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
        }

        /**
         * The Y plane maps index i to x = i % w and y = i / w, so i = 245 is (5, 1). Set bits are
         * 0 and clear bits are -56, which is 200 as an unsigned byte. Both chroma planes are a
         * quarter of the size, with row stride w / 2 and 128 unsigned, which means no colour.
         */
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(
            plane(ByteArray(w * h) { i -> if (matrix != null && matrix[i % w, i / w]) 0 else -56 }, w),
            plane(ByteArray(w * h / 4) { -128 }, w / 2), plane(ByteArray(w * h / 4) { -128 }, w / 2))

        override fun getImageInfo() = object : ImageInfo {
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            override fun getTimestamp() = 0L
            // The rotation given to the constructor, 0 or 90 in these tests, is reported as the
            // frame's rotation.
            override fun getRotationDegrees() = rotation
            override fun populateExifData(exifBuilder: ExifData.Builder) {}
        }

        override fun close() {
            closed = true
        }

        override fun getCropRect() = Rect(0, 0, w, h)
        override fun setCropRect(rect: Rect?) {}
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getImage() = null
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun resultFromImageReportsTheFirstBarcode() {
        val scanner = scanner()
        scanner.resultFromImage(png(barcode("https://example.com", BarcodeFormat.QR_CODE)))
        // A QR code is reported with format 256, its text as both code and displayValue, and an
        // empty error.
        assertEquals(mapOf("error" to "", "format" to 256, "code" to "https://example.com", "displayValue" to "https://example.com"), results.arg())
        scanner.resultFromImage(png(barcode("5901234123457", BarcodeFormat.EAN_13)))
        // An EAN-13 code is reported with format 32.
        assertEquals(32, (results.arg(1) as Map<*, *>)["format"])
        // empty input, bytes that are no image, and an image with no barcode: nothing is reported
        scanner.resultFromImage("")
        scanner.resultFromImage(Base64.getEncoder().encodeToString("no image".toByteArray()))
        scanner.resultFromImage(png(BitMatrix(240, 160)))
        // Idling the main looper lets any posted result arrive, so a count of 2 shows that none of
        // the three inputs reported anything.
        idle()
        assertEquals(2, results.calls.size)
    }

    @Test
    fun resultFromImageHonoursTheRequestedFormats() {
        // Limiting formats to QR makes the EAN-13 image report nothing, while a QR image still
        // reports.
        val scanner = scanner(arrayOf(com.google.mlkit.vision.barcode.Barcode.FORMAT_QR_CODE))
        scanner.resultFromImage(png(barcode("5901234123457", BarcodeFormat.EAN_13)))
        idle()
        assertEquals(0, results.calls.size)
        scanner.resultFromImage(png(barcode("qr", BarcodeFormat.QR_CODE)))
        assertEquals("qr", (results.arg() as Map<*, *>)["code"])
        // so does the live analyzer
        scanner.barcodeAnalyzer.analyze(Frame(barcode("5901234123457", BarcodeFormat.EAN_13), 0))
        // The live analyzer applies the same limit, so an EAN-13 frame adds no call.
        idle()
        assertEquals(1, results.calls.size)
    }

    @Test
    fun liveScanReportsTheFirstBarcodeOfAFrameAndStopsTheSession() {
        val scanner = scanner()
        // The preview view is the frame's first child, and the preview use case is bound once the
        // scanner exists.
        assertTrue(frame.getChildAt(0) is PreviewView)
        assertTrue(scanner.cameraProvider.isBound(scanner.preview))
        val empty = Frame(null, 0)
        // A frame with no barcode is closed, reports nothing and leaves the session bound.
        scanner.barcodeAnalyzer.analyze(empty)
        idle()
        assertTrue(empty.closed)
        assertEquals(0, results.calls.size)
        assertTrue(scanner.cameraProvider.isBound(scanner.preview))

        val withCode = Frame(barcode("live", BarcodeFormat.QR_CODE), 90)
        // The first barcode found ends the session: the preview is unbound, the executor is shut
        // down and the frame is still closed.
        scanner.barcodeAnalyzer.analyze(withCode)
        assertEquals("live", (results.arg() as Map<*, *>)["code"])
        assertFalse(scanner.cameraProvider.isBound(scanner.preview))
        assertTrue(scanner.cameraExecutor.isShutdown)
        assertTrue(withCode.closed)

        // restartSession binds again on an executor that is not shut down, and a callback added
        // afterwards receives the next live result.
        scanner.restartSession()
        ScriptHost.waitUntil { scanner.cameraProvider.isBound(scanner.preview) }
        assertFalse(scanner.cameraExecutor.isShutdown)
        val other = Recorder()
        scanner.addResultCallback(other)
        scanner.startSession()
        scanner.barcodeAnalyzer.analyze(Frame(barcode("again", BarcodeFormat.QR_CODE), 0))
        assertEquals("again", (other.arg() as Map<*, *>)["code"])
    }

    @Test
    fun aResultCallbackAddedAfterTheConstructorGetsTheLiveResults() {
        // With no callback at construction, a callback added later still receives live results.
        val scanner = scanner(callback = null)
        scanner.addResultCallback(results)
        scanner.barcodeAnalyzer.analyze(Frame(barcode("later", BarcodeFormat.QR_CODE), 0))
        assertEquals("later", (results.arg() as Map<*, *>)["code"])
    }

    @Test
    fun zoomStaysWithinItsBoundsAndFlashTurnsTheTorchOn() {
        val scanner = scanner()
        var expected = 0f
        // expected takes the same 0.1 float steps within the bounds 0 and 1, so after twelve
        // presses each way it matches the scanner's value exactly; the camera's linear zoom is
        // checked once it catches up.
        repeat(12) { scanner.zoomIn(); if (expected + 0.1f <= 1f) expected += 0.1f }
        assertEquals(expected, scanner.zoom)
        ScriptHost.waitUntil { scanner.camera.cameraInfo.zoomState.value?.linearZoom == expected }
        repeat(12) { scanner.zoomOut(); if (expected - 0.1f >= 0f) expected -= 0.1f }
        assertEquals(expected, scanner.zoom)

        // Turning flash on sets the camera's torch, which is reached asynchronously.
        scanner.enableFlash(true)
        ScriptHost.waitUntil { scanner.camera.cameraInfo.torchState.value == TorchState.ON }
        // isFlashSupports follows the package manager's FEATURE_CAMERA_FLASH rather than the
        // camera characteristics, so it stays false until that feature is added.
        assertFalse(scanner.isFlashSupports)
        shadowOf(main.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        assertTrue(scanner.isFlashSupports)
    }

    @Test
    fun rectOfInterestOverlaysShowOnTheFrame() {
        val scanner = scanner()
        // Collects the ImageView children of frame; single() below checks that each setup leaves
        // exactly one overlay.
        fun overlays() = (0 until frame.childCount).map { frame.getChildAt(it) }.filterIsInstance<ImageView>()
        scanner.setupSquareOfInterest()
        val square = overlays().single()
        // The square overlay uses rect_red and measures 250 by 250.
        assertEquals(R.drawable.rect_red, shadowOf(square.drawable).createdFromResId)
        assertEquals(250, square.layoutParams.width)
        assertEquals(250, square.layoutParams.height)

        // The rectangle overlay replaces the square and is 100 high; idle lets the posted view
        // change run.
        scanner.setupRectOfInterest()
        idle()
        assertEquals(100, overlays().single().layoutParams.height)

        // A custom rectangle of 10, -50, 120, 40 stretches with FIT_XY, is shifted up by 50 and is
        // 120 wide.
        scanner.setupCustomRectOfInterest(arrayOf(10, -50, 120, 40), null)
        idle()
        val custom = overlays().single()
        assertEquals(ImageView.ScaleType.FIT_XY, custom.scaleType)
        assertEquals(-50f, custom.translationY)
        assertEquals(120, custom.layoutParams.width)

        // Removing the overlay leaves no ImageView in frame and clears rectImageView.
        scanner.removeRectOfInterest()
        idle()
        assertEquals(0, overlays().size)
        assertNull(scanner.rectImageView)
    }
}
