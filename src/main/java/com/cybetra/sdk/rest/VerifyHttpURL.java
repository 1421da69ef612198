/*
 * Checks whether a URL answers with status 200, sending a device-serial header and optionally only
 * a HEAD request. execute runs call on the shared pool and returns the FutureTask. call returns
 * the URL itself on success or an error text otherwise, and posts that text to the optional
 * listener on the main thread.
 */
package com.cybetra.sdk.rest;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

public class VerifyHttpURL implements Callable<String> {
    private final String url;
    private final boolean headOnly;
    private final String deviceSerial;
    private final CallBackListener listener;

    public VerifyHttpURL(String url, boolean headOnly, String deviceSerial, CallBackListener listener) {
        this.url = url;
        this.headOnly = headOnly;
        this.deviceSerial = deviceSerial;
        this.listener = listener;
    }

    public FutureTask<String> execute() {
        FutureTask<String> futureTask = new FutureTask<>(this);
        ExecutorService executor = ExecutorServiceManager.getExecutorService();
        executor.submit(futureTask);
        return futureTask;
    }

    @Override
    public String call() {
        String result;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(this.url);
            connection = (HttpURLConnection) url.openConnection();
            connection.addRequestProperty("device-serial", deviceSerial);
            // Without headOnly the method stays at the default GET, so the whole response body may
            // be requested.
            if (headOnly) {
                connection.setRequestMethod("HEAD");
            }
            connection.connect();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                result = this.url;
            } else {
                result = "URL is not proper: " + this.url;
            }
        } catch (ProtocolException e) {
            result = "ProtocolException: " + e.getMessage();
        } catch (IOException e) {
            result = "IOException: " + e.getMessage();
        } catch (Exception e) {
            result = "Unexpected error: " + e.getMessage();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Success or failure is chosen from the result text, not the status code: a non-200 answer
        // and the three exception prefixes set in the catches above lead to onFailure.
        if (listener != null) {
            String finalResult = result;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (finalResult.startsWith("URL is not proper") || finalResult.contains("ProtocolException") || finalResult.contains("IOException") || finalResult.contains("Unexpected")) {
                    listener.onFailure(finalResult);
                } else {
                    listener.onSuccess(finalResult);
                }
            });
        }
        return result;
    }
}
