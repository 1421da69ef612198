/*
 * A plain holder for one attribute of a scanner configuration: an id, a value and a data type, all
 * kept as strings.
 */
package com.zebra.barcode.sdk.sms.entities;

/**
 * A scanner attribute of a configuration: id, value and data type.
 */
public class ScannerConfigAttribute {

    /** The attribute's id. */
    private String id;

    /** The attribute's value. */
    private String value;

    /** The attribute's data type. */
    private String dataType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * The value stays as text whatever its data type says; any conversion is left to whoever reads
     * it.
     */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
}
