// A stand-in for the scanner SDK (a device): the simulated scanners and the host's controls over them.
package com.zebra.scannercontrol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;

/**
 * The scanners attached to the simulated device, seen by every SDKHandler. The host's part (tests,
 * the start example) attaches and detaches them and makes them scan or send data. Each method fires
 * the matching delegate events synchronously, on the calling thread, after its state change.
 */
public final class SimulatedScanners {
    /** Guards all scanner and handler state. */
    static final Object LOCK = new Object();
    /** Attached scanners by id, in attach order (auxiliary scanners too). */
    static final Map<Integer, Scanner> SCANNERS = new LinkedHashMap<>();
    /** The SDKHandlers created since the last reset. */
    static final Set<SDKHandler> HANDLERS = Collections.newSetFromMap(new WeakHashMap<>());

    private SimulatedScanners() {
    }

    /** One attached scanner: its identity, its attribute store and the handler holding its session. */
    static final class Scanner {
        final int id;
        final String name;
        final String model;
        final String serialNumber;
        final DCSSDKDefs.DCSSDK_CONN_TYPES connectionType;
        /** The scanner this one is attached behind, or null. */
        final Scanner parent;
        /** Attribute values by attribute id. */
        final Map<Integer, String> attributes = new TreeMap<>();
        /** The handler with an open session, or null. */
        SDKHandler sessionOwner;

        Scanner(int id, String name, String model, String serialNumber, DCSSDKDefs.DCSSDK_CONN_TYPES connectionType,
                Scanner parent) {
            this.id = id;
            this.name = name;
            this.model = model;
            this.serialNumber = serialNumber;
            this.connectionType = connectionType;
            this.parent = parent;
        }

        /** This scanner as the given handler sees it, with its auxiliary scanners. Called under LOCK. */
        DCSScannerInfo info(SDKHandler viewer) {
            Map<Integer, DCSScannerInfo> aux = new LinkedHashMap<>();
            for (Scanner s : SCANNERS.values()) {
                if (s.parent == this) aux.put(s.id, s.info(viewer));
            }
            return new DCSScannerInfo(id, name, model, serialNumber, connectionType, sessionOwner == viewer,
                    viewer.autoReconnect.contains(id), aux);
        }
    }

    /** Attaches a scanner; throws IllegalArgumentException if the id is taken. */
    public static void attach(int scannerId, String name, String model, String serialNumber,
                              DCSSDKDefs.DCSSDK_CONN_TYPES connectionType) {
        add(scannerId, name, model, serialNumber, connectionType, null);
    }

    /** Attaches a scanner behind an attached one (its connection type); fires AuxScannerAppeared. */
    public static void attachAuxiliary(int parentId, int scannerId, String name, String model, String serialNumber) {
        add(scannerId, name, model, serialNumber, null, parentId);
    }

    private static void add(int id, String name, String model, String serialNumber,
                            DCSSDKDefs.DCSSDK_CONN_TYPES connectionType, Integer parentId) {
        List<Runnable> events = new ArrayList<>();
        synchronized (LOCK) {
            if (SCANNERS.containsKey(id)) throw new IllegalArgumentException("Scanner " + id + " is already attached");
            Scanner parent = parentId == null ? null : scanner(parentId);
            Scanner scanner = new Scanner(id, name, model, serialNumber,
                    parent == null ? connectionType : parent.connectionType, parent);
            SCANNERS.put(id, scanner);
            for (SDKHandler h : HANDLERS) {
                IDcsSdkApiDelegate d = h.detectionEnabled
                        ? h.delegateFor(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_APPEARANCE) : null;
                if (d != null && parent == null) {
                    DCSScannerInfo info = scanner.info(h);
                    events.add(() -> d.dcssdkEventScannerAppeared(info));
                } else if (d != null) {
                    Scanner root = parent;
                    while (root.parent != null) root = root.parent;
                    DCSScannerInfo topology = root.info(h);
                    DCSScannerInfo aux = scanner.info(h);
                    events.add(() -> d.dcssdkEventAuxScannerAppeared(topology, aux));
                }
                // A handler that asked for automatic re-establishment gets the session back at once.
                if (h.autoReconnect.contains(id) && scanner.sessionOwner == null && h.isOn()) {
                    scanner.sessionOwner = h;
                    IDcsSdkApiDelegate s = h.delegateFor(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_ESTABLISHMENT);
                    DCSScannerInfo info = scanner.info(h);
                    if (s != null) events.add(() -> s.dcssdkEventCommunicationSessionEstablished(info));
                }
            }
        }
        events.forEach(Runnable::run);
    }

    /**
     * Detaches a scanner and the scanners behind it: its session ends (SessionTerminated to the
     * session's handler), then ScannerDisappeared.
     */
    public static void detach(int scannerId) {
        List<Runnable> events = new ArrayList<>();
        synchronized (LOCK) {
            remove(scanner(scannerId), events);
        }
        events.forEach(Runnable::run);
    }

    private static void remove(Scanner scanner, List<Runnable> events) {
        for (Scanner s : new ArrayList<>(SCANNERS.values())) {
            if (s.parent == scanner) remove(s, events);
        }
        SCANNERS.remove(scanner.id);
        int id = scanner.id;
        if (scanner.sessionOwner != null) {
            IDcsSdkApiDelegate d = scanner.sessionOwner.delegateFor(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_TERMINATION);
            scanner.sessionOwner = null;
            if (d != null) events.add(() -> d.dcssdkEventCommunicationSessionTerminated(id));
        }
        for (SDKHandler h : HANDLERS) {
            IDcsSdkApiDelegate d = h.detectionEnabled
                    ? h.delegateFor(DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_DISAPPEARANCE) : null;
            if (d != null) events.add(() -> d.dcssdkEventScannerDisappeared(id));
        }
    }

    /** The scanner reads a barcode. Returns false when no handler holding its session takes barcodes. */
    public static boolean scan(int scannerId, byte[] data, int barcodeType) {
        return deliver(scannerId, DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_BARCODE,
                (d, info) -> d.dcssdkEventBarcode(data, barcodeType, scannerId));
    }

    /** The scanner sends an image to the handler holding its session; false when none takes it. */
    public static boolean sendImage(int scannerId, byte[] image) {
        return deliver(scannerId, DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_IMAGE, (d, info) -> d.dcssdkEventImage(image, scannerId));
    }

    /** The scanner sends a video frame to the handler holding its session; false when none takes it. */
    public static boolean sendVideo(int scannerId, byte[] frame) {
        return deliver(scannerId, DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_VIDEO, (d, info) -> d.dcssdkEventVideo(frame, scannerId));
    }

    /** The scanner sends binary data to the handler holding its session; false when none takes it. */
    public static boolean sendBinaryData(int scannerId, byte[] data) {
        return deliver(scannerId, DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_BINARY_DATA,
                (d, info) -> d.dcssdkEventBinaryData(data, scannerId));
    }

    /**
     * The scanner reports a firmware-update step to the handler holding its session (there is no
     * event flag for it); false when there is none.
     */
    public static boolean firmwareUpdate(int scannerId, DCSSDKDefs.DCSSDK_FU_EVENT_TYPE type, int currentRecord,
                                         int maxRecords) {
        return deliver(scannerId, null,
                (d, info) -> d.dcssdkEventFirmwareUpdate(new FirmwareUpdateEvent(info, type, currentRecord, maxRecords)));
    }

    /** Forgets all scanners and all handlers made so far (they get no more events); for use between tests. */
    public static void reset() {
        synchronized (LOCK) {
            SCANNERS.clear();
            HANDLERS.clear();
        }
    }

    private static boolean deliver(int scannerId, DCSSDKDefs.DCSSDK_EVENT flag,
                                   BiConsumer<IDcsSdkApiDelegate, DCSScannerInfo> event) {
        IDcsSdkApiDelegate d;
        DCSScannerInfo info;
        synchronized (LOCK) {
            Scanner scanner = scanner(scannerId);
            if (scanner.sessionOwner == null) return false;
            d = scanner.sessionOwner.delegateFor(flag);
            info = scanner.info(scanner.sessionOwner);
        }
        if (d == null) return false;
        event.accept(d, info);
        return true;
    }

    /** The attached scanner with this id; throws IllegalArgumentException if there is none. Called under LOCK. */
    private static Scanner scanner(int scannerId) {
        Scanner scanner = SCANNERS.get(scannerId);
        if (scanner == null) throw new IllegalArgumentException("No scanner " + scannerId + " is attached");
        return scanner;
    }
}
