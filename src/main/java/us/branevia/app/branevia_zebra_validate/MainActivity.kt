/*
 * Hosts the Flutter UI as a plain FlutterActivity with no Android-side overrides.
 */
package us.branevia.app.branevia_zebra_validate

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
