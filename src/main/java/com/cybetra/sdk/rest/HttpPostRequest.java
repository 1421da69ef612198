/*
 * Sends a JSON body by HTTP POST and returns the response text or an error message. execute wraps
 * the request in a FutureTask on the shared pool and hands it back, so a caller can block on get()
 * as well as, or instead of, passing a listener. call itself posts the outcome to the listener on
 * the main thread, choosing onSuccess only for status 200. Errors never escape call; they become
 * prefixed message strings.
 */
package com.cybetra.sdk.rest;

import android.os.Handler;
import android.os.Looper;

import com.cybetra.sdk.common.PrintLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

public class HttpPostRequest implements Callable<String> {
    private final CallBackListener listener;
    private final String url;
    private final String body;
    private final String apiVersion;
    /**
     * call sets this before posting to the listener. It stays 0 when an exception comes before any
     * response, so the listener then gets onFailure.
     */
    private int responseCode = 0;

    public HttpPostRequest(String url, String body, String apiVersion, CallBackListener listener) {
        this.listener = listener;
        this.url = url;
        this.body = body;
        this.apiVersion = apiVersion;
    }

    public FutureTask<String> execute() {
        FutureTask<String> futureTask = new FutureTask<>(this);
        ExecutorService executor = ExecutorServiceManager.getExecutorService();
        // The returned FutureTask, not the Future that submit gives back, is the one that carries
        // call's result to a caller's get().
        executor.submit(futureTask);
        return futureTask;
    }

    @Override
    public String call() {
        PrintLog.d("HttpPostRequest call");
        String result;
        HttpURLConnection connection = null;
        try {
            URL serverUrl = new URL(url);
            connection = (HttpURLConnection) serverUrl.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            // The header is sent only for a non-empty version; null or "" leaves it out.
            if (this.apiVersion != null && !this.apiVersion.isEmpty()) {
                connection.setRequestProperty("accept-version", this.apiVersion);
            }
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setReadTimeout(60000);
            connection.setConnectTimeout(60000);
            // The body must be fully written and the stream closed before getResponseCode sends
            // the request and reads the reply; try-with-resources does the closing. A null body
            // throws NullPointerException here, which ends up as "Unexpected error: ...".
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(body.getBytes(StandardCharsets.UTF_8));
            }
            responseCode = connection.getResponseCode();
            PrintLog.d("Response code: " + responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                try (InputStream inputStream = connection.getInputStream();
                     BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                    StringBuilder stringBuilder = new StringBuilder();

                    String line;
                    // readLine drops line terminators, so the returned body has its lines joined
                    // together.
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    result = stringBuilder.toString();
                    PrintLog.d("Response: " + result);
                }
            } else {
                String responseMessage = connection.getResponseMessage();
                // For example, a 500 reply gives "Http request failed: response code: 500 Internal
                // Server Error; url: " followed by the URL.
                result = "Http request failed: response code: " + responseCode + " " + responseMessage + "; url: " + connection.getURL();
                PrintLog.e("Result: " + result);
            }
        } catch (SocketTimeoutException e) {
            result = "Timeout occurred: " + e.getMessage();
            PrintLog.e("SocketTimeoutException: " + e.getMessage());
        } catch (MalformedURLException e) {
            result = "Malformed URL: " + e.getMessage();
            PrintLog.e("MalformedURLException: " + e.getMessage());
        } catch (IOException e) {
            result = "I/O error: " + e.getMessage();
            PrintLog.e("IOException: " + e.getMessage());
        } catch (Exception e) {
            result = "Unexpected error: " + e.getMessage();
            PrintLog.e("Exception occurred: " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (listener != null) {
            // result is assigned in both the try and catch paths, so it is not effectively final;
            // this copy lets the lambda capture it.
            String finalResult = result;
            new Handler(Looper.getMainLooper()).post(() -> {
                PrintLog.d("onPostExecute responseCode >> " + responseCode);
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    listener.onSuccess(finalResult);
                } else {
                    listener.onFailure(finalResult);
                }
            });
        }

        // This returns right after posting, so a caller's get() can return before the listener has
        // run on the main thread.
        return result;
    }
}
