// Stand-in for androidx.browser's CustomTabsSession (androidx is not served by the registry): a type in AppAuth's custom tab calls.
package androidx.browser.customtabs;

/**
 * A custom tabs session with the browser. This stand-in's client never opens one (see
 * CustomTabsClient.newSession), so AppAuth builds its tab intents without a session.
 */
public final class CustomTabsSession {
    private CustomTabsSession() {
    }
}
