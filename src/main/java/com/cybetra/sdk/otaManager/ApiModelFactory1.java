/*
 * Static wrappers that each forward their arguments to one platform call. They create an
 * ImageReader builder or a DelegateLastClassLoader, read the back-invocation dispatcher of a
 * FlutterActivity, or set the autofill importance of a FlutterView. No state is kept, and the
 * methods that take an activity or view act directly on that object, so view changes follow the
 * usual UI-thread rule.
 */
package com.cybetra.sdk.otaManager;

import android.media.ImageReader;
import android.window.OnBackInvokedDispatcher;

import dalvik.system.DelegateLastClassLoader;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.FlutterView;

/**
 * Factory methods for Android API builders and objects.
 */
public final class ApiModelFactory1 {

    // ──────────────────────────────────────────────────────────────────────────
    // Builder factories (Media/System)
    // ──────────────────────────────────────────────────────────────────────────

    public static ImageReader.Builder createImageReaderBuilder(int width, int height) { return new ImageReader.Builder(width, height); }
    public static void noOp1() {}
    /**
     * Returns the activity's own dispatcher, which the platform provides from Android 13 on.
     */
    public static OnBackInvokedDispatcher getBackInvokedDispatcher(FlutterActivity activity) { return activity.getOnBackInvokedDispatcher(); }
    /**
     * DelegateLastClassLoader searches the given path before asking the parent, the reverse of the
     * usual parent-first lookup order.
     */
    public static DelegateLastClassLoader createDelegateLastClassLoader(String path, ClassLoader parent) { return new DelegateLastClassLoader(path, parent); }

    // ──────────────────────────────────────────────────────────────────────────
    // Void-return methods
    // ──────────────────────────────────────────────────────────────────────────

    public static void setImportantForAutofill(FlutterView view, int mode) { view.setImportantForAutofill(mode); }
    public static void noOp2() {}
    public static void noOp3() {}

}
