// Stands in for the Flutter embedding: an Activity that runs a FlutterEngine (no Flutter UI is drawn).
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.util.GeneratedPluginRegister;

/** Makes an engine in onCreate, lets the subclass configure it, then attaches the plug-ins to this activity. */
public class FlutterFragmentActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
        flutterEngine.attachToActivity(this);
    }

    /** Registers the app's generated plug-ins; a subclass may add its own channels. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        GeneratedPluginRegister.registerGeneratedPlugins(flutterEngine);
    }

    /** The engine made in onCreate (null before it). */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /** Detaches the plug-ins from this activity and destroys the engine. */
    @Override
    protected void onDestroy() {
        if (flutterEngine != null) {
            flutterEngine.destroy();
        }
        super.onDestroy();
    }
}
