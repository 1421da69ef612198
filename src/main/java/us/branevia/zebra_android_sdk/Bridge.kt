/*
 * Connects Dart host-API calls to the scanner SDK and sends the SDK's delegate callbacks back to
 * Dart as Flutter API events. The lifecycle calls initialize and shutdown run on the main looper
 * through runOnMain. Every other host call runs on a single daemon executor through runOnSerial,
 * and the Dart caller blocks until it finishes. connect and disconnect start the SDK session call
 * on a throwaway thread, then wait on a per-scanner latch that the matching delegate callback
 * counts down. initialize must come before any serial call, because requireSdk throws until it has
 * run.
 */
package us.branevia.zebra_android_sdk

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.zebra.barcode.sdk.sms.ConfigurationUpdateEvent
import com.zebra.scannercontrol.DCSSDKDefs
import com.zebra.scannercontrol.DCSScannerInfo
import com.zebra.scannercontrol.FirmwareUpdateEvent
import com.zebra.scannercontrol.IDcsSdkApiDelegate
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Native bridge for the Zebra Android SDK. Implements [ZebraScannerHostApi] (Pigeon host
 * surface, called from Dart) and [IDcsSdkApiDelegate] (SDK events fanned out to the
 * Dart side via [ZebraScannerFlutterApi]).
 */
internal class Bridge(
    private val applicationContext: Context,
    private val flutterApi: ZebraScannerFlutterApi,
    private val sdkFactory: (Context) -> SdkHandlerFacade = ::RealSdkHandlerFacade,
) : ZebraScannerHostApi, IDcsSdkApiDelegate {

    /**
     * activity, sdk and currentMode are volatile because main-thread lifecycle calls write them,
     * while the serial executor thread and SDK callbacks read them.
     */
    @Volatile private var activity: Activity? = null
    /**
     * A null sdk means the bridge is not initialized; requireSdk turns that into
     * ERR_SDK_NOT_INITIALIZED.
     */
    @Volatile private var sdk: SdkHandlerFacade? = null
    /**
     * A non-null currentMode marks the bridge as initialized; initialize uses it to reject a
     * different mode or to skip a repeat call with the same mode.
     */
    @Volatile private var currentMode: OperationalMode? = null
    /** Cache of scanner info keyed by scannerId, kept up to date from scanner and session events. */
    private val scannerCache: MutableMap<Long, ScannerInfoMsg> = ConcurrentHashMap()
    /**
     * Per-scanner one-shot latches for blocking [connect] / [disconnect] calls. Populated
     * before the SDK call fires, removed in a finally block. The matching SDK event
     * (`dcssdkEventCommunicationSessionEstablished` / `..._Terminated`) counts the latch
     * down, so the call reports success only once the SDK has delivered that event.
     */
    private val pendingSessionWaiters: MutableMap<Int, CountDownLatch> = ConcurrentHashMap()
    /**
     * Keyed by Int because the SDK callbacks deliver Int ids, while Pigeon passes Long ids that
     * connect and disconnect convert with toInt.
     */
    private val pendingTerminationWaiters: MutableMap<Int, CountDownLatch> = ConcurrentHashMap()

    /**
     * Single-thread executor through which all SDK calls other than the main-thread
     * lifecycle ones (initialize/shutdown) are serialized.
     *
     * Kept synchronous on the Pigeon wire by having callers submit a task and
     * `get()` the future.
     */
    private val serialExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "zebra-sdk-serial").apply { isDaemon = true }
    }

    /**
     * Submit [block] to the single-thread SDK executor and block the caller until it
     * completes. Anything thrown by [block] propagates unchanged; other failures of the
     * submission are wrapped as `ERR_PLUGIN_INTERNAL`.
     */
    private fun <T> runOnSerial(block: () -> T): T {
        // get() blocks the Pigeon thread until the task finishes, so at most one SDK call is ever
        // in flight and later calls queue behind it.
        return try {
            serialExecutor.submit(Callable { block() }).get()
        } catch (e: ExecutionException) {
            // ExecutionException is unwrapped so that a ZebraScannerPigeonError thrown inside
            // block reaches Dart with its own code, for example INVALID_PARAMS from an unknown
            // opcode.
            throw e.cause ?: e
        } catch (e: Exception) {
            // Failures such as rejection by an executor that teardown has shut down, or an
            // interrupted get(), become ERR_PLUGIN_INTERNAL.
            throw wrap(e)
        }
    }

    /** Main-looper handler used by [runOnMain] and [postToMain]. */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * The activity is only read by getSnapiPairingBarcodePng, which passes it on even when it is
     * null.
     */
    fun setActivity(activity: Activity?) { this.activity = activity }

    /** Reset all state and stop the serial executor. */
    fun teardown() {
        // The delegate is detached before close, and each step runs in runCatching, so a failure
        // in one step does not stop the state reset below.
        sdk?.let {
            runCatching { it.setDelegate(null) }
            runCatching { it.close() }
        }
        sdk = null
        currentMode = null
        scannerCache.clear()
        activity = null
        // shutdownNow interrupts the running task and drops queued ones. After this point every
        // runOnSerial submission is rejected, so the bridge cannot serve serial calls again.
        if (!serialExecutor.isShutdown) {
            serialExecutor.shutdownNow()
            try {
                // The wait is capped at two seconds so teardown cannot hang on a stuck SDK call.
                serialExecutor.awaitTermination(2, TimeUnit.SECONDS)
            } catch (e: InterruptedException) {
                // Restores the interrupt flag that awaitTermination cleared, so callers further up
                // can still see it.
                Thread.currentThread().interrupt()
            }
        }
    }

    // --- ZebraScannerHostApi ---

    override fun initialize(mode: OperationalMode) {
        runOnMain {
            Log.d(TAG, "initialize(mode=$mode) — currentMode=$currentMode sdk=${sdk != null}")
            // Example: initialize(A) followed by initialize(A) returns early, while initialize(B)
            // throws INVALID_PARAMS until shutdown clears currentMode.
            currentMode?.let { existing ->
                if (existing != mode) {
                    throw ZebraScannerPigeonError(
                        code = "INVALID_PARAMS",
                        message = "Already initialized in mode $existing; call shutdown() " +
                            "before re-initializing in mode $mode.",
                        details = null,
                    )
                }
                return@runOnMain  // idempotent re-init with the same mode
            }
            val newSdk = sdkFactory(applicationContext)
            newSdk.setDelegate(this)
            newSdk.setOperationalMode(EnumMapping.toSdkMode(mode))
            // The event kinds are combined into one bitmask with bitwise or; only these kinds are
            // requested.
            newSdk.subscribeForEvents(
                (DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_APPEARANCE.value
                    or DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SCANNER_DISAPPEARANCE.value
                    or DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_ESTABLISHMENT.value
                    or DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_SESSION_TERMINATION.value
                    or DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_BARCODE.value
                    or DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_IMAGE.value
                    or DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_VIDEO.value
                    or DCSSDKDefs.DCSSDK_EVENT.DCSSDK_EVENT_BINARY_DATA.value),
            )
            // Scanner detection is enabled in every mode.
            newSdk.enableAvailableScannersDetection(true)
            // sdk and currentMode are assigned only after every setup call succeeds. An exception
            // partway through therefore leaves the bridge uninitialized, and runOnMain wraps the
            // exception as ERR_PLUGIN_INTERNAL.
            sdk = newSdk
            currentMode = mode
            Log.d(
                TAG,
                "initialize complete; RSM opcode int values: " +
                    "GET=${DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_RSM_ATTR_GET.value} " +
                    "SET=${DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_RSM_ATTR_SET.value} " +
                    "STORE=${DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_RSM_ATTR_STORE.value} " +
                    "GETALL=${DCSSDKDefs.DCSSDK_COMMAND_OPCODE.DCSSDK_RSM_ATTR_GETALL.value}",
            )
        }
    }

    /**
     * Performs the same reset as teardown but leaves the executor and the activity alone, so
     * initialize can be called again afterwards.
     */
    override fun shutdown() {
        runOnMain {
            sdk?.let {
                runCatching { it.setDelegate(null) }
                runCatching { it.close() }
            }
            sdk = null
            currentMode = null
            scannerCache.clear()
        }
    }

    override fun enableScannerDetection(enable: Boolean) {
        runOnSerial { requireSdk().enableAvailableScannersDetection(enable) }
    }

    /**
     * Every entry is reported as inactive here and as active in getActiveScanners, whatever the
     * SDK's own flag says. Auxiliary scanners are flattened into the same list.
     */
    override fun getAvailableScanners(): List<ScannerInfoMsg> = runOnSerial {
        val tree = ArrayList<DCSScannerInfo>()
        requireSdk().getAvailableScannersList(tree)
        flatten(tree).map { it.toMsg(false) }
    }

    override fun getActiveScanners(): List<ScannerInfoMsg> = runOnSerial {
        val tree = ArrayList<DCSScannerInfo>()
        requireSdk().getActiveScannersList(tree)
        flatten(tree).map { it.toMsg(true) }
    }

    override fun connect(scannerId: Long): SdkResult = runOnSerial {
        val id = scannerId.toInt()
        val sdk = requireSdk()
        Log.d(TAG, "connect(id=$id) — firing dcssdkEstablishCommunicationSession asynchronously")
        // The latch is registered before the SDK call fires, so an established event that arrives
        // before await starts still counts it down.
        val latch = CountDownLatch(1)
        pendingSessionWaiters[id] = latch
        try {
            // Fire the SDK call on a background thread so the establish call can take as
            // long as it needs without blocking us. Our latch wait below is what actually
            // bounds how long Dart sees the connect as outstanding.
            Thread {
                runCatching {
                    // The thread uses the sdk captured above, so a shutdown during the call does
                    // not affect the reference the call uses.
                    val raw = sdk.establishCommunicationSession(id)
                    Log.d(TAG, "[bg] establishCommunicationSession($id) eventually returned raw=${raw}")
                }.onFailure { Log.w(TAG, "[bg] establishCommunicationSession threw", it) }
            }.apply {
                name = "zebra-establishSession-$id"
                isDaemon = true
                start()
            }
            // Example: an established event after three seconds makes await return true and gives
            // SUCCESS. No event within ten seconds gives RESPONSE_TIMEOUT while the background
            // call keeps running. The serial executor is held for the whole wait, so other serial
            // calls queue behind it.
            val established = latch.await(CONNECT_TIMEOUT_SEC, TimeUnit.SECONDS)
            Log.d(TAG, "connect(id=$id) latch awaited; established=$established")
            if (established) SdkResult.SUCCESS else SdkResult.RESPONSE_TIMEOUT
        } finally {
            // Removing the latch in finally means a late event finds no entry, and its countDown
            // is skipped through the safe call.
            pendingSessionWaiters.remove(id)
        }
    }

    /**
     * Mirrors connect, but waits for the session-terminated callback and uses
     * pendingTerminationWaiters instead.
     */
    override fun disconnect(scannerId: Long): SdkResult = runOnSerial {
        val id = scannerId.toInt()
        val sdk = requireSdk()
        Log.d(TAG, "disconnect(id=$id) — firing dcssdkTerminateCommunicationSession asynchronously")
        val latch = CountDownLatch(1)
        pendingTerminationWaiters[id] = latch
        try {
            Thread {
                runCatching {
                    val raw = sdk.terminateCommunicationSession(id)
                    Log.d(TAG, "[bg] terminateCommunicationSession($id) eventually returned raw=${raw}")
                }.onFailure { Log.w(TAG, "[bg] terminateCommunicationSession threw", it) }
            }.apply {
                name = "zebra-terminateSession-$id"
                isDaemon = true
                start()
            }
            val terminated = latch.await(CONNECT_TIMEOUT_SEC, TimeUnit.SECONDS)
            Log.d(TAG, "disconnect(id=$id) latch awaited; terminated=$terminated")
            if (terminated) SdkResult.SUCCESS else SdkResult.RESPONSE_TIMEOUT
        } finally {
            pendingTerminationWaiters.remove(id)
        }
    }

    override fun setAutoReconnect(scannerId: Long, enable: Boolean): SdkResult = runOnSerial {
        // The SDK's raw result is returned to Dart through EnumMapping.fromSdkResult, not turned
        // into an exception.
        val result = requireSdk().enableAutomaticSessionReestablishment(enable, scannerId.toInt())
        EnumMapping.fromSdkResult(result)
    }

    override fun executeCommand(opCodeRaw: Long, inXml: String, scannerId: Long): CommandResultMsg =
        runOnSerial { runOpcodeCommand(opCodeRaw, inXml, scannerId, ssi = false) }

    override fun executeSsiCommand(opCodeRaw: Long, inXml: String, scannerId: Long): CommandResultMsg =
        runOnSerial { runOpcodeCommand(opCodeRaw, inXml, scannerId, ssi = true) }

    override fun getSnapiPairingBarcodePng(width: Long, height: Long): ByteArray = runOnSerial {
        // Width and height arrive as Long from Pigeon and are narrowed to Int for the renderer.
        PairingBarcodeRenderer.renderPng(activity, requireSdk(), width.toInt(), height.toInt())
    }

    // --- IDcsSdkApiDelegate ---

    override fun dcssdkEventScannerAppeared(info: DCSScannerInfo) {
        Log.d(
            TAG,
            "dcssdkEventScannerAppeared id=${info.scannerID} name=${info.scannerName} " +
                "conn=${info.connectionType} active=${info.isActive}",
        )
        // Unlike the list queries, appearance events keep the SDK's own isActive flag.
        val msg = info.toMsg(active = info.isActive)
        scannerCache[msg.scannerId] = msg
        // The empty lambdas are reply callbacks, so the outcome of each Dart notification is
        // ignored.
        postToMain { flutterApi.onScannerAppeared(msg) {} }
    }

    override fun dcssdkEventScannerDisappeared(scannerId: Int) {
        Log.d(TAG, "dcssdkEventScannerDisappeared id=$scannerId")
        val id = scannerId.toLong()
        scannerCache.remove(id)
        postToMain { flutterApi.onScannerDisappeared(id) {} }
    }

    override fun dcssdkEventCommunicationSessionEstablished(info: DCSScannerInfo) {
        Log.d(TAG, "dcssdkEventCommunicationSessionEstablished id=${info.scannerID}")
        // Unblock the thread waiting on this session in connect().
        pendingSessionWaiters[info.scannerID]?.countDown()
        val msg = info.toMsg(active = true)
        scannerCache[msg.scannerId] = msg
        postToMain { flutterApi.onSessionEstablished(msg) {} }
    }

    override fun dcssdkEventCommunicationSessionTerminated(scannerId: Int) {
        Log.d(TAG, "dcssdkEventCommunicationSessionTerminated id=$scannerId")
        // Unblock the thread waiting on this session in disconnect().
        pendingTerminationWaiters[scannerId]?.countDown()
        val id = scannerId.toLong()
        // Only cached scanners are updated; a terminated scanner that is not in the cache stays
        // absent.
        scannerCache[id]?.let { scannerCache[id] = it.copy(isActive = false) }
        postToMain { flutterApi.onSessionTerminated(id) {} }
    }

    override fun dcssdkEventBarcode(barcodeData: ByteArray, barcodeType: Int, fromScannerID: Int) {
        Log.d(
            TAG,
            "dcssdkEventBarcode id=$fromScannerID type=$barcodeType len=${barcodeData.size}",
        )
        val evt = BarcodeEventMsg(
            fromScannerId = fromScannerID.toLong(),
            data = barcodeData,
            type = barcodeType.toLong(),
            timestamp = System.currentTimeMillis(),
        )
        postToMain { flutterApi.onBarcode(evt) {} }
    }

    override fun dcssdkEventImage(imageData: ByteArray, fromScannerID: Int) {
        postToMain { flutterApi.onImage(fromScannerID.toLong(), imageData) {} }
    }

    override fun dcssdkEventVideo(videoFrame: ByteArray, fromScannerID: Int) {
        postToMain { flutterApi.onVideo(fromScannerID.toLong(), videoFrame) {} }
    }

    override fun dcssdkEventBinaryData(binaryData: ByteArray, fromScannerID: Int) {
        postToMain { flutterApi.onBinaryData(fromScannerID.toLong(), binaryData) {} }
    }

    override fun dcssdkEventFirmwareUpdate(event: FirmwareUpdateEvent) {
        // -1 stands in for the scanner id when the event carries no scanner info.
        val scannerId = event.scannerInfo?.scannerID?.toLong() ?: -1L
        val total = event.maxRecords
        val current = event.currentRecord
        // The multiplication by 100L is done in Long arithmetic. Example: current 250 of total
        // 1000 gives 25. A zero total gives 0 instead of dividing by zero.
        val percent = if (total > 0) (current * 100L / total) else 0L
        val type = event.eventType
        val typeName = type?.name
        // The ordinal and name of the event type are sent separately; a null type gives index -1
        // and a null name.
        val typeIndex = type?.ordinal?.toLong() ?: -1L
        postToMain { flutterApi.onFirmwareUpdate(scannerId, typeIndex, percent, typeName) {} }
    }

    override fun dcssdkEventConfigurationUpdate(event: ConfigurationUpdateEvent) {
        // Configuration updates are not forwarded.
    }

    override fun dcssdkEventAuxScannerAppeared(
        newTopology: DCSScannerInfo,
        auxScanner: DCSScannerInfo,
    ) {
        // Both scanners keep their own isActive flags. This event is forwarded to Dart without
        // touching scannerCache.
        val top = newTopology.toMsg(active = newTopology.isActive)
        val aux = auxScanner.toMsg(active = auxScanner.isActive)
        postToMain { flutterApi.onAuxScannerAppeared(top, aux) {} }
    }

    // --- Internal helpers ---

    /** Runs [block] on the main thread: directly if already there, otherwise posted. */
    private inline fun postToMain(crossinline block: () -> Unit) {
        // On the main thread the block runs inline at once; from any other thread it is queued
        // behind work the main looper already holds.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post { block() }
        }
    }

    /**
     * Blocks the calling thread until [block] completes on main, for at most
     * [MAIN_THREAD_DISPATCH_TIMEOUT_SEC] seconds. Propagates Throwable.
     */
    private fun <T> runOnMain(block: () -> T): T {
        // Running inline on the main thread is required, because posting and then waiting on the
        // latch here would deadlock: the posted block could never run.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                return block()
            } catch (t: Throwable) {
                // Pigeon errors pass through; unknown exceptions become ERR_PLUGIN_INTERNAL.
                if (t is ZebraScannerPigeonError) throw t else throw wrap(t)
            }
        }
        // The main thread writes result and error, and the caller reads them after await. The
        // latch's countDown and await make those writes visible to the caller.
        var result: T? = null
        var error: Throwable? = null
        val latch = CountDownLatch(1)
        mainHandler.post {
            try {
                result = block()
            } catch (t: Throwable) {
                error = t
            } finally {
                latch.countDown()
            }
        }
        // On timeout the posted block stays queued and may still run later; its result and any
        // error are discarded.
        if (!latch.await(MAIN_THREAD_DISPATCH_TIMEOUT_SEC, TimeUnit.SECONDS)) {
            throw ZebraScannerPigeonError(
                code = "ERR_PLUGIN_INTERNAL",
                message = "Main-thread dispatch exceeded ${MAIN_THREAD_DISPATCH_TIMEOUT_SEC}s.",
                details = null,
            )
        }
        error?.let {
            throw if (it is ZebraScannerPigeonError) it else wrap(it)
        }
        // The cast is needed because result is held as T?. When T is nullable and block returned
        // null, the cast yields null.
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    private fun requireSdk(): SdkHandlerFacade =
        sdk ?: throw ZebraScannerPigeonError(
            code = "ERR_SDK_NOT_INITIALIZED",
            message = "ZebraScannerHostApi.initialize() must be called first.",
            details = null,
        )

    /**
     * When an exception has no message its class name is used, for example IllegalStateException.
     */
    private fun wrap(t: Throwable): ZebraScannerPigeonError =
        if (t is ZebraScannerPigeonError) t
        else ZebraScannerPigeonError(
            code = "ERR_PLUGIN_INTERNAL",
            message = t.message ?: t.javaClass.simpleName,
            details = null,
        )

    private fun runOpcodeCommand(
        opCodeRaw: Long,
        inXml: String,
        scannerId: Long,
        ssi: Boolean,
    ): CommandResultMsg {
        val sdk = requireSdk()
        // The opcode is checked before any SDK call, so an unknown raw value fails with
        // INVALID_PARAMS and reaches no scanner.
        val opCode = sdkOpCodeFromRawOrThrow(opCodeRaw)
        val outXml = StringBuilder()
        Log.d(
            TAG,
            "executeCommand(ssi=$ssi opCode=$opCode raw=$opCodeRaw scannerId=$scannerId " +
                "inXml=$inXml)",
        )
        val result = if (ssi) {
            sdk.executeSsiCommandOpCodeInXMLForScanner(opCode, inXml, outXml, scannerId.toInt())
        } else {
            sdk.executeCommandOpCodeInXMLForScanner(opCode, inXml, outXml, scannerId.toInt())
        }
        Log.d(
            TAG,
            "executeCommand → result=$result outXml=$outXml",
        )
        return CommandResultMsg(
            result = EnumMapping.fromSdkResult(result),
            outXml = if (outXml.isEmpty()) null else outXml.toString(),
        )
    }

    private fun sdkOpCodeFromRawOrThrow(raw: Long): DCSSDKDefs.DCSSDK_COMMAND_OPCODE {
        val rawInt = raw.toInt()
        // The Long is narrowed to Int first and then matched by a linear scan over the enum's
        // values.
        return DCSSDKDefs.DCSSDK_COMMAND_OPCODE.values().firstOrNull { it.value == rawInt }
            ?: throw ZebraScannerPigeonError(
                code = "INVALID_PARAMS",
                message = "Unknown DCSSDK_COMMAND_OPCODE raw value: $rawInt",
                details = null,
            )
    }

    private fun DCSScannerInfo.toMsg(active: Boolean): ScannerInfoMsg = ScannerInfoMsg(
        scannerId = scannerID.toLong(),
        name = scannerName ?: "",
        modelNumber = scannerModel,
        serialNumber = scannerHWSerialNumber,
        connectionType = EnumMapping.fromSdkConnectionType(connectionType),
        isActive = active,
        isAutoReconnectEnabled = isAutoCommunicationSessionReestablishment,
    )

    /** Flattens the scanner tree depth-first, including auxiliary scanners. */
    private fun flatten(tree: List<DCSScannerInfo>): List<DCSScannerInfo> {
        val out = mutableListOf<DCSScannerInfo>()
        // Pre-order traversal: each parent comes before its auxiliaries. Example: roots A (with
        // auxiliary B) and C give A, B, C.
        fun walk(node: DCSScannerInfo) {
            out.add(node)
            // A node with null auxiliaryScanners contributes only itself.
            node.auxiliaryScanners?.values?.forEach { walk(it) }
        }
        tree.forEach { walk(it) }
        return out
    }

    companion object {
        private const val TAG = "ZebraBridge"
        /**
         * Caps how long runOnMain waits for a posted lifecycle block.
         */
        private const val MAIN_THREAD_DISPATCH_TIMEOUT_SEC = 10L
        /**
         * Shared by connect and disconnect as the longest wait for the matching session callback.
         */
        private const val CONNECT_TIMEOUT_SEC = 10L
    }
}
