/*
 * A plain holder for a parsed scanner configuration file: its version strings, its self hash, its
 * metadata and two attribute lists. Each field is set and read through a getter and setter pair
 * that performs no checks.
 */
package com.zebra.barcode.sdk.sms.entities;

import java.util.ArrayList;

/**
 * A scanner configuration file as ConfigFileHandler reads it.
 */
public class ScannerConfig {

    /** The file format version ("version" of scannerconfig). */
    private String version;

    /** The version of the application that wrote the file ("app-version"). */
    private String appVersion;

    /** The metadata read from the plug-in section. */
    private ScannerConfigMetaData metaData;

    /** The file's own hash ("self-hash"). */
    private String selfHash;

    /** The attributes of "attrib_list". */
    private ArrayList<ScannerConfigAttribute> attrList;

    /** The attributes of "extended_attrib_list". */
    private ArrayList<ScannerConfigAttribute> extendedAttrList;

    /**
     * Any field that was never set reads as null.
     */
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * getSCNCNFGMetaData and setSCNCNFGMetaData are the accessors for the metaData field.
     */
    public ScannerConfigMetaData getSCNCNFGMetaData() {
        return metaData;
    }

    public void setSCNCNFGMetaData(ScannerConfigMetaData metaData) {
        this.metaData = metaData;
    }

    public String getSelfHash() {
        return selfHash;
    }

    public void setSelfHash(String selfHash) {
        this.selfHash = selfHash;
    }

    /**
     * The stored list itself is returned, not a copy, so changes made through it show in this
     * object.
     */
    public ArrayList<ScannerConfigAttribute> getAttrList() {
        return attrList;
    }

    /**
     * The caller's list is stored as it is, and null is accepted.
     */
    public void setAttrList(ArrayList<ScannerConfigAttribute> attrList) {
        this.attrList = attrList;
    }

    public ArrayList<ScannerConfigAttribute> getExtendedAttrList() {
        return extendedAttrList;
    }

    public void setExtendedAttrList(ArrayList<ScannerConfigAttribute> extendedAttrList) {
        this.extendedAttrList = extendedAttrList;
    }
}
