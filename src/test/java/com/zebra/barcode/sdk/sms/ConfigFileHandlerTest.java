/*
 * The test parses a scanner configuration XML document with a JDK SAX parser, using
 * ConfigFileHandler as its content handler, and then reads the ScannerConfig the handler built.
 * The root's version and app-version attributes and the self-hash go onto ScannerConfig itself.
 * The children of plug-in fill the metadata object, and the attributes under attrib_list and
 * extended_attrib_list fill two separate lists.
 */
package com.zebra.barcode.sdk.sms;

import static org.junit.Assert.assertEquals;

import com.zebra.barcode.sdk.sms.entities.ScannerConfig;
import com.zebra.barcode.sdk.sms.entities.ScannerConfigMetaData;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import javax.xml.parsers.SAXParserFactory;
import org.junit.Test;

/** ConfigFileHandler run by a SAX parser on a scanner configuration file. */
public class ConfigFileHandlerTest {
    /**
     * One document covers every element the handler reads, both attribute values (version,
     * app-version, build, parameter id) and element text.
     */
    private static final String CONFIG = "<?xml version=\"1.0\"?>"
            + "<scannerconfig version=\"2\" app-version=\"1.4\"><plug-in build=\"77\">"
            + "<config-name>Kiosk</config-name><config-version>3</config-version><config-notes>Front desk</config-notes>"
            + "<model>DS8178</model><model>DS2208</model><firmware>PAAFNS00</firmware>"
            + "<plugin-identifier>kiosk-plugin</plugin-identifier>"
            + "<parameter id=\"beep\">on</parameter><parameter id=\"volume\">high</parameter>"
            + "<rsm-attribute-exception-list>1,2</rsm-attribute-exception-list>"
            + "<rsm-attribute-batch-size>50</rsm-attribute-batch-size></plug-in>"
            + "<attrib_list><attribute><id>140</id><datatype>B</datatype><value>1</value></attribute>"
            + "<attribute><id>141</id><datatype>W</datatype><value>300</value></attribute></attrib_list>"
            + "<extended_attrib_list><attribute><id>900</id><datatype>A</datatype><value>x</value></attribute>"
            + "</extended_attrib_list><self-hash>ABCD</self-hash></scannerconfig>";

    @Test
    public void fillsScannerConfigFromTheFile() throws Exception {
        ConfigFileHandler handler = new ConfigFileHandler();
        // The parser drives the handler's callbacks, so the ScannerConfig can only be read after
        // parse returns.
        SAXParserFactory.newInstance().newSAXParser()
                .parse(new ByteArrayInputStream(CONFIG.getBytes(StandardCharsets.UTF_8)), handler);

        ScannerConfig config = handler.getScannerConfig();
        assertEquals("2", config.getVersion());
        assertEquals("1.4", config.getAppVersion());
        assertEquals("ABCD", config.getSelfHash());
        ScannerConfigMetaData meta = config.getSCNCNFGMetaData();
        assertEquals("Kiosk", meta.getConfigName());
        assertEquals("3", meta.getConfigVersion());
        assertEquals("Front desk", meta.getConfigNote());
        // Repeated model elements are kept in document order, so index 1 is DS2208.
        assertEquals("DS2208", meta.getModels().get(1).getModelValue());
        assertEquals("PAAFNS00", meta.getFirmware());
        assertEquals("kiosk-plugin", meta.getPluginIdentifier());
        assertEquals("77", meta.getPlugIn().getBuild());
        // A parameter's id attribute and its text become one option, and the options keep document
        // order.
        assertEquals("volume", meta.getConfigOptions().get(1).getId());
        assertEquals("high", meta.getConfigOptions().get(1).getParameterValue());
        assertEquals("1,2", meta.getRsmAttrExcList());
        assertEquals("50", meta.getRsmAttrBatchSize());
        // Both lists use the same attribute element name, so the handler must track which list it
        // is inside: two entries land in attrib_list and one in extended_attrib_list.
        assertEquals(2, config.getAttrList().size());
        assertEquals("141", config.getAttrList().get(1).getId());
        assertEquals("W", config.getAttrList().get(1).getDataType());
        // The value stays as the text "300" whatever its datatype.
        assertEquals("300", config.getAttrList().get(1).getValue());
        assertEquals(1, config.getExtendedAttrList().size());
        assertEquals("900", config.getExtendedAttrList().get(0).getId());
    }
}
