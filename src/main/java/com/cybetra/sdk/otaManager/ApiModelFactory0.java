/*
 * Static one-line wrappers that build Android platform objects: request builders for the
 * ad-services measurement, signals and topics APIs, a Binder, and a WebView TracingConfig builder.
 * Each method passes its arguments straight to one constructor and returns the new object. The
 * class holds no state, so the calls are independent and can run in any order. Callers configure
 * the returned builders themselves.
 */
package com.cybetra.sdk.otaManager;

import android.adservices.measurement.WebSourceParams;
import android.adservices.measurement.WebSourceRegistrationRequest;
import android.adservices.measurement.WebTriggerParams;
import android.adservices.measurement.WebTriggerRegistrationRequest;
import android.adservices.signals.UpdateSignalsRequest;
import android.adservices.topics.GetTopicsRequest;
import android.net.Uri;
import android.os.Binder;
import android.webkit.TracingConfig;

import java.util.List;

/**
 * Factory methods for Android API builders and objects.
 */
public final class ApiModelFactory0 {

    // ──────────────────────────────────────────────────────────────────────────
    // Builder factories
    // ──────────────────────────────────────────────────────────────────────────

    public static WebSourceRegistrationRequest.Builder createWebSourceBuilder(List<WebSourceParams> webSources, Uri topOriginUri) { return new WebSourceRegistrationRequest.Builder(webSources, topOriginUri); }
    /**
     * The registration URI goes unchanged to the platform builder, and each call returns a
     * separate builder.
     */
    public static WebTriggerParams.Builder createWebTriggerBuilder(Uri registrationUri) { return new WebTriggerParams.Builder(registrationUri); }
    public static WebTriggerRegistrationRequest.Builder createWebTriggerRegistrationBuilder(List<WebTriggerParams> triggers, Uri destinationUri) { return new WebTriggerRegistrationRequest.Builder(triggers, destinationUri); }
    public static UpdateSignalsRequest.Builder createUpdateSignalsBuilder(Uri updateUri) { return new UpdateSignalsRequest.Builder(updateUri); }
    /**
     * Takes no arguments, so every option for the topics request is set on the returned builder.
     */
    public static GetTopicsRequest.Builder createGetTopicsBuilder() { return new GetTopicsRequest.Builder(); }
    /**
     * The string becomes the Binder's descriptor, and the result is a local Binder object rather
     * than a connection to any service.
     */
    public static Binder createBinder(String token) { return new Binder(token); }
    public static TracingConfig.Builder createTracingConfigBuilder() { return new TracingConfig.Builder(); }

    // ──────────────────────────────────────────────────────────────────────────
    // Empty methods
    // ──────────────────────────────────────────────────────────────────────────

    public static void noOp1() {}
    /**
     * Like noOp1 around it, these methods take no arguments, return nothing and touch no state.
     */
    public static void noOp2() {}
    public static void noOp3() {}
    public static void noOp4() {}
    public static void noOp5() {}

}
