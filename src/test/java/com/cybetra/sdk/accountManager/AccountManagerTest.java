/*
 * Drives AccountManager.instance end to end under Robolectric. Each test picks a properties file
 * and starts a request that posts its outcome to a main-looper handler. await then reads those
 * messages back in order, checks each what code, and returns the Bundle string stored under that
 * code. CloudStandIn runs around every test, while OAuthStandIn is only stopped afterwards, so the
 * hosted-login test starts it itself. Because the instance and its flags are process-wide, tests
 * reselect the environment before use.
 */
package com.cybetra.sdk.accountManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brivetor.secure.standin.EloAPIService;
import com.cybetra.sdk.MainLooper;
import com.cybetra.sdk.accountManager.auth.AuthStateManager;
import com.cybetra.sdk.consts.Consts;
import com.cybetra.sdk.otaManager.OTA;
import com.cybetra.standin.CloudStandIn;
import com.cybetra.standin.OAuthStandIn;
import com.sun.net.httpserver.HttpHandler;

import net.openid.appauth.AuthorizationManagementActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Accounts and tokens through AccountManager.instance against the cloud's sign-in stand-ins, the
 * secure app's offline verification and AppAuth's hosted login.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the hosted login's https runs on the JDK's TLS
public class AccountManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A process-wide singleton, so the environment set by one test carries into the next unless it
     * is selected again.
     */
    private final AccountManager accounts = AccountManager.instance;
    private final List<Message> messages = new ArrayList<>();
    /**
     * Message.obtain copies each message because the looper recycles the original once the
     * callback returns, and add returning true marks the message handled.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), message -> messages.add(Message.obtain(message)));

    @Before
    public void setUp() {
        CloudStandIn.start();
    }

    @After
    public void tearDown() {
        CloudStandIn.stop();
        // Stopping OAuthStandIn here also covers a test that started it and then failed partway.
        OAuthStandIn.stop();
    }

    @Test
    public void selectEnvironmentTakesThePropertyFileAndPolarisFlagFromTheChosenFile() {
        // With false, the chosen file is kept and shared with OTA.property, and the assertions
        // show that a polaris file sets the static isPolaris flag.
        accounts.selectEnvironment(app, "sdk_polaris_qa.properties", false);
        assertEquals("sdk_polaris_qa.properties", AccountManager.getProperty());
        assertEquals("sdk_polaris_qa.properties", OTA.property);
        assertTrue(AccountManager.isPolaris);

        // Locked to the cloud, without the device's server config: the default file.
        accounts.selectEnvironment(app, "sdk_polaris_qa.properties", true);
        assertEquals("sdk.properties", AccountManager.getProperty());
        assertFalse(AccountManager.isPolaris);

        // setProperty alone switches the file that isPolaris(app) answers from, and
        // setDefaultEnvironment then replaces it with whatever getEnvironment reports for this
        // app.
        accounts.setProperty("sdk_polaris_stg.properties");
        assertTrue(accounts.isPolaris(app));
        accounts.setDefaultEnvironment(app);
        assertEquals(accounts.getEnvironment(app), AccountManager.getProperty());
        assertFalse(accounts.isPolaris(app));
    }

    @Test
    public void envPolarisOfAPolarisLockedDevicePicksThePolarisFile() {
        // A one-element array lets the anonymous subclass see each new value the loop below
        // stores.
        String[] envPolaris = {""};
        AccountManager device = new AccountManager() { // the device's server config locks it to Polaris
            @Override
            protected JSONObject getMigrate(Context context) {
                // Only getMigrate is overridden, so the rest of the file selection is the real
                // AccountManager logic.
                return new JSONObject(Map.of("server", "Polaris", "envPolaris", envPolaris[0]));
            }
        };
        device.setProperty("sdk.properties");
        assertFalse(device.isPolaris(app)); // no envPolaris: the file asked for

        // Each pair is an envPolaris value and the suffix of the file it must pick. Matching
        // ignores case (SFP, QA, Dev1), several values share one file, and an unlisted value such
        // as other falls back to production.
        String[][] files = {{"production", "production"}, {"SFP", "stg"}, {"stg", "stg"}, {"sfp2", "stg"},
                {"QA", "qa"}, {"dev", "elodev"}, {"Dev1", "elodev"}, {"dev2", "elodev"}, {"other", "production"}};
        for (String[] file : files) {
            envPolaris[0] = file[0];
            // Clearing the log first makes sure the line matched below came from this round's
            // isPolaris call.
            ShadowLog.clear();
            assertTrue(device.isPolaris(app));
            assertTrue(file[0], ShadowLog.getLogsForTag("AccountManager").stream().anyMatch(log ->
                    log.msg.equals("loadProperties: Polaris environment is sdk_polaris_" + file[1] + ".properties")));
        }
    }

    @Test
    public void classicTokensComeFromTheOrgsTokenEndpoints() {
        accounts.selectEnvironment(app, "sdk.properties", false);
        // Each request is asynchronous, and every await below consumes the next handler message,
        // so awaits must follow the order of the requests.
        accounts.getEloAccessToken(app, "42", "password", handler);
        // The token carried by the success message must decode, through getUserInfo, to the pair
        // api and 42.
        assertEquals(Arrays.asList("api", "42"), accounts.getUserInfo(await(AccountManager.ACCESS_TOKEN_VALID), handler));
        accounts.getEloAccessToken(app, "42", "", handler);
        await(AccountManager.ACCESS_TOKEN_INVALID);
        accounts.getEloOAuthToken(app, "42", "client-secret", handler);
        assertEquals(Arrays.asList("api", "42"), accounts.getUserInfo(await(AccountManager.OAUTH_TOKEN_VALID), handler));
        accounts.getEloOAuthToken(app, "42", "", handler);
        await(AccountManager.OAUTH_TOKEN_INVALID);

        CloudStandIn.stop(); // the cloud can't be reached
        accounts.getEloAccessToken(app, "42", "password", handler);
        // With the cloud unreachable, the access-token request reports code 35 rather than
        // ACCESS_TOKEN_INVALID, while the OAuth request below still reports OAUTH_TOKEN_INVALID.
        await(35);
        accounts.getEloOAuthToken(app, "42", "client-secret", handler);
        await(AccountManager.OAUTH_TOKEN_INVALID);
    }

    @Test
    public void polarisOAuthTokenComesFromTheAuthHost() {
        accounts.selectEnvironment(app, "sdk_polaris_qa.properties", false);
        accounts.getEloOAuthToken(app, "42", "client-secret", handler);
        assertEquals(Arrays.asList("api", "42"), accounts.getUserInfo(await(AccountManager.OAUTH_TOKEN_VALID), handler));
        accounts.getEloOAuthToken(app, "42", "", handler);
        await(AccountManager.OAUTH_TOKEN_INVALID);
    }

    @Test
    public void emptyPolarisRepliesGiveNoTokenAndVerifyNone() {
        // The auth host answers the verification and org "empty"'s token request with 200 and no body.
        HttpHandler empty = exchange -> {
            // A length of -1 tells the JDK server there is no body, so the SDK receives a 200 with
            // nothing to parse.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        };
        CloudStandIn.serve("/auth/token/verify", empty);
        CloudStandIn.serve("/auth/empty/token", empty);
        accounts.selectEnvironment(app, "sdk_polaris_qa.properties", false);
        // The token is well formed, so the failure comes from the empty verification reply.
        accounts.verifyEloToken(app, CloudStandIn.jwt("7", "42"), handler);
        await(AccountManager.TOKEN_VERIFY_FAIL);
        accounts.getEloOAuthToken(app, "empty", "client-secret", handler);
        await(AccountManager.OAUTH_TOKEN_INVALID);
    }

    @Test
    public void extractTokenTakesTheLastAuthPayloadOfASuccess() {
        // An org whose token endpoint answers the password as its body.
        CloudStandIn.serve("/restapi/org:id=echo/", exchange -> {
            byte[] body;
            try {
                // Echoing the password back lets each call below choose exactly what the SDK
                // receives as the server's reply.
                body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                        .getString("password").getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                // HttpHandler.handle may throw only IOException, so the checked JSONException is
                // wrapped in one.
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        accounts.selectEnvironment(app, "sdk.properties", false);
        accounts.getEloAccessToken(app, "echo", "{\"success\":true,\"data\":{\"authPayload\":\"abc\"}}", handler);
        assertEquals("abc", await(AccountManager.ACCESS_TOKEN_VALID));
        // With both a top-level authPayload and one inside data, the one appearing later in the
        // text, xyz, is taken.
        accounts.getEloAccessToken(app, "echo", "{\"success\":true,\"authPayload\":\"a\",\"data\":{\"authPayload\":\"xyz\"}}", handler);
        assertEquals("xyz", await(AccountManager.ACCESS_TOKEN_VALID));
        // This differs from the first call only by a space after "success":, and it is expected to
        // be refused.
        accounts.getEloAccessToken(app, "echo", "{\"success\": true,\"data\":{\"authPayload\":\"abc\"}}", handler);
        await(AccountManager.ACCESS_TOKEN_INVALID);
        // A false success is refused even though a payload is present.
        accounts.getEloAccessToken(app, "echo", "{\"success\":false,\"data\":{\"authPayload\":\"abc\"}}", handler);
        await(AccountManager.ACCESS_TOKEN_INVALID);
    }

    @Test
    public void verifyEloTokenOnlineAndTheFirstOpenBroadcastOnce() {
        // Resetting the flag makes this test see the first successful verification, whatever order
        // the tests ran in.
        FirstOpen.reset();
        String token = CloudStandIn.jwt("7", "42");
        // Keeps the header and payload but replaces the signature, so only a signature check can
        // reject it.
        String forged = token.substring(0, token.lastIndexOf('.')) + ".forged";

        accounts.selectEnvironment(app, "sdk.properties", false);
        accounts.verifyEloToken(app, "", handler);
        await(AccountManager.TOKEN_VERIFY_FAIL);
        accounts.verifyEloToken(app, token, handler);
        await(AccountManager.TOKEN_VERIFY_SUCCESS);
        accounts.verifyEloToken(app, forged, handler);
        // Online, the forged token gets code 35, while under the polaris file below it gets
        // TOKEN_VERIFY_FAIL.
        await(35);

        accounts.selectEnvironment(app, "sdk_polaris_qa.properties", false);
        accounts.verifyEloToken(app, token, handler);
        await(AccountManager.TOKEN_VERIFY_SUCCESS);
        accounts.verifyEloToken(app, forged, handler);
        await(AccountManager.TOKEN_VERIFY_FAIL);

        // Two verifications succeed above, yet exactly one RECEIVE_INCOMING_TOKEN broadcast is
        // expected, the one sent while the first-open flag was still set.
        List<Intent> firstOpen = shadowOf(app).getBroadcastIntents().stream().filter(intent ->
                "com.brivetor.secure.action.RECEIVE_INCOMING_TOKEN".equals(intent.getAction())).collect(Collectors.toList());
        assertEquals(1, firstOpen.size());
        assertEquals("local-sdk-token", firstOpen.get(0).getStringExtra("magic"));
    }

    @Test
    public void verifyEloTokenOfflineAsksTheSecureApp() {
        accounts.selectEnvironment(app, "sdk.properties", false);
        accounts.verifyEloToken(app, EloAPIService.offlineToken(app.getPackageName()), handler);
        assertEquals(1, EloAPIService.answer(app));
        await(AccountManager.TOKEN_VERIFY_SUCCESS);

        accounts.verifyEloToken(app, EloAPIService.offlineToken("other.app"), handler);
        assertEquals(1, EloAPIService.answer(app));
        await(AccountManager.TOKEN_VERIFY_FAIL);
    }

    @Test
    public void malformedTokensFailVerification() {
        accounts.selectEnvironment(app, "sdk.properties", false);
        // Each case breaks a later parsing step. No dots, an empty middle part, or a middle part
        // that is not JSON fail while reading the user id, and JSON holding only sub fails at
        // getOrgId.
        String[][] tokens = {{"no-dots", "getUserId"}, {"a..c", "getUserId"}, {"a." + encode("not json") + ".c", "getUserId"},
                {"a." + encode("{\"sub\":\"7\"}") + ".c", "getOrgId"}};
        for (String[] token : tokens) {
            accounts.verifyEloToken(app, token[0], handler);
            // The failure text names the step that threw, so a prefix check tells the cases apart.
            assertTrue(token[0], await(AccountManager.TOKEN_VERIFY_FAIL).startsWith(token[1] + "FromToken exception"));
        }
    }

    @Test
    public void hostedLoginExchangesTheCodeForAToken() throws Exception {
        OAuthStandIn.start();
        // Without a registered browser, AppAuth has nothing to open the sign-in page with.
        installBrowser();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        accounts.selectEnvironment(app, "sdk_polaris_qa.properties", false);
        accounts.configureOAuthHostedUI(activity, handler);
        await(AccountManager.SETUP_OAUTH_SUCCESS);

        // With hosted login configured, an empty password sends the request through a sign-in
        // activity started for result.
        accounts.getEloAccessToken(activity, "42", "", handler);
        // The SDK starts the login activity from its worker, so the test polls until it appears.
        MainLooper.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AccountManager.REQUEST_AUTH_LOGIN, login.requestCode);

        // The browser's part: AppAuth opens the sign-in page, the server redirects back to the app.
        ActivityController<AuthorizationManagementActivity> management =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, login.intent).setup();
        Uri redirect = follow(shadowOf(management.get()).getNextStartedActivity().getData());
        // Pausing and then delivering the redirect as a new intent mirrors the browser returning
        // to AppAuth, which then sets its result intent.
        management.pause().newIntent(AuthorizationManagementActivity.createResponseHandlingIntent(app, redirect)).resume();

        // The result intent holds the authorization response, which the SDK exchanges for a token
        // before posting OAUTH_TOKEN_VALID.
        accounts.onOAuthActivityResult(activity, shadowOf(management.get()).getResultIntent(), handler);
        assertEquals(Arrays.asList("user", "local-sdk-client"), accounts.getUserInfo(await(AccountManager.OAUTH_TOKEN_VALID), handler));
        assertTrue(AuthStateManager.getInstance(app).getCurrent().isAuthorized());
        accounts.logoutOAuth();
        assertFalse(AuthStateManager.getInstance(app).getCurrent().isAuthorized());
        accounts.stopOAuth();
        accounts.destroyOAuth();

        // An empty intent, with no authorization response in it, gives code 35.
        accounts.onOAuthActivityResult(activity, new Intent(), handler);
        await(35);
        OAuthStandIn.stop();
        accounts.configureOAuthHostedUI(activity, handler);
        await(AccountManager.SETUP_OAUTH_ERROR);
    }

    /** Registers a browser with the package manager, as AppAuth looks for one. */
    private void installBrowser() {
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.standin.browser";
        browser.versionName = "1";
        // AppAuth describes a browser by its package name, version and signature hashes, so all
        // three are filled in.
        browser.signatures = new Signature[] {new Signature(new byte[] {1})};
        shadowOf(app.getPackageManager()).installPackage(browser);
        ComponentName component = new ComponentName(browser.packageName, browser.packageName + ".Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        // The filter accepts VIEW intents for http and https, which is how the sign-in page is
        // opened.
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** Opens the page as a browser would and returns where the server redirects. */
    private static Uri follow(Uri page) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(page.toString()).openConnection();
        // Redirects are not followed, so the Location header can be read rather than fetched.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return Uri.parse(connection.getHeaderField("Location"));
    }

    /** The text of the next message, which must be what; waits for the SDK's worker threads. */
    private String await(int what) {
        // Blocks until a message exists and then takes the oldest, so awaits must come in the
        // order the SDK posts.
        MainLooper.await(() -> !messages.isEmpty());
        Message message = messages.remove(0);
        // The Bundle's text is the failure message, which shows what actually arrived when the
        // code differs.
        assertEquals(message.getData().toString(), what, message.what);
        // The payload is stored under the decimal text of the code; for example, code 35 uses the
        // key "35".
        return message.getData().getString(Integer.toString(what));
    }

    private static String encode(String text) {
        // URL-safe Base64 without padding is the form of JWT parts, so the SDK splits and decodes
        // these payloads as it would a real token.
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Resets the process-wide "no token verified yet" flag that earlier tests may have cleared. */
    private static final class FirstOpen extends Consts {
        static void reset() {
            // The flag is static, so this assignment lasts for the rest of the test run.
            isFirstTimeOpen = true;
        }
    }
}
