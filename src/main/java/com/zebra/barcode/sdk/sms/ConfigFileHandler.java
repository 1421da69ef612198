/*
 * Builds a ScannerConfig from scanner configuration XML as a SAX parser reports events.
 * startElement creates the object for the tag being opened and starts a fresh text buffer,
 * characters appends text to that buffer, and endElement copies the buffered text into the current
 * object and attaches it to the result. Metadata tags dereference objects that only startElement
 * creates. They therefore need a "scannerconfig" element and then a "plug-in" start tag before
 * them, or a NullPointerException follows. The result is read through getScannerConfig once
 * parsing ends. The lists are created only when null and are never cleared, so reusing one handler
 * adds to the earlier entries.
 */
package com.zebra.barcode.sdk.sms;

import com.zebra.barcode.sdk.sms.entities.ScannerConfig;
import com.zebra.barcode.sdk.sms.entities.ScannerConfigAttribute;
import com.zebra.barcode.sdk.sms.entities.ScannerConfigMetaData;
import com.zebra.barcode.sdk.sms.entities.ScannerConfigModel;
import com.zebra.barcode.sdk.sms.entities.ScannerConfigParameter;
import com.zebra.barcode.sdk.sms.entities.ScannerConfigPlugIn;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ConfigFileHandler extends DefaultHandler {

    /**
     * Holds only the text seen since the latest start tag, so <plug-in build="7">abc</plug-in>
     * leaves "abc" in it at the end tag.
     */
    private StringBuilder data = null;

    /**
     * Each list is the one object later passed to the metadata or config setters, so adding to it
     * after a setter call still shows up in the result.
     */
    private ArrayList<ScannerConfigModel> models = null;
    private ArrayList<ScannerConfigParameter> parameters = null;
    private ArrayList<ScannerConfigAttribute> attributeList = null;
    private ArrayList<ScannerConfigAttribute> extAttributeList = null;

    private ScannerConfigModel scannerConfigModel;
    private ScannerConfigParameter scannerConfigParameter;
    private ScannerConfigAttribute scannerConfigAttribute;

    /**
     * Select which list a parsed attribute goes to. "attrib_list" sets the first flag,
     * "extended_attrib_list" sets the second and clears the first, and "self-hash" clears the
     * second; no end tag resets either flag.
     */
    private boolean attributeListStart;
    private boolean extAttributeListStart;

    private ScannerConfig scannerConfig = null;
    private ScannerConfigMetaData scannerConfigMetaData;
    private ScannerConfigPlugIn scannerConfigPlugIn;

    /**
     * Returns null until a "scannerconfig" start tag has been seen.
     */
    public ScannerConfig getScannerConfig() {
        return scannerConfig;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {

        //ScannerConfig tag name
        switch (qName) {
            case "scannerconfig":
                scannerConfig = new ScannerConfig();
                // attributes.getValue returns null when the attribute is missing, so version and
                // app-version can be null.
                scannerConfig.setVersion(attributes.getValue("version"));
                scannerConfig.setAppVersion(attributes.getValue("app-version"));
                break;
            case "self-hash":
                // Clearing the flag here stops id, value and datatype tags after the hash from
                // being added to the extended list.
                extAttributeListStart = false;
                break;
            case "attrib_list":
                attributeListStart = true;
                if (attributeList == null) {
                    attributeList = new ArrayList<>();
                }
                break;
            case "extended_attrib_list":
                extAttributeListStart = true;
                attributeListStart = false;
                if (extAttributeList == null) {
                    extAttributeList = new ArrayList<>();
                }
                break;
            case "plug-in":
                // A new metadata object is made at each plug-in start, so fields read before a
                // second plug-in element stay on the replaced object.
                scannerConfigMetaData = new ScannerConfigMetaData();
                scannerConfigPlugIn = new ScannerConfigPlugIn();
                scannerConfigPlugIn.setBuild(attributes.getValue("build"));
                break;
            // Only the list is prepared here; the model object is created at the end tag because
            // its value is the element text.
            case "model":
                if (models == null) {
                    models = new ArrayList<>();
                }
                break;
            case "parameter":
                if (parameters == null) {
                    parameters = new ArrayList<>();
                }
                // The parameter is created at the start tag because its id comes from an
                // attribute, while its value is text set at the end tag.
                scannerConfigParameter = new ScannerConfigParameter();
                scannerConfigParameter.setId(attributes.getValue("id"));
                break;
            case "attribute":
                scannerConfigAttribute = new ScannerConfigAttribute();
                break;
        }

        // Reset for every start tag, including unrecognised ones, so each end tag sees only its
        // own element's text.
        data = new StringBuilder();
    }

    @Override
    public void endElement(String uri, String localName, String qName) {

        switch (qName) {
            case "config-version":
                // Each metadata case sets the same metadata object on scannerConfig again, so the
                // result holds the metadata as soon as any one field is read.
                scannerConfigMetaData.setConfigVersion(data.toString());
                scannerConfig.setSCNCNFGMetaData(scannerConfigMetaData);
                break;
            case "config-notes":
                scannerConfigMetaData.setConfigNote(data.toString());
                scannerConfig.setSCNCNFGMetaData(scannerConfigMetaData);
                break;
            case "config-name":
                scannerConfigMetaData.setConfigName(data.toString());
                scannerConfig.setSCNCNFGMetaData(scannerConfigMetaData);
                break;
            case "model":
                // Each <model> element adds one entry, so two model elements give a list of two.
                scannerConfigModel = new ScannerConfigModel();
                scannerConfigModel.setModelValue(data.toString());
                models.add(scannerConfigModel);
                scannerConfigMetaData.setModels(models);
                scannerConfig.setSCNCNFGMetaData(scannerConfigMetaData);
                break;
            case "firmware":
                scannerConfigMetaData.setFirmware(data.toString());
                scannerConfig.setSCNCNFGMetaData(scannerConfigMetaData);
                break;
            case "plugin-identifier":
                scannerConfigMetaData.setPluginIdentifier(data.toString());
                scannerConfig.setSCNCNFGMetaData(scannerConfigMetaData);
                break;
            case "plug-in":
                scannerConfigPlugIn.setPluginValue(data.toString());
                scannerConfigMetaData.setPlugIn(scannerConfigPlugIn);
                scannerConfig.setSCNCNFGMetaData(scannerConfigMetaData);
                break;
            case "parameter":
                scannerConfigParameter.setParameterValue(data.toString());
                parameters.add(scannerConfigParameter);
                scannerConfigMetaData.setConfigOptions(parameters);
                scannerConfig.setSCNCNFGMetaData(scannerConfigMetaData);
                break;
            case "rsm-attribute-exception-list":
                scannerConfigMetaData.setRsmAttrExcList(data.toString());
                scannerConfig.setSCNCNFGMetaData(scannerConfigMetaData);
                break;
            case "rsm-attribute-batch-size":
                scannerConfigMetaData.setRsmAttrBatchSize(data.toString());
                scannerConfig.setSCNCNFGMetaData(scannerConfigMetaData);
                break;
            case "self-hash":
                scannerConfig.setSelfHash(data.toString());
                break;
            case "id":
                // Ignored outside either attribute list; inside one, this requires an "attribute"
                // start tag first, or scannerConfigAttribute is still null.
                if (attributeListStart || extAttributeListStart) {
                    scannerConfigAttribute.setId(data.toString());
                }
                break;
            // The attribute is added to a list at its value tag; a datatype tag after value still
            // updates the stored entry, because the list holds the same object until the next
            // attribute start.
            case "value":
                if (attributeListStart) {
                    scannerConfigAttribute.setValue(data.toString());
                    attributeList.add(scannerConfigAttribute);
                    scannerConfig.setAttrList(attributeList);
                }
                if (extAttributeListStart) {
                    scannerConfigAttribute.setValue(data.toString());
                    extAttributeList.add(scannerConfigAttribute);
                    scannerConfig.setExtendedAttrList(extAttributeList);
                }
                break;
            case "datatype":
                if (attributeListStart || extAttributeListStart) {
                    scannerConfigAttribute.setDataType(data.toString());
                }
                break;
            default:
                break;
        }
    }

    /**
     * SAX may report one run of text in several calls, so the pieces are appended rather than
     * assigned.
     */
    @Override
    public void characters(char[] ch, int start, int length) {
        data.append(new String(ch, start, length));
    }

}
