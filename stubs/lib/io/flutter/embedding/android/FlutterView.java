// Stands in for the Flutter embedding: the view Flutter draws into (a plain View here).
package io.flutter.embedding.android;

import android.content.Context;
import android.view.View;

/** A plain view. */
public class FlutterView extends View {
    /**
     * Flutter's own FlutterView extends FrameLayout, not View.
     */
    public FlutterView(Context context) {
        super(context);
    }
}
