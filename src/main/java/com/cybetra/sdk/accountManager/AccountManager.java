/*
 * Handles account authentication: it picks an SDK properties file from the app's assets,
 * optionally redirected by the device config that getMigrate returns, and reads endpoint URLs from
 * it. It requests access and OAuth tokens over HTTP, checks tokens online or through an external
 * service reached by intents, and drives an AppAuth hosted-login flow through AuthManager. Results
 * are not returned; they arrive later as Handler messages whose codes are the public constants
 * below. The static property and isPolaris fields are state shared by every method, so
 * selectEnvironment or setProperty should run before the token calls, and configureOAuthHostedUI
 * must run before the hosted-login methods.
 */
package com.cybetra.sdk.accountManager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.cybetra.sdk.R;
import com.cybetra.sdk.accountManager.auth.AuthManager;
import com.cybetra.sdk.accountManager.auth.AuthStateManager;
import com.cybetra.sdk.common.PrintLog;
import com.cybetra.sdk.consts.Consts;
import com.cybetra.sdk.otaManager.OTA;
import com.cybetra.sdk.rest.CallBackListener;
import com.cybetra.sdk.rest.ExecutorServiceManager;
import com.cybetra.sdk.rest.HttpGetRequest;
import com.cybetra.sdk.rest.HttpPostRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Properties;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages User login related tasks.
 */
public class AccountManager extends Consts {

    /* Requests */
    public static final int REQUEST_AUTH_LOGIN = 110;
    public static final int REQUEST_AUTH_LOGOUT = 111;

    /* AccountManager Response */
    public static final int SETUP_OAUTH_SUCCESS = 81;
    /**
     * Sent by the AuthStatus callback built in configureOAuthHostedUI, with the callback's message
     * as text; the success code goes out only after authManager.onStart() has been called.
     */
    public static final int SETUP_OAUTH_ERROR = 82;

    /**
     * TOKEN_VERIFY_SUCCESS is sent only by verifyEloToken's listener, while TOKEN_VERIFY_FAIL
     * comes from sendInvalidToken and the offline receiver; the codes are not contiguous, so
     * compare by equality.
     */
    public static final int TOKEN_VERIFY_SUCCESS = 55;
    public static final int TOKEN_VERIFY_FAIL = 53;

    public static final int IS_USER_LOGIN_OAUTH = 80;

    /**
     * Results of the access-token request in the non-isPolaris mode; on success the message text
     * is the token cut from the response, while a transport failure uses code 35 instead.
     */
    public static final int ACCESS_TOKEN_VALID = 54;
    public static final int ACCESS_TOKEN_INVALID = 75;

    /**
     * Results of the OAuth-token request in both modes; the valid case carries the token and the
     * invalid case always carries the fixed text "OAUTH TOKEN FAILURE".
     */
    public static final int OAUTH_TOKEN_VALID = 56;
    public static final int OAUTH_TOKEN_INVALID = 83;

    public static final int API_ACCESS_TOKEN_VALID = 1000;
    public static final int API_ACCESS_TOKEN_INVALID = 1001;

    /**
     * Eagerly created shared instance; the implicit public constructor still allows other
     * instances, and these share the static fields below.
     */
    public static final AccountManager instance = new AccountManager();

    /**
     * Set from OAUTH_BASE_URI and CLIENT_ID only when configureOAuthHostedUI loads its properties;
     * null before that, and left unchanged if the file fails to load.
     */
    private static Uri baseUri;
    private static String clientId;
    /**
     * Asset file name used by getPropertyValue and sendIncomingToken; being static, a change by
     * setProperty, selectEnvironment or setDefaultEnvironment affects every instance.
     */
    private static String property = "sdk.properties";
    /**
     * Chooses the request format in the token and verification methods; it defaults to the
     * non-isPolaris path until isPolaris(Context) or selectEnvironment assigns it.
     */
    public static boolean isPolaris = false;
    /**
     * Null until configureOAuthHostedUI runs; the lifecycle wrappers check for that, but
     * onOAuthActivityResult dereferences it when a code arrives.
     */
    private AuthManager authManager;
    /**
     * Hold the formatted URL between the public method that builds it and the private request
     * method that posts to it; each call overwrites them.
     */
    private String apiTokenUrl = "";
    private String oauthTokenUrl = "";

    /**
     * Set by verifyOfflineToken and read later by tokenVerifyReceiver; a second offline
     * verification before the first reply arrives replaces them, so the reply goes to the latest
     * caller.
     */
    private Handler offlineTokenHandler;
    private TokenListener tokenListener;



    public static Uri getBaseUri() {
        return baseUri;
    }

    public static String getClientId() {
        return clientId;
    }

    public static String getProperty() {
        return property;
    }

    /**
     * Loads the current property file for the OAuth base URI and client id, then builds the
     * AuthManager; the outcome arrives asynchronously through AuthStatus, not as a return value.
     */
    public void configureOAuthHostedUI(Activity activity, Handler handler) {
        PrintLog.d(property);
        Properties properties = loadProperties(activity,property);
        if(properties!=null){
            setBaseUri(Uri.parse(properties.getProperty("OAUTH_BASE_URI")));
            setClientId(properties.getProperty("CLIENT_ID"));
        }
        // The callback reads the field rather than a local, so the null check covers a callback
        // that fires before this assignment completes.
        authManager = new AuthManager(activity, new AuthManager.AuthStatus() {

            @Override
            public void onError(String msg) {
                PrintLog.d(msg);
                sendMessage(handler, SETUP_OAUTH_ERROR, msg);
            }

            @Override
            public void onSuccess(String msg) {
                PrintLog.d(msg);
                if (authManager != null) {
                    authManager.onStart();
                }
                sendMessage(handler, SETUP_OAUTH_SUCCESS, msg);
            }


        });

    }

    /**
     * Like stopOAuth and logoutOAuth, this does nothing until configureOAuthHostedUI has created
     * authManager.
     */
    public void destroyOAuth() {
        if (authManager != null)
            authManager.onDestroy();
    }

    /**
     * In the non-isPolaris mode the password is posted to a URL built from API_TOKEN_URL; in
     * isPolaris mode the arguments are ignored, submitAuth starts the hosted login, and nothing is
     * sent to handler from here.
     */
    public void getEloAccessToken(Context context, String orgId, String password, Handler handler) {
        PrintLog.d("getEloAccessToken");
        if (!isPolaris) {
            String path = getPropertyValue(context, "API_TOKEN_URL");

            // API_TOKEN_URL is a format pattern: a pattern with one %s becomes that URL with orgId
            // in its place; a missing key yields null and String.format then throws
            // NullPointerException.
            apiTokenUrl = String.format(path, orgId);

            PrintLog.d("url: " + apiTokenUrl);
            requestAccessToken(password, new CallBackListener() {
                @Override
                public void onFailure(String error) {
                    PrintLog.d("getEloAccessToken onFailure: " + error);
                    sendMessage(handler, 35, error);
                }

                @Override
                public void onSuccess(String token) {
                    // extractToken returns "" unless the body contains "success":true, so an HTTP
                    // success with a failure body becomes ACCESS_TOKEN_INVALID.
                    String tokenFromResponse = extractToken(token);
                    if (!TextUtils.isEmpty(tokenFromResponse)) {
                        PrintLog.d("getEloAccessToken Success");
                        sendMessage(handler, ACCESS_TOKEN_VALID, tokenFromResponse);
                    } else {
                        PrintLog.d("getEloAccessToken Failure");
                        sendMessage(handler, ACCESS_TOKEN_INVALID, "Failure: token is empty.");
                    }
                }
            });
        } else {
            PrintLog.d("getEloAccessToken");
            if (authManager != null) {
                authManager.submitAuth();
            }

        }

    }

    /**
     * Posts the client secret for an OAuth token: the non-isPolaris path formats OAUTH_TOKEN_URL
     * with orgId, while the isPolaris path builds its URL from AUTH_HOST inside
     * requestOAuthTokenPolaris.
     */
    public void getEloOAuthToken(Context context, String orgId, String clientSecret, Handler handler) {
        if (!isPolaris) {
            PrintLog.d("getEloOAuthToken");
            String path =  getPropertyValue(context,"OAUTH_TOKEN_URL");

            oauthTokenUrl = String.format(path, orgId);
            requestOAuthToken(clientSecret, new CallBackListener() {
                @Override
                public void onFailure(String error) {
                    PrintLog.d("getEloOAuthToken onFailure >> ");
                    sendMessage(handler, OAUTH_TOKEN_INVALID, "OAUTH TOKEN FAILURE");
                }

                @Override
                public void onSuccess(String token) {
                    String tokenFromResponse = extractToken(token);
                    if (!TextUtils.isEmpty(tokenFromResponse)) {
                        sendMessage(handler, OAUTH_TOKEN_VALID, tokenFromResponse);
                    } else {
                        sendMessage(handler, OAUTH_TOKEN_INVALID, "OAUTH TOKEN FAILURE");
                    }
                }
            });

        } else {
            // In this branch oauthTokenUrl holds only the host, which requestOAuthTokenPolaris
            // extends with the org path.
            oauthTokenUrl = getPropertyValue(context,"AUTH_HOST");
            requestOAuthTokenPolaris(oauthTokenUrl, orgId, clientSecret, new CallBackListener() {
                @Override
                public void onFailure(String error) {
                    PrintLog.d("getEloOAuthToken onFailure >> ");
                    sendMessage(handler, OAUTH_TOKEN_INVALID, "OAUTH TOKEN FAILURE");
                }

                @Override
                public void onSuccess(String token) {
                    // The reply is parsed as JSON instead of by extractToken; for example
                    // {"result":{"access_token":"abc"}} sends "abc", while a missing key or
                    // non-JSON body falls to OAUTH_TOKEN_INVALID.
                    try {
                        JSONObject responseObject = new JSONObject(token);
                        JSONObject result = responseObject.getJSONObject("result");
                        String accessToken = result.getString("access_token");
                        sendMessage(handler, OAUTH_TOKEN_VALID, accessToken);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("AccountManager", "getOAuthTokenPolaris: Exception " + e);
                        sendMessage(handler, OAUTH_TOKEN_INVALID, "OAUTH TOKEN FAILURE");
                    }
                }
            });
        }

    }

    /**
     * Returns the default file name from string resources, not the name currently held in
     * property.
     */
    public String getEnvironment(Context context) {
        return context.getResources().getString(R.string.properties);
    }

    /**
     * Decodes the token payload for sub and then iss, so full success gives [userId, orgId]. Each
     * failure sends TOKEN_VERIFY_FAIL and work continues, so the list may hold zero or one entry;
     * an empty or null token sends the failure three times and returns an empty list.
     */
    protected ArrayList<String> getUserInfo(String token, Handler handler) {
        ArrayList<String> userInfo = new ArrayList<>();
        PrintLog.d("verifyToken");
        if (TextUtils.isEmpty(token)) {
            sendInvalidToken(handler, "Empty/null Token: '" + token + "'");
        }

        /* Get user id */
        try {
            userInfo.add(getUserId(token));
        } catch (Exception e) {
            PrintLog.e("verifyToken UserId exception:" + e.getMessage());
            sendInvalidToken(handler, "getUserIdFromToken exception. " + e.getMessage() + " An online token is required for this operation");
        }

        /* Get org id */
        try {
            userInfo.add(getOrgId(token));
        } catch (Exception e) {
            PrintLog.e("verifyToken OrgId exception:" + e.getMessage());
            sendInvalidToken(handler, "geOrgIdFromToken exception. " + e.getMessage() + " An online token is required for this operation");
        }
        return userInfo;
    }
    /**
     * Re-reads IS_POLARIS from the current file and stores it in the static flag; a missing key or
     * an unloadable file parses as false.
     */
    public boolean isPolaris(Context context) {
        isPolaris = Boolean.parseBoolean(getPropertyValue(context, "IS_POLARIS"));
        return isPolaris;
    }
    /**
     * Check if the device is locked to Polaris.
     *
     * @param context The application context.
     * @return True if the device is locked to Polaris, false otherwise.
     */
    public boolean isPolarisLocked(Context context) {
        // Any exception while reading the migrate config is swallowed and gives false; the server
        // value must match exactly, case included.
        Boolean polarisLocked = false;
        try {
            /* 1. Get the server from the migrate config. */
            JSONObject migrate = getMigrate(context);
            if (migrate.has("server")) {
                /* 1.1 If the server is Polaris, return true */
                if (migrate.getString("server").equals("Polaris")) {
                    polarisLocked = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return polarisLocked;
    }
    public void logoutOAuth() {
        if (authManager != null)
            authManager.endSession();
    }

    /**
     * Stores the redirect's response or error in AuthStateManager; a present authorization code is
     * then exchanged by authManager, which reports to handler, and otherwise code 35 is sent with
     * the error text or a reauthorization notice.
     */
    public void onOAuthActivityResult(Context context, Intent intent, Handler handler) {
        AuthorizationResponse resp = AuthorizationResponse.fromIntent(intent);
        AuthorizationException ex = AuthorizationException.fromIntent(intent);

        // Only logs whether the stored state was already authorized; the flow below does not
        // depend on it.
        if (AuthStateManager.getInstance(context).getCurrent().isAuthorized()) {
            PrintLog.d("isAuthorized()true");
        } else {
            PrintLog.d("isAuthorized()false");
        }

        if (resp != null || ex != null) {
            AuthStateManager.getInstance(context).updateAfterAuthorization(resp, ex);

        }

        // authManager must be non-null here, so configureOAuthHostedUI must have run on this
        // instance before the redirect is handled.
        if (resp != null && resp.authorizationCode != null) {
            // authorization completed
            AuthStateManager.getInstance(context).updateAfterAuthorization(resp, ex);
            authManager.exchangeAuthorizationCode(resp,handler);
        } else {
            // authorization failed, check ex for more details
            if (ex != null) {
                sendMessage(handler, 35, "Authorization flow failed: " + ex.getMessage());
            } else {
                sendMessage(handler, 35, "No authorization state retained - reauthorization " +
                        "required");
            }
        }
    }



    /**
     * When locked to cloud, the presence of the device config file chooses between two fixed
     * production files by isPolarisLocked; without that file the resource default is used.
     * Otherwise the caller's file is used, and IS_POLARIS is read from it.
     */
    public void selectEnvironment(Context context, String propertyFile, boolean isLockedToCloud) {
        if (isLockedToCloud) {
            // Only the existence of this path is tested here; its contents are not read by this
            // method.
            File config = new File("/eloconf/serverConfig.json");
            boolean isConfigAvailable = config.exists();
            if (isConfigAvailable) {
                /* 1. Config file is available on the device. */
                /* 1.1 Check if the device is server locked. */
                if (isPolarisLocked(context)) {
                    /* 1.1.1 Locked to Polaris */
                    isPolaris = true;
                    setProperty("sdk_polaris_production.properties");
                    OTA.property = "sdk_polaris_production.properties";
                } else {
                    /* 1.1.2 Not locked to Polaris */
                    isPolaris = false;
                    setProperty("sdk.properties");
                    OTA.property = "sdk.properties";
                }
            } else {
                /* 1. Config file is not available on the device. */
                setProperty(context.getResources().getString(R.string.properties));
                // setProperty must run first so that isPolaris(context) reads IS_POLARIS from the
                // newly chosen file.
                isPolaris = isPolaris(context);
                OTA.property = context.getResources().getString(R.string.properties);
            }
        } else {
            /* 1. Set the property file to the selected environment. */
            Log.d("AccountManager", "AccountManager - environment selected - " + propertyFile);
            // Compared with the static property, so when the name already matches, OTA.property is
            // left as it was; propertyFile must not be null.
            if (propertyFile.equals(property)) {
                Log.d("AccountManager", "property are already same....");
            } else {
                setProperty(propertyFile);
                /* 1.1 Set the property file in OTA. */
                OTA.property = propertyFile;
            }

            /* 2. Set the isPolaris flag. */
            isPolaris = Boolean.parseBoolean(getPropertyValue(context, "IS_POLARIS"));

        }

    }
    /**
     * Resets only the file name; isPolaris and OTA.property keep their current values.
     */
    public void setDefaultEnvironment(Context context) {
        setProperty(context.getResources().getString(R.string.properties));
    }
    public void setProperty(String propertyFile) {
        AccountManager.property = propertyFile;
    }


    public void stopOAuth() {
        if (authManager != null)
            authManager.onStop();
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * caught, so this can be called whether or not an offline check is pending.
     */
    public void unregisterAccountManagerListener(Context context) {
        try {
            context.unregisterReceiver(tokenVerifyReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On success sends TOKEN_VERIFY_SUCCESS with fixed text; every failure message comes from
     * verifyToken or the offline receiver.
     */
    public void verifyEloToken(Context context, String token, Handler handler) {
        verifyToken(context, token, handler, new TokenListener() {
            @Override
            public void onSuccess(String response) {
                PrintLog.d("onSuccess: " + response);
                sendMessage(handler, TOKEN_VERIFY_SUCCESS, "TOKEN VERIFIED");
            }
        });
    }

    /**
     * Tokens containing the offline marker go to the external service. Otherwise the non-isPolaris
     * path fills VERIFICATION_URL from the payload's claims, and the isPolaris path calls
     * AUTH_HOST + auth/token/verify. On success listener runs first, then handleFirstOpen.
     */
    protected void verifyToken(Context context, String token, Handler handler, TokenListener listener) {
        PrintLog.d("verifyToken");
        if (TextUtils.isEmpty(token)) {
            sendInvalidToken(handler, "Empty/null Token: '" + token + "'");
            return;
        }
        /* 1. Check if the token is an offline token. */
        boolean isOfflineToken = isOfflineToken(context, token);
        /* 1.1 If the token is an offline token, verify the token offline. */
        if (isOfflineToken) {
            verifyOfflineToken(context, token, handler, listener);
            return;
        }

        // The static flag picks the branch, so the environment should be selected before
        // verification.
        if (!isPolaris) {
            /* Get user id */
            String userId = null;
            try {
                userId = getUserId(token);
            } catch (Exception e) {
                PrintLog.e("verifyToken UserId exception:" + e.getMessage());
                sendInvalidToken(handler, "getUserIdFromToken exception. " + e.getMessage() + " An online token is required for this operation");
                return;
            }

            /* Get org id */
            String orgId = null;
            try {
                orgId = getOrgId(token);
            } catch (Exception e) {
                PrintLog.e("verifyToken OrgId exception:" + e.getMessage());
                sendInvalidToken(handler, "getOrgIdFromToken exception. " + e.getMessage() + " An online token is required for this operation");
                return;
            }
            String path = getPropertyValue(context,"VERIFICATION_URL");
            // VERIFICATION_URL takes two format arguments in this order: the user id (sub), then
            // the org id (iss).
            String urlToVerifyToken = String.format(path, userId, orgId);
            new HttpGetRequest(urlToVerifyToken, token, new CallBackListener() {
                @Override
                public void onFailure(String error) {
                    PrintLog.d("verifyToken Failure >> " + error);
                    // A transport failure here sends code 35, while the isPolaris branch sends
                    // TOKEN_VERIFY_FAIL.
                    sendMessage(handler, 35, error);
                }

                @Override
                public void onSuccess(String token) {
                    // This parameter shadows the token argument; the listener receives the whole
                    // body, and only a payload found after "success":true counts as success.
                    String tokenFromResponse = extractToken(token);
                    if (!TextUtils.isEmpty(tokenFromResponse)) {
                        listener.onSuccess(token);
                        handleFirstOpen(context);
                    } else {
                        sendInvalidToken(handler, "Failure: Please check your Credentials.");
                    }

                }
            }).execute();
        } else {
            /* 1. The device is running on Polaris. */
            PrintLog.d("Polaris : verifyToken");
            oauthTokenUrl = getPropertyValue(context, "AUTH_HOST");

            // The path is appended with no separator, so AUTH_HOST is expected to end with '/'.
            String urlToVerifyToken = oauthTokenUrl + "auth/token/verify";

            new HttpGetRequest(urlToVerifyToken, token, new CallBackListener() {
                @Override
                public void onFailure(String error) {
                    PrintLog.d("verifyToken Failure >> " + error);
                    sendInvalidToken(handler, "Failure: Please check your Credentials.");
                }

                @Override
                public void onSuccess(String response) {
                    // Any non-empty body counts as verified; its content is not examined.
                    if (!TextUtils.isEmpty(response)) {
                        listener.onSuccess(response);
                        handleFirstOpen(context);
                    } else {
                        sendInvalidToken(handler, "Failure: Please check your Credentials.");
                    }

                }
            }).execute();
        }

    }

    private void setBaseUri(Uri baseUri) {
        AccountManager.baseUri = baseUri;
    }

    /**
     * Returns the payload's iss claim; it throws if the token has no second dot-separated part, if
     * the payload is not JSON, or if iss is absent.
     */
    private String getOrgId(String token) throws Exception {
        String tokenBody = getTokenBody(token);
        if (tokenBody.isEmpty()) {
            throw new Exception("tokenBody is null or empty for token: '" + token + "'");
        }
        JSONObject jsonBodyObject = new JSONObject(tokenBody);
        return jsonBodyObject.getString("iss");
    }

    /**
     * The success test is a plain substring match, so "success": true with a space yields "".
     * Example: for {"success":true,"data":{"authPayload":"abc"}} the cut starts after
     * "authPayload":" and drops the closing "}}, giving abc.
     */
    private String extractToken(String jsonResponse) {
        PrintLog.d("getTokenFromResponse");
        String result = "";
        if (jsonResponse.contains("\"success\":true")) {
            // Skip the key and the opening quote of its value; drop the last three characters.
            String prefix = "\"authPayload\":";
            result = jsonResponse.substring(jsonResponse.lastIndexOf(prefix) + prefix.length() + 1, jsonResponse.length() - 3);
        }
        return result;
    }

    /**
     * Returns the payload's sub claim, under the same failure rules as getOrgId.
     */
    private String getUserId(String token) throws Exception {
        String tokenBody = getTokenBody(token);
        if (tokenBody.isEmpty()) {
            throw new Exception("tokenBody is null or empty for token: '" + token + "'");
        }
        JSONObject jsonBodyObject = new JSONObject(tokenBody);
        return jsonBodyObject.getString("sub");
    }

    private void setClientId(String clientId) {
        AccountManager.clientId = clientId;
    }






    /**
     * Example: host H/ and orgId 7 give H/auth/7/token. The body key here is lower-case
     * clientsecret, unlike requestOAuthToken, and the third request argument is empty.
     */
    private void requestOAuthTokenPolaris(String host, String orgId, String clientSecret, CallBackListener callBackListener) {
        /* 1. Prepare a request to get Polaris OAuth token */
        PrintLog.d("Polaris : getOAuthTokenPolaris");

        String url = host + "auth" + "/" + orgId + "/token";
        Log.d("AccountManager", "OAUTH URL: " + url);
        JSONObject bodyObject = new JSONObject();
        try {
            bodyObject.put("clientsecret", clientSecret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String requestBody = bodyObject.toString();
        Log.d("AccountManager", "RequestBody: " + requestBody);
        HttpPostRequest httpPostRequest = new HttpPostRequest(url, requestBody, "", callBackListener);
        // submit returns at once; the outcome reaches the caller only through callBackListener.
        ExecutorServiceManager.getExecutorService().submit(httpPostRequest);
    }

    /**
     * Posts to oauthTokenUrl, so getEloOAuthToken must have formatted it just before; otherwise
     * the last URL, or an empty one, is used.
     */
    private void requestOAuthToken(String clientSecret, CallBackListener callBackListener) {
        PrintLog.d("getOAuthToken");
        JSONObject bodyObject = new JSONObject();
        try {
            bodyObject.put("clientSecret", clientSecret);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String requestBody = bodyObject.toString();
        HttpPostRequest httpPostRequest = new HttpPostRequest(oauthTokenUrl, requestBody, "1.0.0", callBackListener);
        ExecutorServiceManager.getExecutorService().submit(httpPostRequest);
    }

    /**
     * The name passed in is only a default: when the config reports the isPolaris server with a
     * non-empty envPolaris, one of four environment files replaces it. Any exception, including a
     * missing asset, returns null, which callers treat as having no properties.
     */
    private Properties loadProperties(Context context, String property){

        Log.d("AccountManager", "loadProperties: " + property);
        Properties properties = new Properties();
        AssetManager assets = context.getAssets();
        try {
            /* 1. Get the migrate config. */
            JSONObject migrate = getMigrate(context);
            /* 2. Check if the device is locked to Polaris. */
            if (migrate.has("server") && migrate.getString("server").equals("Polaris")) {
                Log.d("AccountManager", "loadProperties: Device is locked to Polaris");
                /* 3. Check if the Polaris environment is set. */
                if (migrate.has("envPolaris") && !TextUtils.isEmpty(migrate.optString("envPolaris"))) {
                    /* 4. Get the Polaris environment. */
                    String envPolaris = migrate.getString("envPolaris").toLowerCase(Locale.ENGLISH);
                    /* 5. Based on the Polaris environment, set the property. */
                    switch (envPolaris) {
                        // The value was lower-cased with a fixed locale, so "SFP2" becomes "sfp2"
                        // and selects the stg file; unknown values fall to the production file.
                        case "production":
                            property = "sdk_polaris_production.properties";
                            break;
                        case "sfp":
                        case "stg":
                        case "sfp2":
                            property = "sdk_polaris_stg.properties";
                            break;
                        case "qa":
                            property = "sdk_polaris_qa.properties";
                            break;
                        case "dev":
                        case "dev1":
                        case "dev2":
                            property = "sdk_polaris_elodev.properties";
                            break;
                        default:
                            property = "sdk_polaris_production.properties";
                    }
                    /* 6. Log the property. */
                    Log.d("AccountManager", "loadProperties: Polaris environment is " + property);
                }

            }
            /* 7. Load the properties. */
            try (InputStream in = assets.open(property)) {
                // try-with-resources closes the asset stream even when load throws.
                properties.load(in);
            }
        }catch (IOException e) {
            PrintLog.d("loadProperties IOException File not found in asset folder" + e);
            e.printStackTrace();
            return null;
        } catch (Exception e){
            PrintLog.d("Exception asset folder" + e);
            e.printStackTrace();
            return null;
        }

        return properties;
    }

    /**
     * URL_SAFE decodes the '-' and '_' alphabet used in token segments; malformed input throws
     * IllegalArgumentException, which the claim readers' callers catch.
     */
    private String decodeBase64(String token) {
        byte[] decodedBytes = Base64.decode(token, Base64.URL_SAFE);
        return new String(decodedBytes, StandardCharsets.UTF_8);
    }

    /**
     * Posts {"password": ...} to apiTokenUrl, which the access-token method sets just before
     * calling this.
     */
    private void requestAccessToken(String password, CallBackListener callBackListener) {
        PrintLog.d("getAccessToken");
        JSONObject bodyObject = new JSONObject();
        try {
            bodyObject.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String requestBody = bodyObject.toString();
        HttpPostRequest httpPostRequest = new HttpPostRequest(apiTokenUrl, requestBody, "2.0.0", callBackListener);
        ExecutorServiceManager.getExecutorService().submit(httpPostRequest);
    }

    /**
     * Verify if the token is an offline token.
     *
     * @param context The application context.
     * @param token   The token string.
     * @return True if the token is an offline token, false otherwise.
     */
    private boolean isOfflineToken(Context context, String token) {
        /* 1. Load the default properties. */

        Properties properties = loadProperties(context,"sdk.properties");
        /* 1.1 Properties are not null. */
        if (properties != null) {
            /* 2. Get the offline token magic. */
            String magic = properties.getProperty("OFFLINE_TOKEN_MAGIC");
            /* 3. Check if the token contains the offline token magic. */
            return token.contains(magic);
        } else {
            /* 1.1 Properties are null. */
            PrintLog.d("Properties null");
            // Without properties no token counts as offline, so it goes to online verification.
            // The check always loads sdk.properties, or a file the device config redirects to,
            // never the name in property.
            return false;
        }
    }

    /**
     * Sends an ordered broadcast carrying TOKEN_MAGIC from the current file, fixed identity extras
     * and the apiaccess string; it is delivered only to receivers holding the named permission.
     */
    private void sendIncomingToken(Context context) {
        Properties properties = loadProperties(context, property);
        if(properties !=null){
            String APIACCESS = "com.brivetor.secure.action.INSTALL_PACKAGE_SILENT"
                    + "com.brivetor.secure.action.UNINSTALL_PACKAGE_SILENT"
                    + "com.brivetor.secure.action.TRIGGER_OTA"
                    + "com.brivetor.secure.action.PACKAGE_ADDED_STATUS"
                    + "com.brivetor.secure.action.PACKAGE_REMOVED_STATUS"
                    + "com.brivetor.secure.action.APPLY_OTA"
                    + "com.brivetor.secure.action.STICKY_ANDROID_HOME_MODE_SUPPORT"
                    + "com.brivetor.secure.action.PACKAGE_STATUS_CHANGE"
                    + "com.brivetor.secure.action.KILL_PACKAGE_PROCESS"
                    + "com.brivetor.secure.action.FACTORY_RESET_DEVICE"
                    + "com.brivetor.secure.action.CHECK_DEVICE_GOOGLE_KEY"
                    + "com.brivetor.secure.action.CHANGE_ORIENTATION";
            Intent intent = new Intent("com.brivetor.secure.action.RECEIVE_INCOMING_TOKEN");
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.setAction("com.brivetor.secure.action.RECEIVE_INCOMING_TOKEN");
            intent.putExtra("magic", properties.getProperty("TOKEN_MAGIC"));
            intent.putExtra("token", "dummy");
            intent.putExtra("orgId", "dummy");
            intent.putExtra("userId", "dummy");
            intent.putExtra("apiaccess", APIACCESS);
            // With a null result receiver and handler, nothing comes back from this ordered
            // broadcast.
            context.sendOrderedBroadcast(intent, "elo.permission.ELO_SECURE", null, null, -1, null, null);
        } else {
            PrintLog.d("Properties is null");
        }

    }

    /**
     * Shared failure path: logs the message and sends TOKEN_VERIFY_FAIL with it.
     */
    private void sendInvalidToken(Handler handler, String message) {
        PrintLog.d("invalidToken >> " + message);
        sendMessage(handler, TOKEN_VERIFY_FAIL, message);
    }

    /**
     * Decodes the second dot-separated segment; for a.b.c it decodes b, and a token with no dot
     * throws ArrayIndexOutOfBoundsException.
     */
    private String getTokenBody(String token) {
        return decodeBase64(token.split("\\.")[1]);
    }

    /**
     * Verify an offline token through the Elo secure service.
     * <p>
     * 1. Set the handler and token listener.
     * 2. Register the receiver for the verification response.
     * 3. Send the intent to verify the token offline.
     *
     * @param context  The application context.
     * @param token    The token string.
     * @param handler  The handler for message passing.
     * @param listener The token listener.
     */
    private void verifyOfflineToken(Context context,
                                    String token,
                                    Handler handler,
                                    TokenListener listener) {
        /* 1. Set the handler and token listener. */
        offlineTokenHandler = handler;
        // Both fields are set before the receiver is registered and the service started, because
        // the reply handler reads them.
        tokenListener = listener;

        /* 2. Register the receiver for the verification response. */
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("com.brivetor.secure.action.VERIFY_OFFLINE_TOKEN_RESPONSE");
        try {
            // RECEIVER_EXPORTED lets the reply come from another app; a registration failure is
            // only logged and the service is still started, so that reply would go unheard.
            context.registerReceiver(tokenVerifyReceiver, iFilter, Context.RECEIVER_EXPORTED);
        } catch (Exception e) {
            Log.w("AccountManager", "verifyOfflineToken: Token Verification Receiver Registration Failed: " + e);
        }

        /* 3. Send the intent to verify the token offline. */
        String packageName = context.getPackageName();
        Log.d("AccountManager", "PackageName: " + packageName);

        Intent intent = new Intent("com.brivetor.secure.action.VERIFY_OFFLINE_TOKEN");
        intent.setAction("com.brivetor.secure.action.VERIFY_OFFLINE_TOKEN");
        intent.putExtra("TOKEN", token);
        intent.putExtra("PACKAGE_NAME", packageName);
        // Explicit component, so only that service in com.brivetor.secure receives the token.
        intent.setClassName("com.brivetor.secure", "com.brivetor.secure.EloAPIService");
        // The reply arrives asynchronously through tokenVerifyReceiver; verifyToken returns right
        // after this.
        context.startService(intent);

    }

    /**
     * The flag is cleared after the first verified token, so sendIncomingToken runs once for each
     * time the flag is true.
     */
    private void handleFirstOpen(Context context) {
        if (isFirstTimeOpen) {
            PrintLog.d("Execute after open it for first time");
            sendIncomingToken(context);
        }
        isFirstTimeOpen = false;
    }

    /**
     * Reloads the file on every call; it returns null for a missing key and "" when the file
     * cannot be loaded.
     */
    private String getPropertyValue(Context context, String propertyKey){
        Properties properties= loadProperties(context,property);
        if(properties!=null){
            return properties.getProperty(propertyKey);
        }
        return "";
    }

    /**
     * Receiver for token verification result
     */
    private final BroadcastReceiver tokenVerifyReceiver = new BroadcastReceiver() {
        // A reply without extras is ignored and leaves the receiver registered; a reply with
        // extras unregisters it before acting, so each registration gets one answer.
        @Override
        public void onReceive(Context context, Intent intent) {
            PrintLog.d("broadcastReceiver - onReceive");
            /*
             * Extract the parameter indicating if the token is valid
             */
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // A missing VALID_TOKEN extra counts as invalid.
                boolean valid = extras.getBoolean("VALID_TOKEN", false);
                /*
                 * Unregister this receiver
                 */
                try {
                    context.unregisterReceiver(tokenVerifyReceiver);
                } catch (Exception e) {
                    Log.w("AccountManager", "onReceive: Could not unregister token verification receiver: " + e);
                }
                try {
                    // Broadcasts registered without a handler arrive on the main thread, so the
                    // listener and handleFirstOpen are moved to the shared executor.
                    ExecutorServiceManager.getExecutorService().execute(() -> {
                        try {
                            if (valid) {
                                tokenListener.onSuccess("Success");
                                handleFirstOpen(context);
                            } else {
                                sendMessage(offlineTokenHandler, TOKEN_VERIFY_FAIL, "Token verification error");
                            }

                        } catch (Exception ex) {
                            PrintLog.e("verifyOfflineToken - Exception:" + ex);
                            sendMessage(offlineTokenHandler, TOKEN_VERIFY_FAIL, "Token verification error:\n" + ex.getMessage());
                        }
                    });

                } catch (Exception e) {
                    // Reached when the executor rejects the task, for example after shutdown.
                    PrintLog.e("verifyOfflineToken - Exception:" + e);
                    sendMessage(offlineTokenHandler, TOKEN_VERIFY_FAIL, "Token verification error:\n" + e.getMessage());
                }
            }
        }
    };
}
