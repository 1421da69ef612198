/*
 * Holds two strings about the plug-in a scanner configuration was written with: its build and its
 * text. It is a plain mutable bean with no checks, and both fields stay null until set.
 */
package com.zebra.barcode.sdk.sms.entities;

/**
 * The plug-in a configuration was written with.
 */
public class ScannerConfigPlugIn {

    /** The plug-in's build ("build" of plug-in). */
    private String build;

    /** The plug-in's text. */
    private String pluginValue;

    public String getBuild() {
        return build;
    }

    public void setBuild(String build) {
        this.build = build;
    }

    public String getPluginValue() {
        return pluginValue;
    }

    public void setPluginValue(String pluginValue) {
        this.pluginValue = pluginValue;
    }
}
