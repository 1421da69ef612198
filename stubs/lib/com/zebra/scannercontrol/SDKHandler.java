// A stand-in for the scanner SDK (a device): the SDK's entry point, over the simulated scanners.
package com.zebra.scannercontrol;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.zebra.scannercontrol.SimulatedScanners.LOCK;
import static com.zebra.scannercontrol.SimulatedScanners.SCANNERS;

/**
 * One SDK instance. It sees the scanners of SimulatedScanners, opens sessions with them, runs
 * attribute commands on them and fires its delegate's events (within the subscribed mask, while its
 * mode is not DISABLED) on the thread of the call that causes them.
 */
public class SDKHandler {
    private static final String TAG = "SDKHandler";
    private static final Pattern ATTRIBUTE = Pattern.compile("<attribute>(.*?)</attribute>", Pattern.DOTALL);
    private static final Pattern ID = Pattern.compile("<id>\\s*(-?\\d+)\\s*</id>");
    private static final Pattern VALUE = Pattern.compile("<value>(.*?)</value>", Pattern.DOTALL);
    private static final Pattern ID_LIST = Pattern.compile("<attrib_list>([^<]*)</attrib_list>");

    private final Context context;
    private final boolean logging;
    // The fields below are guarded by SimulatedScanners.LOCK.
    private IDcsSdkApiDelegate delegate;
    private int eventMask;
    private DCSSDKDefs.DCSSDK_MODE mode = DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_DISABLED;
    /** Whether appear/disappear events are sent. */
    boolean detectionEnabled;
    /** Ids of the scanners whose session this handler re-opens when they are attached again. */
    final Set<Integer> autoReconnect = new HashSet<>();

    /** Creates a handler (off until a mode is set); logging writes each call to logcat. */
    public SDKHandler(Context context, boolean logging) {
        this.context = context;
        this.logging = logging;
        synchronized (LOCK) {
            SimulatedScanners.HANDLERS.add(this);
        }
    }

    /** Sets the receiver of the events; null stops them. */
    public void dcssdkSetDelegate(IDcsSdkApiDelegate delegate) {
        log("setDelegate " + delegate);
        synchronized (LOCK) {
            this.delegate = delegate;
        }
    }

    /** Adds the events whose DCSSDK_EVENT values are set in the mask. */
    public void dcssdkSubsribeForEvents(int notificationsMask) {
        log("subscribeForEvents " + notificationsMask);
        synchronized (LOCK) {
            eventMask |= notificationsMask;
        }
    }

    /** Sets the mode; DISABLED stops all events and closes this handler's sessions without events. */
    public void dcssdkSetOperationalMode(DCSSDKDefs.DCSSDK_MODE mode) {
        log("setOperationalMode " + mode);
        synchronized (LOCK) {
            this.mode = mode;
            if (!isOn()) {
                for (SimulatedScanners.Scanner s : SCANNERS.values()) {
                    if (s.sessionOwner == this) s.sessionOwner = null;
                }
            }
        }
    }

    /** Turns scanner detection on or off; turning it on reports the scanners already attached. */
    public void dcssdkEnableAvailableScannersDetection(boolean enable) {
        log("enableAvailableScannersDetection " + enable);
        ArrayList<DCSScannerInfo> present = new ArrayList<>();
        IDcsSdkApiDelegate d;
        synchronized (LOCK) {
            boolean wasEnabled = detectionEnabled;
            detectionEnabled = enable;
            d = enable && !wasEnabled ? delegateFor(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_APPEARANCE) : null;
            if (d != null) {
                for (SimulatedScanners.Scanner s : SCANNERS.values()) {
                    if (s.parent == null) present.add(s.info(this));
                }
            }
        }
        for (DCSScannerInfo info : present) d.dcssdkEventScannerAppeared(info);
    }

    /** Adds the attached scanners (with their auxiliary ones) that have no open session. */
    public void dcssdkGetAvailableScannersList(ArrayList<DCSScannerInfo> list) {
        synchronized (LOCK) {
            for (SimulatedScanners.Scanner s : SCANNERS.values()) {
                if (s.parent == null && s.sessionOwner == null) list.add(s.info(this));
            }
        }
    }

    /** Adds the attached scanners (with their auxiliary ones) whose session this handler holds. */
    public void dcssdkGetActiveScannersList(ArrayList<DCSScannerInfo> list) {
        synchronized (LOCK) {
            for (SimulatedScanners.Scanner s : SCANNERS.values()) {
                if (s.parent == null && s.sessionOwner == this) list.add(s.info(this));
            }
        }
    }

    /** Opens a session with the scanner and fires SessionEstablished. */
    public DCSSDKDefs.DCSSDK_RESULT dcssdkEstablishCommunicationSession(int scannerId) {
        log("establishCommunicationSession " + scannerId);
        IDcsSdkApiDelegate d;
        DCSScannerInfo info;
        synchronized (LOCK) {
            SimulatedScanners.Scanner s = SCANNERS.get(scannerId);
            if (s == null) return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_NOT_AVAILABLE;
            if (s.sessionOwner != null) return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_ALREADY_ACTIVE;
            s.sessionOwner = this;
            d = delegateFor(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_ESTABLISHMENT);
            info = s.info(this);
        }
        if (d != null) d.dcssdkEventCommunicationSessionEstablished(info);
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    /** Closes this handler's session with the scanner and fires SessionTerminated. */
    public DCSSDKDefs.DCSSDK_RESULT dcssdkTerminateCommunicationSession(int scannerId) {
        log("terminateCommunicationSession " + scannerId);
        IDcsSdkApiDelegate d;
        synchronized (LOCK) {
            SimulatedScanners.Scanner s = SCANNERS.get(scannerId);
            if (s == null) return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_NOT_AVAILABLE;
            if (s.sessionOwner != this) return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_NOT_ACTIVE;
            s.sessionOwner = null;
            d = delegateFor(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_TERMINATION);
        }
        if (d != null) d.dcssdkEventCommunicationSessionTerminated(scannerId);
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    /** Sets whether the session is re-opened when the (attached) scanner is attached again. */
    public DCSSDKDefs.DCSSDK_RESULT dcssdkEnableAutomaticSessionReestablishment(boolean enable, int scannerId) {
        log("enableAutomaticSessionReestablishment " + enable + " " + scannerId);
        synchronized (LOCK) {
            if (!SCANNERS.containsKey(scannerId)) return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_NOT_AVAILABLE;
            if (enable) autoReconnect.add(scannerId);
            else autoReconnect.remove(scannerId);
        }
        return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
    }

    /** Runs a command on a scanner whose session this handler holds; the reply goes to outXml. */
    public DCSSDKDefs.DCSSDK_RESULT dcssdkExecuteCommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE opCode,
                                                                           String inXml, StringBuilder outXml,
                                                                           int scannerId) {
        return execute(opCode, inXml, outXml, scannerId);
    }

    /** The same commands, sent the SSI way; the simulated scanner answers both alike. */
    public DCSSDKDefs.DCSSDK_RESULT dcssdkExecuteSSICommandOpCodeInXMLForScanner(DCSSDKDefs.DCSSDK_COMMAND_OPCODE opCode,
                                                                              String inXml, StringBuilder outXml,
                                                                              int scannerId) {
        return execute(opCode, inXml, outXml, scannerId);
    }

    /** The view with the pairing barcode; null while the mode is DISABLED. */
    public BarCodeView dcssdkGetUSBSNAPIWithImagingBarcode() {
        synchronized (LOCK) {
            if (!isOn()) return null;
        }
        return new BarCodeView(context);
    }

    /** True unless the mode is DISABLED. Called under LOCK. */
    boolean isOn() {
        return mode != DCSSDKDefs.DCSSDK_MODE.DCSSDK_OPMODE_DISABLED;
    }

    /** The delegate if this handler is on and subscribed to the flag (null: an event without a flag). Called under LOCK. */
    IDcsSdkApiDelegate delegateFor(DCSSDKDefs.DCSSDK_EVENT flag) {
        if (!isOn() || (flag != null && (eventMask & flag.value) == 0)) return null;
        return delegate;
    }

    /** Checks the scanner and its session, then runs the command; an id that is no number is INVALID_PARAMS. */
    private DCSSDKDefs.DCSSDK_RESULT execute(DCSSDKDefs.DCSSDK_COMMAND_OPCODE opCode, String inXml, StringBuilder outXml,
                                             int scannerId) {
        log("execute " + opCode + " on " + scannerId + ": " + inXml);
        String in = inXml == null ? "" : inXml;
        synchronized (LOCK) {
            SimulatedScanners.Scanner s = SCANNERS.get(scannerId);
            if (s == null) return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_NOT_AVAILABLE;
            if (s.sessionOwner != this) return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SCANNER_NOT_ACTIVE;
            try {
                return run(s, opCode, in, outXml);
            } catch (NumberFormatException e) {
                return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_INVALID_PARAMS;
            }
        }
    }

    /**
     * SET and STORE keep the values of the {@code <attribute><id>N</id><value>V</value></attribute>}
     * elements; GET answers the ids listed in {@code <attrib_list>N,M</attrib_list>}; GETALL lists the
     * stored ids that way.
     */
    private static DCSSDKDefs.DCSSDK_RESULT run(SimulatedScanners.Scanner s, DCSSDKDefs.DCSSDK_COMMAND_OPCODE opCode,
                                                String in, StringBuilder outXml) {
        switch (opCode) {
            case DCSSDK_RSM_ATTR_SET:
            case DCSSDK_RSM_ATTR_STORE: {
                Map<Integer, String> values = new LinkedHashMap<>();
                Matcher attribute = ATTRIBUTE.matcher(in);
                while (attribute.find()) {
                    Matcher id = ID.matcher(attribute.group(1));
                    Matcher value = VALUE.matcher(attribute.group(1));
                    if (!id.find() || !value.find()) return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_INVALID_PARAMS;
                    values.put(Integer.valueOf(id.group(1)), value.group(1));
                }
                if (values.isEmpty()) return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_INVALID_PARAMS;
                s.attributes.putAll(values);
                return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
            }
            case DCSSDK_RSM_ATTR_GET: {
                Matcher list = ID_LIST.matcher(in);
                if (!list.find() || list.group(1).isBlank()) return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_INVALID_PARAMS;
                StringBuilder reply = new StringBuilder();
                for (String item : list.group(1).split(",")) {
                    int id = Integer.parseInt(item.trim());
                    String value = s.attributes.get(id);
                    if (value == null) return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_FAILURE;
                    reply.append("<attribute><id>").append(id).append("</id><value>").append(value)
                            .append("</value></attribute>");
                }
                reply(outXml, s.id, reply);
                return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
            }
            case DCSSDK_RSM_ATTR_GETALL: {
                StringBuilder ids = new StringBuilder();
                for (Integer id : s.attributes.keySet()) ids.append(ids.length() == 0 ? "" : ",").append(id);
                reply(outXml, s.id, ids);
                return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_SUCCESS;
            }
            default:
                return DCSSDKDefs.DCSSDK_RESULT.DCSSDK_RESULT_OPCODE_NOT_SUPPORTED;
        }
    }

    /** Writes {@code <outArgs><scannerID>ID</scannerID><arg-xml><attrib_list>LIST</attrib_list></arg-xml></outArgs>}. */
    private static void reply(StringBuilder outXml, int scannerId, CharSequence list) {
        outXml.append("<outArgs><scannerID>").append(scannerId).append("</scannerID><arg-xml><attrib_list>")
                .append(list).append("</attrib_list></arg-xml></outArgs>");
    }

    private void log(String message) {
        if (logging) Log.d(TAG, message);
    }
}
