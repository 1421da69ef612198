// Stand-in for androidx.browser's CustomTabsCallback (androidx is not served by the registry): a type in AppAuth's session calls, which pass null.
package androidx.browser.customtabs;

/**
 * Browser navigation events of a custom tabs session; AppAuth registers none.
 */
public class CustomTabsCallback {
}
