/*
 * A plain holder for the name of one scanner model, set and read as a string.
 */
package com.zebra.barcode.sdk.sms.entities;

/**
 * A scanner model a configuration is for.
 */
public class ScannerConfigModel {

    /** The model name. */
    private String modelValue;

    public String getModelValue() {
        return modelValue;
    }

    public void setModelValue(String modelValue) {
        this.modelValue = modelValue;
    }
}
