/*
 * Performs one HTTP GET and delivers the body or an error text to a CallBackListener on the main
 * thread. execute runs call on the shared pool, then posts onSuccess only when the stored
 * responseCode is 200 and onFailure otherwise. call never throws; connection, URL and read errors
 * become prefixed message strings returned as the result. Which authentication headers are sent
 * depends on AccountManager.isPolaris and on which constructor filled token or the timestamp and
 * device-auth pair.
 */
package com.cybetra.sdk.rest;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.cybetra.sdk.accountManager.AccountManager;
import com.cybetra.sdk.common.PrintLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

public class HttpGetRequest implements Callable<String> {
    public static final String AUTHORIZATION = "Authorization";
    private final CallBackListener listener;
    private final String url;
    private String token;
    private String timestamp;
    private String deviceAuth;
    /**
     * call writes this on the pool thread, and execute's posted Runnable reads it afterwards. It
     * stays 0 when call fails before any response arrives, which routes the error text to
     * onFailure.
     */
    private int responseCode = 0;

    public HttpGetRequest(String url, String token, CallBackListener listener) {
        this.listener = listener;
        this.token = token;
        this.url = url;
    }

    public void execute() {
        // call turns its own exceptions into a result string, so the catch below is reached only
        // by failures outside call, such as in logging or posting.
        ExecutorServiceManager.getExecutorService().submit(() -> {
            try {
                String result = call();
                PrintLog.d("onPostExecute responseCode >> " + responseCode);
                // Posting to the main Looper makes the listener run on the UI thread, not on the
                // pool thread.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        listener.onSuccess(result);
                    } else {
                        listener.onFailure(result);
                    }
                });
            } catch (Exception e) {
                Log.e("HttpGetRequest", "Error executing HTTP GET request", e);
                new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(e.getMessage()));
            }
        });
    }

    /**
     * token, timestamp and deviceAuth stay null, so call takes the header branches used when no
     * token is given.
     */
    public HttpGetRequest(String url, CallBackListener listener) {
        this.listener = listener;
        this.url = url;
    }

    /**
     * token stays null, so under isPolaris call sends the timestamp and device-auth headers
     * instead of a bearer token.
     */
    public HttpGetRequest(String url, String deviceAuth, String timestamp, CallBackListener listener) {
        this.listener = listener;
        this.timestamp = timestamp;
        this.deviceAuth = deviceAuth;
        this.url = url;
    }

    @Override
    public String call() {
        String result;
        HttpURLConnection connection = null;
        try {
            URL serverUrl = new URL(url);
            connection = (HttpURLConnection) serverUrl.openConnection();
            connection.setRequestProperty("Content-Type", "application/json");

            // For example, with isPolaris true and token "abc" the request sends "Authorization:
            // Bearer abc". With a null or empty token it sends REQUEST-TIMESTAMP and
            // X-DEVICE-AUTH. With isPolaris false the token goes unchanged in authpayload.
            if (AccountManager.isPolaris) {
                if (!TextUtils.isEmpty(token)) {
                    connection.setRequestProperty(AUTHORIZATION, "Bearer " + token);
                } else {
                    connection.setRequestProperty("REQUEST-TIMESTAMP", this.timestamp);
                    connection.setRequestProperty("X-DEVICE-AUTH", this.deviceAuth);
                }
            } else {
                connection.setRequestProperty("authpayload", token);
            }
            connection.setRequestProperty("cache-control", "no-cache");
            connection.setRequestMethod("GET");
            connection.setReadTimeout(60000);
            connection.setConnectTimeout(60000);
            connection.connect();
            // This blocks until the status line arrives. A stall past the 60-second timeouts
            // throws SocketTimeoutException, which is caught below.
            responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Parse response
                InputStreamReader streamReader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8);
                BufferedReader reader = new BufferedReader(streamReader);
                StringBuilder stringBuilder = new StringBuilder();

                String line;
                // readLine strips line terminators, so a body of "{" newline "}" becomes "{}".
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                reader.close();
                streamReader.close();
                result = stringBuilder.toString();
            } else {
                String responseMessage = connection.getResponseMessage();
                // A 404 gets this fixed text, but because responseCode is not 200, execute still
                // delivers it through onFailure.
                if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    result = "Device is up to date!";
                } else {
                    result = "Http request failed: response code: " + responseCode + "; response message: " + responseMessage + "; url: " + connection.getURL();
                }
                Log.e("HttpGetRequest", result);
            }
        } catch (SocketTimeoutException e) {
            result = "Timeout occurred: " + e.getMessage();
            Log.e("HttpGetRequest", "SocketTimeoutException: " + e.getMessage());
        } catch (MalformedURLException e) {
            result = "Malformed URL: " + e.getMessage();
            Log.e("HttpGetRequest", "MalformedURLException: " + e.getMessage());
        } catch (IOException e) {
            result = "I/O error: " + e.getMessage();
            Log.e("HttpGetRequest", "IOException: " + e.getMessage());
        } catch (Exception e) {
            result = "Unexpected error: " + e.getMessage();
            Log.e("HttpGetRequest", "Exception occurred: " + e.getMessage());
        } finally {
            // This runs on every path, including after exceptions. connection is still null only
            // if the URL or openConnection call failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }
}
