// Stand-in for the secure app's SystemService (com.brivetor.secure/.SystemService): device settings kept in SecureAppStandIn's store.
package com.brivetor.secure.standin;

import static com.brivetor.secure.standin.SecureAppStandIn.get;
import static com.brivetor.secure.standin.SecureAppStandIn.put;

import android.bluetooth.BluetoothDevice;
import android.os.Binder;
import android.os.IBinder;

import com.brivetor.secure.IElosecureCallback;
import com.brivetor.secure.ISystemService;

import java.util.Arrays;
import java.util.List;

/**
 * A setter keeps its value under the setting's name, which its getter (if any) returns; other calls
 * are kept under their method name and answer plain success (true, 0, or the echoed input).
 */
public class SystemService extends ISystemService.Stub {
    @Override public String readSystemProperty(String key) { return get(key, ""); }
    @Override public void writeSystemProperty(String key, String value) { put(key, value); }

    @Override public boolean captureScreenShot(boolean flag, String fileName, String savePath) { return put("captureScreenShot", savePath + "/" + fileName); }
    @Override public boolean changeFirmwareStatus(boolean isEnabled) { return put("FirmwareStatusLock", isEnabled ? 1 : 0); }
    @Override public int getSpFirmwareStatus() { return get("FirmwareStatusLock", 0); }
    @Override public boolean clearAppCacheUserData(String[] packageNames, boolean clearAll) { return put("clearAppCacheUserData", Arrays.asList(packageNames)); }
    @Override public boolean copyFile(String sourcePath, String destinationPath) { return put("copyFile", Arrays.asList(sourcePath, destinationPath)); }
    @Override public IBinder createMediaProjectionForPackage(String packageName, int uid) { put("createMediaProjectionForPackage", packageName); return new Binder(); }
    @Override public int createNetworkConfigFile(String data) { put("NetworkConfigFile", data); return 0; }
    @Override public void setEloNetworkConf(String filePath, String storage, boolean flag) { put("EloNetworkConf", Arrays.asList(filePath, storage, flag)); }
    @Override public void factoryReset(boolean keepData) { put("factoryReset", keepData); }

    @Override public boolean getAutoAllowUsbPermission() { return get("AutoAllowUsbPermission", false); }
    @Override public void setAutoAllowUsbPermission(boolean flag) { put("AutoAllowUsbPermission", flag); }
    @Override public boolean getAutoIdleModeStatus() { return get("IdleMode", false); }
    @Override public void setIdleMode(boolean flag) { put("IdleMode", flag); }
    @Override public void setIdleModeTileEnabled(boolean flag) { put("IdleModeTile", flag); }
    @Override public int getBacklightTimeOut() { return get("BacklightTimeOut", 0); }
    @Override public boolean setBacklightTimeOut(int timeOutValue) { return put("BacklightTimeOut", timeOutValue); }
    @Override public boolean setBacklightEnabled(boolean flag) { return put("Backlight", flag); }
    @Override public boolean wakeupScreen() { return put("Backlight", true); }
    @Override public void scheduleScreenWakeUp(long timeMilliseconds) { put("ScreenWakeUp", timeMilliseconds); }
    @Override public boolean getBluetooth() { return get("Bluetooth", false); }
    @Override public void setBluetooth(boolean flag) { put("Bluetooth", flag); }
    @Override public void setBluetoothScanning(boolean flag) { put("BluetoothScanning", flag); }
    @Override public boolean setBluetoothDevicePairingConfirmation(BluetoothDevice device, boolean isPairingConfirmed) { return put("BluetoothDevicePairingConfirmation", isPairingConfirmed); }
    @Override public int getBrightness() { return get("Brightness", 0); }
    @Override public void setBrightness(int value) { put("Brightness", value); }
    @Override public int getCFDScreenDensity() { return get("CFDScreenDensity", 0); }
    @Override public boolean setCFDScreenDensity(int value) { return put("CFDScreenDensity", value); }
    @Override public int getScreenDensity() { return get("ScreenDensity", 0); }
    @Override public boolean setScreenDensity(int displayDensity) { return put("ScreenDensity", displayDensity); }
    @Override public boolean getChargingSoundAndVibration() { return get("ChargingSoundAndVibration", false); }
    @Override public void setChargingSoundAndVibration(boolean flag) { put("ChargingSoundAndVibration", flag); }
    @Override public String getDeviceOwnerStatus() { return get("DeviceOwner", ""); }
    @Override public boolean setDeviceOwner(String packageName, String componentName) { return put("DeviceOwner", packageName); }
    @Override public boolean removeDeviceOwner(String packageName) { return put("DeviceOwner", null); }
    @Override public String getExternalScreenOrientation() { return get("ExternalScreenOrientation", ""); }
    @Override public boolean setExternalScreenOrientation(String orientation) { return put("ExternalScreenOrientation", orientation); }
    @Override public boolean getGrantAllAppPermission() { return get("GrantAllAppPermission", false); }
    @Override public void setGrantAllAppPermission(boolean flag) { put("GrantAllAppPermission", flag); }
    @Override public boolean setInstallAllAppPermission(boolean flag) { return put("InstallAllAppPermission", flag); }
    @Override public boolean getInstallSpecificAppPermission(String packageName) { return get("InstallSpecificAppPermission:" + packageName, false); }
    @Override public boolean setInstallSpecificAppPermission(String packageName, boolean permission) { return put("InstallSpecificAppPermission:" + packageName, permission); }
    @Override public String getHostName() { return get("HostName", ""); }
    @Override public void setHostName(String hostName) { put("HostName", hostName); }
    @Override public String getLanguage() { return get("Language", ""); }
    @Override public boolean setLanguage(String language) { return put("Language", language); }
    @Override public String getLockType() { return get("LockType", ""); }
    @Override public int setLockType(String lockType, String lockValue) { put("LockType", lockType); return 0; }
    @Override public String getMD5Checksum(String fileName) { return get("MD5Checksum:" + fileName, ""); }
    @Override public String getMediaProjectionPermission() { return get("MediaProjectionPermission", ""); }
    @Override public void setMediaProjectionPermission(String packageName) { put("MediaProjectionPermission", packageName); }
    @Override public boolean getMediaProjectionPermissionAllApps() { return get("MediaProjectionPermissionAllApps", false); }
    @Override public void setMediaProjectionPermissionAllApps(boolean flag) { put("MediaProjectionPermissionAllApps", flag); }
    @Override public boolean getMultiClientIme() { return get("MultiClientIme", false); }
    @Override public boolean setMultiClientIme(boolean enable, boolean showAllAppsIms, int mode) { return put("MultiClientIme", enable); }
    @Override public boolean getNavigationBar() { return get("NavigationBar", false); }
    @Override public void setNavigationBar(boolean enable) { put("NavigationBar", enable); }
    @Override public String getNfcLedMode() { return get("NfcLedMode", ""); }
    @Override public void setNfcLedMode(String mode) { put("NfcLedMode", mode); }
    @Override public long getNtpPollInterval() { return get("NtpPollInterval", 0L); }
    @Override public boolean setNtpPollInterval(long interval, boolean isWifiChange) { return put("NtpPollInterval", interval); }
    @Override public String getNtpServerURL() { return get("NtpServerURL", ""); }
    @Override public void setNtpServerURL(String url, boolean immediateUpdate) { put("NtpServerURL", url); }
    @Override public String getOrientation() { return get("Orientation", ""); }
    @Override public boolean setOrientation(String orientation, boolean immediate) { return put("Orientation", orientation); }
    @Override public String getPaymentAutoRebootTime() { return get("PaymentAutoRebootTime", ""); }
    @Override public void setPaymentAutoRebootTime(String time) { put("PaymentAutoRebootTime", time); }
    @Override public boolean getPlayProtect() { return get("PlayProtect", false); }
    @Override public void setPlayProtect(boolean flag) { put("PlayProtect", flag); }
    @Override public int getReservedLogSpace() { return get("ReservedLogSpace", 0); }
    @Override public void setReservedLogSpace(int reserveSpace) { put("ReservedLogSpace", reserveSpace); put("persist.sys.reserved_log_space", String.valueOf(reserveSpace)); }
    @Override public boolean getScreenLockSound() { return get("ScreenLockSound", false); }
    @Override public void setScreenLockSound(boolean flag) { put("ScreenLockSound", flag); }
    @Override public String getScreenSize() { return get("ScreenSize", ""); }
    @Override public boolean setScreenSize(int height, int width) { return put("ScreenSize", height + "x" + width); }
    @Override public int getSecondaryDisplayImePolicy() { return get("SecondaryDisplayImePolicy", 0); }
    @Override public int setSecondaryDisplayImePolicy(boolean flag) { put("SecondaryDisplayImePolicy", flag ? 1 : 0); return 0; }
    @Override public boolean getShowInsetsOnSwipe() { return get("ShowInsetsOnSwipe", false); }
    @Override public void setShowInsetsOnSwipe(boolean flag) { put("ShowInsetsOnSwipe", flag); }
    @Override public int getSmallestPixelWidth() { return get("SmallestPixelWidth", 0); }
    @Override public boolean setSmallestPixelWidth(int density) { return put("SmallestPixelWidth", density); }
    @Override public boolean getStatusBar() { return get("StatusBar", false); }
    @Override public boolean setStatusBarEnabled(boolean enable) { return put("StatusBar", enable); }
    @Override public boolean setStatusBarSystemIcons(boolean enable) { return put("StatusBarSystemIcons", enable); }
    @Override public boolean setStatusBarVisibility(boolean enable) { return put("StatusBarVisibility", enable); }
    @Override public boolean getStickyCybetraMode() { return get("StickyCybetraMode", false); }
    @Override public void setStickyCybetraMode(boolean enable) { put("StickyCybetraMode", enable); }
    @Override public String getTimeZone() { return get("TimeZone", ""); }
    @Override public boolean setTimeZone(String timeZone) { return put("TimeZone", timeZone); }
    @Override public boolean getTouchSoundState() { return get("TouchSound", false); }
    @Override public boolean setTouchSound(boolean flag) { return put("TouchSound", flag); }
    @Override public boolean getWifiEnabled() { return get("Wifi", false); }
    @Override public void setWifiEnabled(boolean flag) { put("Wifi", flag); }
    @Override public void setWifiScanning(boolean flag) { put("WifiScanning", flag); }

    @Override public void persistAOSPKeyboardState(boolean flag) { put("AOSPKeyboardState", flag); }
    @Override public void registerCallback(IElosecureCallback callback) { put("Callback", callback); }
    @Override public void unregisterCallback(IElosecureCallback callback) { put("Callback", null); }
    @Override public void scanBarcodeReader(boolean addKeyEvent) { put("scanBarcodeReader", addKeyEvent); }
    @Override public void setAccessibilityService(String unused, boolean permission) { put("AccessibilityService", permission); }
    @Override public void setAdbEnabled(boolean enable) { put("Adb", enable); }
    @Override public boolean setAdbPort(String portId) { return put("AdbPort", portId); }
    @Override public void setAudioDevice(boolean enable) { put("AudioDevice", enable); }
    @Override public void setAutoDateTime(boolean flag) { put("AutoDateTime", flag); }
    @Override public void setAutoRotate(boolean flag) { put("AutoRotate", flag); }
    @Override public void setBarcodeReaderEnabled(boolean flag) { put("BarcodeReader", flag); }
    @Override public int setBatteryLogging(int timeInterval) { put("BatteryLogging", timeInterval); return timeInterval; }
    @Override public void setCameraService(boolean enable) { put("CameraService", enable); }
    @Override public void setCopyPasteMode(boolean enable) { put("CopyPasteMode", enable); }
    @Override public void setDarkModeEnabled(boolean enable) { put("DarkMode", enable); }
    @Override public void setDateTime(long time) { put("DateTime", time); }
    @Override public void setDevicePorts(String port) { put("UsbPorts", port); }
    @Override public boolean setDisplaySize(String displaySize) { return put("DisplaySize", displaySize); }
    @Override public void setEloLogging(boolean enabled) { put("EloLogging", enabled); }
    @Override public int setFloatingBackButtonServiceComponentEnabled(boolean enable) { put("FloatingBackButtonServiceComponent", enable); return 0; }
    @Override public boolean setFontSize(String fontSize) { return put("FontSize", fontSize); }
    @Override public void setHomeButton(boolean flag) { put("HomeButton", flag); }
    @Override public boolean setKeyEventListener(String packageName, String className, int[] keyCodes, List<String> enabled) { return put("KeyEventListener", Arrays.asList(packageName, className, Arrays.toString(keyCodes), enabled)); }
    @Override public boolean setLocation(boolean flag) { return put("Location", flag); }
    @Override public boolean setLockAfterScreenTimeout(int lockScreenTimeOut) { return put("LockAfterScreenTimeout", lockScreenTimeOut); }
    @Override public boolean setLockScreenPassword(String oldPassword, String newPassword, boolean forceChange) { return put("LockScreenPassword", newPassword); }
    @Override public boolean setLockScreenPin(String oldPin, String newPin, boolean forceChange) { return put("LockScreenPin", newPin); }
    @Override public void setLockStatusBar(boolean enabled) { put("LockStatusBar", enabled); }
    @Override public void setMicrophoneMute(boolean flag) { put("MicrophoneMute", flag); }
    @Override public void setNotificationStatus(boolean flag) { put("NotificationStatus", flag); }
    @Override public void setPasswordStat(boolean flag) { put("PasswordStat", flag); }
    @Override public void setPeripheralConnectEnabled(boolean flag) { put("PeripheralConnect", flag); }
    @Override public void setPowerButton(boolean flag) { put("PowerButton", flag); }
    @Override public void setRandomWifiMacAddressEnabled(boolean flag) { put("RandomWifiMacAddress", flag); }
    @Override public void setRecentButtonEnabled(boolean flag) { put("RecentButton", flag); }
    @Override public void setShowTaps(boolean flag) { put("ShowTaps", flag); }
    @Override public void setShowTextEditorShareMenu(boolean flag) { put("ShowTextEditorShareMenu", flag); }
    @Override public boolean setSilentDefaultLauncher(String packageName) { return put("SilentDefaultLauncher", packageName); }
    @Override public void setStarPeripheralConnectEnabled(boolean flag) { put("StarPeripheralConnect", flag); }
    @Override public void setTextEditorAssistMenu(boolean flag) { put("TextEditorAssistMenu", flag); }
    @Override public void setTimeFormat(boolean is24Hour) { put("TimeFormat", is24Hour); }
    @Override public void setVirtualKeyBoard(String keyboard) { put("VirtualKeyBoard", keyboard); }
    @Override public boolean setVolumeLevel(String audioStream, int volume) { return put("VolumeLevel:" + audioStream, volume); }
    @Override public void setVolumePanelShowMore(boolean flag) { put("VolumePanelShowMore", flag); }
    @Override public void silentReboot(int rebootDelay) { put("silentReboot", rebootDelay); }
    @Override public void silentShutDown(int timeInterval) { put("silentShutDown", timeInterval); }
    @Override public boolean spFirmwareUpgrade() { return put("spFirmwareUpgrade", true); }
    @Override public void testPeripheralMode() { put("testPeripheralMode", true); }
    @Override public boolean writeFile(String filePathName, String data, boolean isAppend, boolean isBase64, boolean needCompression) { return put("writeFile:" + filePathName, data); }
}
