/*
 * Reacts to a check of whether a device belongs to the user's CybeTra account. When it does, the
 * listener fetches the available versions over HTTP and starts downloading the first file whose
 * category is Complete. Each outcome, including failures and progress notes, is reported through
 * the OTA object's sendMessage on the given Handler under the DEVICE_UPTO_DATE code. The versions
 * request runs only from onSuccess with isDeviceAdded true.
 */
package com.cybetra.sdk.otaManager;

import android.os.Handler;

import com.cybetra.sdk.rest.CallBackListener;
import com.cybetra.sdk.rest.HttpGetRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Requests the available versions once the device is known to be in the CybeTra account.
 */
class ClassicDeviceListener implements EVDevicesListener {
    /**
     * All four values are fixed at construction and reused for every status message and for the
     * versions request.
     */
    final OTA ota;
    final Handler handler;
    final String url;
    final String token;
    ClassicDeviceListener(OTA ota, Handler handler, String url, String token) {
        this.ota = ota; this.handler = handler; this.url = url; this.token = token;
    }

    @Override
    public void onFailure(boolean isDeviceAdded) {
        // The isDeviceAdded flag is ignored here, and a failed lookup is reported under the same
        // code used for an up-to-date device.
        ota.sendMessage(handler, OTAUtils.DEVICE_UPTO_DATE, "Unable to get device details from CybeTra account.");
    }

    @Override
    public void onSuccess(boolean isDeviceAdded) {
        if (!isDeviceAdded) {
            ota.sendMessage(handler, OTAUtils.DEVICE_UPTO_DATE, "Device not added to CybeTra account. Please try after adding the device to your account.");
            return;
        }
        ota.sendMessage(handler, OTAUtils.DEVICE_UPTO_DATE, "Device added to CybeTra account. Getting available versions...");
        // The versions request starts only after the account check passes.
        new HttpGetRequest(url, token, new CallBackListener() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    JSONArray array = object.getJSONArray("status");

                    String status = "";
                    String msg = "";
                    // With more than one status entry, only status and message fields are read, and
                    // the last entry's are sent. No download starts on this path.
                    if (array.length() > 1) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = array.getJSONObject(i);
                            status = jsonObject.optString("status");
                            msg = jsonObject.optString("message");
                        }
                        ota.sendMessage(handler, OTAUtils.DEVICE_UPTO_DATE, status + ": " + msg);
                    } else {
                        // A single entry is treated as the version list, and only its first data
                        // element is read; an empty status array makes getJSONObject(0) throw.
                        // Example: files = [{file_category:"Delta"}, {file_category:"complete",
                        // file_name:"a", file_url:"u"}] selects the second file, because the match
                        // ignores case.
                        JSONObject jsonObject = array.getJSONObject(0);
                        JSONArray data = jsonObject.getJSONArray("data");
                        JSONObject dataEntry = data.getJSONObject(0);
                        JSONArray files = dataEntry.getJSONArray("files");
                        for (int i = 0; i < files.length(); i++) {
                            JSONObject file = files.getJSONObject(i);
                            if (file.optString("file_category").equalsIgnoreCase("Complete")) {
                                String fileName = file.optString("file_name");
                                String fileUrl = file.optString("file_url");
                                // The first three arguments and the 0 are fixed on this path; only
                                // the file name and URL come from the response, and the same
                                // handler is passed on.
                                ota.downloadApplyOta(null, null, "", fileName, fileUrl, 0, handler);
                                // Only the first Complete file is downloaded, and if no file
                                // matches, no message is sent at all.
                                break;
                            }
                        }
                    }
                } catch (Throwable e) {
                    // Any parse error ends here, such as a missing key, a non-array value or an
                    // empty array, and is reported with the exception text.
                    e.printStackTrace();
                    ota.sendMessage(handler, OTAUtils.DEVICE_UPTO_DATE, "Unable to get available versions: " + e.getMessage());
                }
            }
            @Override public void onFailure(String response) {
                // The raw failure text from the request is appended to the message.
                ota.sendMessage(handler, OTAUtils.DEVICE_UPTO_DATE, "Unable to get available versions: " + response);
            }
        }).execute();
    }
}
