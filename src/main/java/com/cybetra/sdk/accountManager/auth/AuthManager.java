/*
 * Drives an OAuth login and logout in the browser through AppAuth. The constructor fetches the
 * server's discovery document asynchronously and keeps it in configuration, which submitAuth and
 * endSession both need. Those two build their request intents on a single-thread executor, then
 * start them for a result on the UI thread. The caller passes the returned authorization response
 * to exchangeAuthorizationCode, which trades the code for tokens, saves them through
 * AuthStateManager and reports to a Handler. onStart and onStop recreate and shut down the
 * executor along with the activity, and onDestroy releases the AuthorizationService.
 */
package com.cybetra.sdk.accountManager.auth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.cybetra.sdk.accountManager.AccountManager;
import com.cybetra.sdk.common.PrintLog;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.EndSessionRequest;
import net.openid.appauth.ResponseTypeValues;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

/**
 * Hosted (browser) login through AppAuth against the OAuth server at AccountManager.getBaseUri().
 * The server's endpoints come from its discovery document; the browser results come back to the
 * activity's onActivityResult with REQUEST_AUTH_LOGIN or REQUEST_AUTH_LOGOUT.
 */
public class AuthManager {

    /**
     * Setup and browser-launch results.
     */
    public interface AuthStatus {
        /**
         * Receives the failure text from discovery or from building a browser intent.
         */
        void onError(String msg);

        /**
         * Receives a confirmation text, called only once the discovery document has been read.
         */
        void onSuccess(String msg);
    }

    /**
     * Only the OpenID Connect scope is requested, with no further scopes.
     */
    private static final String SCOPE = "openid";

    private final Activity activity;
    private final AuthStatus authStatus;
    /**
     * The application's single AuthStateManager; every token result and sign-out is saved through
     * it.
     */
    private final AuthStateManager authStateManager;
    /**
     * Holds AppAuth's browser connection until onDestroy releases it.
     */
    private final AuthorizationService authService;
    /** Where the browser returns to: the app's own scheme. */
    private final Uri redirectUri;
    /** Runs the browser preparation, which may wait for the custom tabs service. */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /** Set once the discovery document has been read. */
    private AuthorizationServiceConfiguration configuration;

    /**
     * Reads the server's discovery document; authStatus hears the outcome on the main thread.
     */
    public AuthManager(Activity activity, AuthStatus authStatus) {
        this.activity = activity;
        this.authStatus = authStatus;
        authStateManager = AuthStateManager.getInstance(activity);
        authService = new AuthorizationService(activity);
        // For package com.example.app the redirect is com.example.app:/oauth2redirect, and the
        // browser can return here only if the app registers this scheme.
        redirectUri = Uri.parse(activity.getPackageName() + ":/oauth2redirect");

        Uri baseUri = AccountManager.getBaseUri();
        PrintLog.d("AuthManager: discovery from " + baseUri);
        // Until this callback runs, configuration stays null.
        AuthorizationServiceConfiguration.fetchFromIssuer(baseUri, (config, ex) -> {
            // On failure AppAuth passes a null config together with the exception, and the
            // exception's message is reported.
            if (config == null) {
                authStatus.onError("Failed to retrieve discovery document: " + ex.getMessage());
                return;
            }
            configuration = config;
            authStatus.onSuccess("OAuth configuration retrieved");
        });
    }

    /**
     * Makes the manager ready to launch the browser again after onStop.
     */
    public void onStart() {
        // shutdownNow in onStop leaves a terminated executor that accepts no more tasks, so a
        // fresh one is made here. A running executor is kept.
        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * Stops any browser launch still being prepared.
     */
    public void onStop() {
        // Queued launches are dropped and the running one is interrupted.
        executor.shutdownNow();
    }

    /**
     * Releases AppAuth's browser connection; the manager can't be used afterwards.
     */
    public void onDestroy() {
        authService.dispose();
    }

    /**
     * Starts the hosted login: an authorization-code request (with PKCE) for the configured client,
     * opened in the browser. Needs the configuration, so call it after SETUP_OAUTH_SUCCESS.
     */
    public void submitAuth() {
        // The client id comes from AccountManager. Response type CODE asks the server for an
        // authorization code, which exchangeAuthorizationCode later trades for tokens.
        AuthorizationRequest request = new AuthorizationRequest.Builder(configuration,
                AccountManager.getClientId(), ResponseTypeValues.CODE, redirectUri)
                .setScope(SCOPE)
                .build();
        // The intent is built inside the supplier, so the building runs on the executor as well as
        // the launch.
        startInBrowser(() -> authService.getAuthorizationRequestIntent(request),
                AccountManager.REQUEST_AUTH_LOGIN);
    }

    /**
     * Forgets the tokens, then ends the server session in the browser when the server has an
     * end-session endpoint.
     */
    public void endSession() {
        // The old state is read first because its ID token is still needed for the hint after the
        // store is cleared.
        AuthState state = authStateManager.getCurrent();
        // The store is cleared before the endpoint check, so the local sign-out happens even when
        // there is no server logout.
        authStateManager.replace(new AuthState());
        if (configuration == null || configuration.endSessionEndpoint == null) {
            PrintLog.d("endSession: no end session endpoint, signed out locally");
            return;
        }
        // The ID token hint names the session to end, and the post-logout redirect brings the
        // browser back to the app under REQUEST_AUTH_LOGOUT.
        EndSessionRequest request = new EndSessionRequest.Builder(configuration)
                .setIdTokenHint(state.getIdToken())
                .setPostLogoutRedirectUri(redirectUri)
                .build();
        startInBrowser(() -> authService.getEndSessionRequestIntent(request),
                AccountManager.REQUEST_AUTH_LOGOUT);
    }

    /**
     * Exchanges the code for tokens. The handler gets OAUTH_TOKEN_VALID with the access token, or
     * OAUTH_TOKEN_INVALID with the reason.
     */
    public void exchangeAuthorizationCode(AuthorizationResponse response, Handler handler) {
        // createTokenExchangeRequest takes the code from the response and the PKCE verifier from
        // the original request that the response carries.
        authService.performTokenRequest(response.createTokenExchangeRequest(), (tokenResponse, ex) -> {
            // The result, success or error, is saved before the handler is told, so anything
            // reacting to the message finds the stored state already updated.
            authStateManager.updateAfterTokenResponse(tokenResponse, ex);
            if (ex == null) {
                PrintLog.d("exchangeAuthorizationCode Success");
                AccountManager.instance.sendMessage(handler, AccountManager.OAUTH_TOKEN_VALID, tokenResponse.accessToken);
            } else {
                PrintLog.d("exchangeAuthorizationCode Failure: " + ex.getMessage());
                AccountManager.instance.sendMessage(handler, AccountManager.OAUTH_TOKEN_INVALID,
                        "Token exchange failed: " + ex.getMessage());
            }
        });
    }

    /**
     * Builds the browser intent off the main thread (AppAuth waits there for the custom tabs
     * service), then starts it for the activity's result.
     */
    private void startInBrowser(Supplier<Intent> intent, int requestCode) {
        // Tasks run one at a time, in the order they were submitted.
        executor.execute(() -> {
            try {
                Intent browserIntent = intent.get();
                // startActivityForResult has to run on the UI thread. The browser's result comes
                // back to the activity's onActivityResult with requestCode.
                activity.runOnUiThread(() -> activity.startActivityForResult(browserIntent, requestCode));
            } catch (ActivityNotFoundException e) {
                PrintLog.e("No browser for the hosted login: " + e);
                activity.runOnUiThread(() -> authStatus.onError("No browser available for the hosted login"));
            }
        });
    }
}
