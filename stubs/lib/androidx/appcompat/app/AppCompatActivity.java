// Stand-in for androidx.appcompat's AppCompatActivity (androidx is not served by the registry): the base class of AppAuth's activities.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * AppAuth's AuthorizationManagementActivity and RedirectUriReceiverActivity extend this and call
 * only lifecycle methods that Activity itself has (onCreate, onResume, onNewIntent,
 * onSaveInstanceState, getIntent, startActivity, finish).
 */
public class AppCompatActivity extends Activity {
}
