// Stands in for the Flutter embedding: an Activity that runs a FlutterEngine (no Flutter UI is drawn).
package io.flutter.embedding.android;

/** The fragment-based host activity; without androidx fragments it behaves as FlutterActivity. */
public class FlutterFragmentActivity extends FlutterActivity {
}
