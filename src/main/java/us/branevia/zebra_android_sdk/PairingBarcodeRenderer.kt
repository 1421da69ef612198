package us.branevia.zebra_android_sdk

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.View
import com.zebra.scannercontrol.BarCodeView
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Renders the SDK's USB-SNAPI pairing [BarCodeView] on the main thread and
 * PNG-encodes it.
 *
 * We call [BarCodeView.measure] / [BarCodeView.layout] explicitly with
 * [View.MeasureSpec.EXACTLY] so the Canvas-bound draw lands within the
 * requested bitmap bounds.
 *
 * The calling thread blocks on a latch for at most
 * [MAIN_THREAD_TIMEOUT_SECONDS] s. Beyond that we surface
 * `ERR_PLUGIN_INTERNAL` rather than keep the caller parked.
 */
internal object PairingBarcodeRenderer {
    /**
     * Maximum wall time the caller will block waiting on the main thread.
     */
    private const val MAIN_THREAD_TIMEOUT_SECONDS = 5L

    /**
     * Render [sdk]'s current pairing barcode into a PNG byte array.
     *
     * Throws [ZebraScannerPigeonError] with:
     *
     * - `ERR_NO_ACTIVITY` if [activity] is `null`.
     * - `ERR_SDK_NOT_INITIALIZED` if the SDK returns no barcode view.
     * - `ERR_PLUGIN_INTERNAL` if the main-thread render timed out or produced
     *   nothing.
     *
     * Any other error thrown by the render is rethrown as is.
     */
    fun renderPng(
        activity: Activity?,
        sdk: SdkHandlerFacade,
        width: Int,
        height: Int,
    ): ByteArray {
        // Checked before anything is posted, so a missing Activity fails at once without waiting
        // on the main thread.
        if (activity == null) {
            throw ZebraScannerPigeonError(
                "ERR_NO_ACTIVITY",
                "No Activity is currently bound; the SNAPI pairing barcode requires " +
                    "an Activity Context. Wait one frame after attaching the engine, or " +
                    "retry from a post-build callback.",
                null,
            )
        }

        // Written on the main thread and read here only after await returns true; the latch's
        // countDown/await pair makes those writes visible to this thread.
        var result: ByteArray? = null
        var error: Throwable? = null
        val latch = CountDownLatch(1)

        Handler(Looper.getMainLooper()).post {
            try {
                result = renderOnMainThread(sdk, width, height)
            } catch (t: Throwable) {
                error = t
            } finally {
                // Counted down in finally so the waiting caller is released whether the render
                // succeeds or throws.
                latch.countDown()
            }
        }

        // On timeout the posted block is not cancelled; it may still run later, and its result or
        // error is dropped.
        if (!latch.await(MAIN_THREAD_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            throw ZebraScannerPigeonError(
                "ERR_PLUGIN_INTERNAL",
                "SNAPI pairing barcode render exceeded " +
                    "${MAIN_THREAD_TIMEOUT_SECONDS}s on the main thread.",
                null,
            )
        }

        // Errors from the render, including ZebraScannerPigeonError, are rethrown unchanged.
        error?.let { throw it }
        return result
            ?: throw ZebraScannerPigeonError(
                "ERR_PLUGIN_INTERNAL",
                "Renderer produced no bytes and no error (unreachable).",
                null,
            )
    }

    /**
     * Main-thread render body. Pulled out so the timeout wrapper is one place.
     */
    private fun renderOnMainThread(
        sdk: SdkHandlerFacade,
        width: Int,
        height: Int,
    ): ByteArray {
        val barcode: BarCodeView? = sdk.getUSBSNAPIWithImagingBarcode()
        if (barcode == null) {
            throw ZebraScannerPigeonError(
                "ERR_SDK_NOT_INITIALIZED",
                "USB-SNAPI pairing barcode unavailable; the SDK may need to be " +
                    "re-initialized.",
                null,
            )
        }

        // Size, measure and lay out the view to exactly the requested bounds
        // before drawing it.
        barcode.setSize(width, height)
        // EXACTLY forces the view to take exactly width x height, whatever size it would ask for.
        barcode.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY),
        )
        // Laid out at the origin so drawing starts at (0,0) of the bitmap.
        barcode.layout(0, 0, width, height)

        // ARGB_8888 takes 4 bytes per pixel, e.g. 400x400 holds 640,000 bytes until recycled.
        // createBitmap throws if width or height is not positive.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        try {
            val canvas = Canvas(bitmap)
            // Flatten onto a white background before drawing the barcode.
            canvas.drawColor(android.graphics.Color.WHITE)
            barcode.draw(canvas)

            // PNG is lossless, so the quality value 100 has no effect.
            return java.io.ByteArrayOutputStream().use { stream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                stream.toByteArray()
            }
        } finally {
            // Frees the pixel memory once the bytes are copied out, on failure as well.
            bitmap.recycle()
        }
    }
}
