/*
 * Turns a comma-separated network list read from a content Uri into a JSON array and validates it
 * before handing it on to be applied. parseCSVFile reads the first row as field names through
 * CSVReader, maps each later row by lower-cased field name, stores the JSON text in json under
 * network_config, then calls validateConfig. validateConfig checks each row, the Wi-Fi and total
 * counts and the priorities through checkPriorities. Only when all checks pass does it give the
 * array to EloNetworkConfiguration.processUSBParsedJsonArray. parseCSVFile returns that validation
 * result, or false for a file with no data rows or on any exception.
 */
package com.cybetra.sdk.systemManager;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class CsvToJson {

    private static final String TAG = "CsvToJson";
    /**
     * Holds the last JSON text built by parseCSVFile. It is set before validation runs, so it
     * keeps the text of a file that then fails validation.
     */
    public static String json = "";

    /**
     * Returns true when every entry parses as an integer from 1 to 6 and no entry equals a later
     * one as a string, so an empty list passes. For example, ["2", "5", "2"] fails at i = 0, j =
     * 2; "7" fails the range check; and "x" throws NumberFormatException, which is logged and
     * gives false.
     */
    private static boolean checkPriorities(ArrayList<String> priorities) {
        for (int i = 0; i < priorities.size(); i++) {
            try {
                int priority = Integer.parseInt(priorities.get(i));
                if (priority < 1 || priority > 6) {
                    return false;
                }

                for (int j = i + 1; j < priorities.size(); j++) {
                    if (priorities.get(i).equals(priorities.get(j))) {
                        return false;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Invalid integer number priority: " + e);
                return false;
            }
        }
        return true;
    }


    /**
     * Checks run in a fixed order: each row first, then the Wi-Fi count, then priorities, then the
     * total count. The first failure returns false, so a rejected file never reaches the
     * background setup.
     */
    private static boolean validateConfig(JSONArray jsonArray, Context context) {
        final EloNetworkConfiguration eloNetworkConfiguration = new EloNetworkConfiguration();

        int wifiCount = 0;
        int lanCount = 0;
        ArrayList<String> priorities = new ArrayList<>();

        try {
            if (!TextUtils.isEmpty(jsonArray.toString())) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject network = jsonArray.getJSONObject(i);
                    boolean isWifi = false;

                    // A row without network_type counts as neither LAN nor Wi-Fi and is not
                    // rejected here, while any other value, such as "ethernet", fails at once.
                    // Matching ignores case, so "wifi" and "WIFI" both count.
                    if (network.has("network_type")) {
                        if (network.getString("network_type").equalsIgnoreCase("LAN")) {
                            lanCount++;
                        } else if (network.getString("network_type").equalsIgnoreCase("Wifi")) {
                            wifiCount++;
                            isWifi = true;
                        } else {
                            Log.e(TAG, "No valid network type specified");
                            return false;
                        }
                    }
                    // Only Wi-Fi rows need a non-empty name. Since parseCSVFile gives every row
                    // every header key, a name column makes this check apply to each Wi-Fi row.
                    if (isWifi && network.has("name")
                            && TextUtils.isEmpty(network.getString("name"))) {
                        Log.e(TAG, "SSID name is empty");
                        return false;
                    }
                    // Rows are padded to the header, so a file with an ssid_priority column has
                    // the key in every row, and any row that leaves it blank fails here.
                    if (network.has("ssid_priority")) {
                        String priority = network.getString("ssid_priority");

                        if (TextUtils.isEmpty(priority)) {
                            Log.e(TAG, "Priority is empty");
                            return false;
                        }
                        priorities.add(priority);
                    }

                }

                // Allows at most 5 Wi-Fi rows and at most 6 rows of a known type. For example, 4
                // Wi-Fi plus 3 LAN passes this check but fails the total check below.
                if (wifiCount > 5) {
                    Log.d(TAG, "Invalid network configuration file, Only 5 WIFI networks allowed in config file");
                    return false;
                }

                if (!checkPriorities(priorities)) {
                    Log.d(TAG, "Priority should not be the same for any configuration, should be non-empty and within 1 to 6");
                    return false;
                }

                if (lanCount + wifiCount > 6) {
                    Log.d(TAG, "Invalid network configuration file, Maximum 6 records are allowed in CSV file");
                    return false;
                }
                // Runs only after every check passed, using the no-argument instance built at the
                // start of this method.
                eloNetworkConfiguration.processUSBParsedJsonArray(context, jsonArray);
            }
            return true;
        } catch (Exception e) {
            // JSON getters that throw, for example on a row that is not an object, and errors from
            // the hand-off above all end here as false.
            Log.d(TAG, "Exception in checkValidations :: checkValidations(): " + e);
            Log.d(TAG, "Invalid network configuration file.");
            return false;
        }
    }

    public static boolean parseCSVFile(Context context, Uri uri) {

        Log.d(TAG, "URL" + uri);

        // requireNonNull turns a null descriptor from the resolver into a NullPointerException,
        // which the general catch below turns into false. The try block closes the descriptor when
        // parsing ends.
        try (AssetFileDescriptor fileDescriptor = Objects.requireNonNull(context.getContentResolver().openAssetFileDescriptor(uri, "r"))) {
            FileInputStream inputStream = new FileInputStream(fileDescriptor.getFileDescriptor());

            // Create a CSVReader instance with custom behavior
            CSVReader reader = new CSVReader(true, ',', inputStream);


            // Parse the CSV file
            List<String> header = null;
            // The header is copied because next() returns the reader's own row list, which the
            // next hasNext() call clears and refills.
            if (reader.hasNext()) {
                header = new ArrayList<>(reader.next());
            }
            Log.d(TAG, "Field Names :: " + header);

            List<Map<String, String>> csvData = new ArrayList<>();
            while (reader.hasNext()) {
                List<String> row = reader.next();
                Log.d(TAG, "Values :: " + row.size() + " fields");
                // Short rows are padded with empty strings up to the header length, and values
                // past it are ignored. A header of five names and a row of three values gives two
                // empty values at the end. The header is non-null here because this loop only runs
                // after hasNext already returned a row.
                if (row.size() < Objects.requireNonNull(header).size()) {
                    while (row.size() < header.size()) {
                        row.add("");
                    }
                }

                // Keys are lower-cased with Locale.ROOT, so header case does not matter, and two
                // headers that differ only in case keep the later value. Values under the listed
                // known field names are kept exactly as read, and values under any other name are
                // trimmed. For example, name " Home " keeps its spaces, while " x " under an
                // unknown column becomes "x".
                Map<String, String> rowData = new LinkedHashMap<>();
                for (int i = 0; i < header.size(); i++) {
                    rowData.put(header.get(i).toLowerCase(Locale.ROOT), (
                            !header.get(i).toLowerCase(Locale.ROOT).equals("active")
                                    && !header.get(i).toLowerCase(Locale.ROOT).equals("network_type")
                                    && !header.get(i).toLowerCase(Locale.ROOT).equals("name")
                                    && !header.get(i).toLowerCase(Locale.ROOT).equals("ssid_security_type")
                                    && !header.get(i).toLowerCase(Locale.ROOT).equals("ssid_password")
                                    && !header.get(i).toLowerCase(Locale.ROOT).equals("static_ip")
                                    && !header.get(i).toLowerCase(Locale.ROOT).equals("gateway")
                                    && !header.get(i).toLowerCase(Locale.ROOT).equals("network_prefix")
                                    && !header.get(i).toLowerCase(Locale.ROOT).equals("dns1")
                                    && !header.get(i).toLowerCase(Locale.ROOT).equals("dns2")
                                    && !header.get(i).toLowerCase(Locale.ROOT).equals("ssid_proxy_host")
                                    && !header.get(i).toLowerCase(Locale.ROOT).equals("ssid_proxy_port")
                                    && !header.get(i).toLowerCase(Locale.ROOT).equals("ssid_priority")
                                    && !header.get(i).toLowerCase(Locale.ROOT).equals("disable_open_network_notification")
                                    && !header.get(i).toLowerCase(Locale.ROOT).equals("proxy_exclusion_list")
                                    && !header.get(i).toLowerCase(Locale.ROOT).equals("avoid_poor_wifi_connection")
                                    && !header.get(i).toLowerCase(Locale.ROOT).equals("default_exclude")
                                    && !header.get(i).toLowerCase(Locale.ROOT).equals("cert_alias")
                    ) ? row.get(i).trim() : row.get(i));
                }
                csvData.add(rowData);
            }

            // A file with only a header row, or with no rows at all, returns false without
            // validation.
            if (!csvData.isEmpty()) {
                JSONObject jsonObject = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                for (Map<String, String> originalMap : csvData) {
                    JSONObject convertedMap = new JSONObject();
                    for (Map.Entry<String, String> entry : originalMap.entrySet()) {
                        convertedMap.put(entry.getKey(), entry.getValue());
                    }
                    jsonArray.put(convertedMap);
                }
                jsonObject.put("network_config", jsonArray);
                json = jsonObject.toString();
                Log.d(TAG, "JSON:" + jsonArray.length() + " records");
                return validateConfig(jsonArray, context);
            } else {
                Log.d(TAG, "parseCSVFile: no data found");
                return false;
            }
        } catch (NoClassDefFoundError e) {
            // NoClassDefFoundError is an Error, not an Exception, so it needs its own catch to be
            // turned into false.
            Log.e(TAG, "Error: NoClassDefFoundError - ", e);
            return false;
        } catch (Exception e) {
            Log.d(TAG, "Exception in Parse CSV file :: parseCSVFile(): " + e);
            return false;
        }
    }

}
