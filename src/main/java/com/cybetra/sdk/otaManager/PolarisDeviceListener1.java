package com.cybetra.sdk.otaManager;

/**
 * Continues the update once the device is known to be in the CybeTra account.
 */
class PolarisDeviceListener1 implements EVDevicesListener {
    final OTA$10 outer;
    PolarisDeviceListener1(OTA$10 outer) { this.outer = outer; }

    @Override
    public void onFailure(boolean response) {
        outer.ota.sendMessage(outer.handler, OTAUtils.DEVICE_UPTO_DATE, "Unable to get device details from CybeTra account.");
    }

    @Override
    public void onSuccess(boolean response) {
        // False means the lookup worked but the device is not in the account. Only a message is
        // sent and the update stops.
        if (!response) {
            outer.ota.sendMessage(outer.handler, OTAUtils.DEVICE_UPTO_DATE, "Device not added to CybeTra account. Please try after adding the device to your account.");
            return;
        }
        outer.ota.sendMessage(outer.handler, OTAUtils.DEVICE_UPTO_DATE, "Device added to CybeTra account. Proceeding with the update.");
        // Empty file name and URL are passed, with the size held by outer.
        outer.ota.downloadApplyOta(outer.context, outer.serialNumber, outer.token, "", "", outer.size, outer.handler);
    }
}
