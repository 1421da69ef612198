/*
 * A plain holder for one configuration option: an id paired with its value, both kept as strings.
 */
package com.zebra.barcode.sdk.sms.entities;

/**
 * A configuration option: its id and value.
 */
public class ScannerConfigParameter {

    /** The option's id. */
    private String id;

    /** The option's value. */
    private String parameterValue;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The value stays as text, and no type is recorded with it.
     */
    public String getParameterValue() {
        return parameterValue;
    }

    public void setParameterValue(String parameterValue) {
        this.parameterValue = parameterValue;
    }
}
