// Stand-in for androidx.browser's CustomTabsIntent (androidx is not served by the registry): the members AppAuth's AuthorizationService and CustomTabManager call.
package androidx.browser.customtabs;

import android.content.Intent;

/**
 * The VIEW intent that opens a page in a custom tab of the browser. AppAuth sets the browser
 * package and the page on {@link #intent} itself.
 */
public final class CustomTabsIntent {
    public final Intent intent;

    private CustomTabsIntent(Intent intent) {
        this.intent = intent;
    }

    /**
     * Builds a CustomTabsIntent for a session (null: none).
     */
    public static final class Builder {

        public Builder(CustomTabsSession session) {
            // This stand-in's sessions are always null (CustomTabsClient.newSession), so there is
            // no session binder to carry.
        }

        public CustomTabsIntent build() {
            // The intent carries no extras, whereas androidx's build always adds the session extra
            // that marks a custom tab.
            return new CustomTabsIntent(new Intent(Intent.ACTION_VIEW));
        }
    }
}
