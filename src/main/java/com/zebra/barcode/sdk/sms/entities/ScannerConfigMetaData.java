/*
 * A plain holder for the metadata section of a scanner configuration: its name, version, notes,
 * firmware, target models, plug-in, options and RSM attribute settings. Each field has a getter
 * and a setter with no checks, and a field that was never set reads as null.
 */
package com.zebra.barcode.sdk.sms.entities;

import java.util.ArrayList;

/**
 * The metadata of a scanner configuration file.
 */
public class ScannerConfigMetaData {

    /** The configuration's version ("config-version"). */
    private String configVersion;

    /** The configuration's notes ("config-notes"). */
    private String configNote;

    /** The configuration's name ("config-name"). */
    private String configName;

    /** The scanner models the configuration is for. */
    private ArrayList<ScannerConfigModel> models;

    /** The firmware the configuration is for. */
    private String firmware;

    /** The plug-in identifier ("plugin-identifier"). */
    private String pluginIdentifier;

    /** The plug-in ("plug-in"). */
    private ScannerConfigPlugIn plugIn;

    /** The configuration options ("parameter"). */
    private ArrayList<ScannerConfigParameter> configOptions;

    /** The RSM attributes left out ("rsm-attribute-exception-list"). */
    private String rsmAttrExcList;

    /** How many RSM attributes go in one batch ("rsm-attribute-batch-size"). */
    private String rsmAttrBatchSize;

    /**
     * The version is kept as text and is never parsed or compared here.
     */
    public String getConfigVersion() {
        return configVersion;
    }

    public void setConfigVersion(String configVersion) {
        this.configVersion = configVersion;
    }

    public String getConfigNote() {
        return configNote;
    }

    public void setConfigNote(String configNote) {
        this.configNote = configNote;
    }

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    /**
     * The list is handed out as it is, so callers share it with this object.
     */
    public ArrayList<ScannerConfigModel> getModels() {
        return models;
    }

    /**
     * The list is stored without copying, and null is allowed.
     */
    public void setModels(ArrayList<ScannerConfigModel> models) {
        this.models = models;
    }

    public String getFirmware() {
        return firmware;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public String getPluginIdentifier() {
        return pluginIdentifier;
    }

    public void setPluginIdentifier(String pluginIdentifier) {
        this.pluginIdentifier = pluginIdentifier;
    }

    /**
     * The plug-in object is held by reference and returned as it is.
     */
    public ScannerConfigPlugIn getPlugIn() {
        return plugIn;
    }

    public void setPlugIn(ScannerConfigPlugIn plugIn) {
        this.plugIn = plugIn;
    }

    /**
     * Like the models, the options list is returned without copying.
     */
    public ArrayList<ScannerConfigParameter> getConfigOptions() {
        return configOptions;
    }

    public void setConfigOptions(ArrayList<ScannerConfigParameter> configOptions) {
        this.configOptions = configOptions;
    }

    /**
     * The exception list is held as a single string, not as a list.
     */
    public String getRsmAttrExcList() {
        return rsmAttrExcList;
    }

    public void setRsmAttrExcList(String rsmAttrExcList) {
        this.rsmAttrExcList = rsmAttrExcList;
    }

    /**
     * The batch size is kept as text, so a reader that needs a number has to parse it.
     */
    public String getRsmAttrBatchSize() {
        return rsmAttrBatchSize;
    }

    public void setRsmAttrBatchSize(String rsmAttrBatchSize) {
        this.rsmAttrBatchSize = rsmAttrBatchSize;
    }
}
