// Stand-in for the secure app's PeripheralService (com.brivetor.secure/.PeripheralService): USB settings kept in SecureAppStandIn's store.
package com.brivetor.secure.standin;

import static com.brivetor.secure.standin.SecureAppStandIn.get;
import static com.brivetor.secure.standin.SecureAppStandIn.put;

import com.brivetor.secure.IPeripheralService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Ports are shared with SystemService.setDevicePorts ("UsbPorts"); attached peripherals, port
 * counts and audio devices are what the test puts in the store.
 */
public class PeripheralService extends IPeripheralService.Stub {
    @Override public String readSystemProperty(String key) { return get(key, ""); }
    @Override public String getAttachedPeripheralDetails() { return get("AttachedPeripheralDetails", "{}"); }
    @Override public String getUsbPorts() { return get("UsbPorts", ""); }
    @Override public boolean setDevicePorts(String ports) { return put("UsbPorts", ports); }
    @Override public void startUsbMonitoring() { put("UsbMonitoring", true); }
    @Override public void stopUsbMonitoring() { put("UsbMonitoring", false); }
    @Override public int getMaxUsbPorts(boolean flag) { return get("MaxUsbPorts", 0); }
    @Override public List<String> getAllUsbAudioDevices() { return get("AllUsbAudioDevices", new ArrayList<>()); }
    @Override public int getUsbAudioDevice() { return get("UsbAudioDevice", 0); }
    @Override public boolean setUsbAudioDevice(int device) { return put("UsbAudioDevice", device); }

    /** Adds the entries to the whitelist ("UsbWhiteList", a set) or removes them. */
    @Override
    public boolean updateUsbWhiteList(String[] whiteList, boolean flag) {
        Set<String> list = new LinkedHashSet<>(get("UsbWhiteList", new LinkedHashSet<String>()));
        if (flag) list.addAll(Arrays.asList(whiteList)); else list.removeAll(Arrays.asList(whiteList));
        return put("UsbWhiteList", list);
    }
}
