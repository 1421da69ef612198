package com.cybetra.sdk.systemManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.brivetor.secure.standin.SecureAppStandIn;

import com.cybetra.sdk.MainLooper;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Network from CSV: System.setEloNetworkConf on a file the ContentResolver serves, through CsvToJson. */
@RunWith(RobolectricTestRunner.class)
public class CsvToJsonTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Object> device = SecureAppStandIn.store();
    private final System system = new System();

    @Before
    public void setUp() {
        SecureAppStandIn.install(app);
        // This registers Documents under the authority "test.documents", which uri() builds its
        // Uris on.
        Robolectric.setupContentProvider(Documents.class, "test.documents");
        system.bindService(app, null, "token");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setEloNetworkConfAppliesTheFileOnTheDevice() throws Exception {
        // Header names in mixed case must become lower-case keys. The values of Name and Active
        // keep their spaces while Note is trimmed. The second row is short, so its missing Active
        // column must become an empty string.
        String csv = "Network_Type,Name,SSID_Priority,Active,Note\nWiFi, Office ,1, yes , kept trimmed \nlan,,2\n";

        assertEquals(0, system.setEloNetworkConf(app, uri("networks.csv", csv)));
        applied();
        JSONArray file = new JSONArray((String) device.get("NetworkConfigFile"));
        JSONObject wifi = file.getJSONObject(0);
        assertEquals(" Office ", wifi.getString("name"));
        assertEquals(" yes ", wifi.getString("active"));
        assertEquals("kept trimmed", wifi.getString("note"));
        assertEquals("", file.getJSONObject(1).getString("active"));
        assertEquals(Arrays.asList("", "sdcard", false), device.get("EloNetworkConf"));
        // After the file is applied, the stored configuration object reads status "Enable" and
        // revision "-1".
        EloNetworkConfiguration stored = EloNetworkConfiguration.getCurrentEloNetworkConfigObj(app);
        assertEquals("Enable", stored.getNetwork_status());
        assertEquals("-1", stored.getRevisionNumber());

        // The same content served as text/plain is refused with -2, a code kept apart from a rule
        // failure.
        assertEquals(-2, system.setEloNetworkConf(app, uri("networks.txt", csv)));
        // A header with no data rows is refused.
        assertEquals(-1, system.setEloNetworkConf(app, uri("networks.csv", "network_type,name\n")));
    }

    @Test
    public void columnNamesGiveTheSameKeysInATurkishLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // In a Turkish locale, lower-casing "I" gives a dotless ı. Locale-dependent lower-casing
        // would therefore produce keys such as "ssıd_priority" instead of "ssid_priority".
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals(0, system.setEloNetworkConf(app, uri("networks.csv", "NETWORK_TYPE,SSID_PRIORITY\nWIFI,1\n")));
            applied();
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals("1", new JSONArray((String) device.get("NetworkConfigFile")).getJSONObject(0).getString("ssid_priority"));
    }

    @Test
    public void aFileBreakingTheRulesIsRefused() throws Exception {
        // Each file breaks one rule: an ethernet type, a wifi row with no name, a lan row with no
        // priority, a priority of 7, a repeated priority 1, six wifi rows, and seven rows in all.
        String[] refused = {
                "network_type,name\nethernet,Office\n",
                "network_type,name\nwifi,\n",
                "network_type,ssid_priority\nlan,\n",
                "network_type,ssid_priority\nlan,7\n",
                "network_type,ssid_priority\nlan,1\nwifi,1\n",
                "network_type,name\n" + "wifi,a\nwifi,b\nwifi,c\nwifi,d\nwifi,e\nwifi,f\n",
                "network_type\nlan\nlan\nlan\nlan\nlan\nlan\nlan\n"};
        int open = openFiles();
        for (String csv : refused) {
            assertEquals(csv, -1, system.setEloNetworkConf(app, uri("rules.csv", csv)));
        }
        // The count may grow by fewer than seven across seven refused parses, so a parse that left
        // its stream open every time fails this check.
        assertTrue("each parse closes its file", openFiles() < open + refused.length);
        // This is the largest file the rules accept: five named wifi rows with priorities 1 to 5
        // and one unnamed lan row with priority 6.
        String most = "network_type,name,ssid_priority\nwifi,a,1\nwifi,b,2\nwifi,c,3\nwifi,d,4\nwifi,e,5\nlan,,6\n";
        assertEquals(0, system.setEloNetworkConf(app, uri("rules.csv", most)));
        applied();
    }

    /** A content:// Uri of the test's own file. */
    private Uri uri(String name, String text) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // The file's absolute path is appended to the authority, so openFile can reopen it from
        // uri.getPath().
        return Uri.parse("content://test.documents" + file.getPath());
    }

    private static int openFiles() {
        // On Linux, /proc/self/fd holds one entry for each descriptor this process has open.
        return new File("/proc/self/fd").list().length;
    }

    /** Waits for the background setup to reach the device. */
    private void applied() {
        MainLooper.await(() -> device.containsKey("EloNetworkConf"));
    }

    /** The host's document provider: serves a file by its path, typed by its extension. */
    public static class Documents extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * This MIME type is what separates a CSV file from the text/plain one that gets -2.
         */
        @Override public String getType(Uri uri) { return uri.getPath().endsWith(".csv") ? "text/csv" : "text/plain"; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
