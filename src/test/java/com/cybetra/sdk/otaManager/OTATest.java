package com.cybetra.sdk.otaManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brivetor.otaupdater.standin.EloOTAServiceV1;
import com.brivetor.otaupdater.standin.EloOTAServiceV2;
import com.cybetra.sdk.MainLooper;
import com.cybetra.sdk.rest.VerifyHttpURL;
import com.cybetra.standin.CloudStandIn;
import com.cybetra.standin.OtaCloudStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** OTA's jobs from OTA.instance against the cloud and the updater stand-ins, then its rules. */
@RunWith(RobolectricTestRunner.class)
public class OTATest {
    /**
     * A signed token for user u1 and org o1; the cloud paths below carry these ids.
     */
    private static final String TOKEN = CloudStandIn.jwt("u1", "o1");
    private static final String HOST = "http://127.0.0.1:8089";
    /**
     * Granting this permission skips the check that the device is added to the cloud account;
     * without it, getAvailableVersions answers "Device not added to user".
     */
    private static final String BYPASS = "com.cybetra.sdk.permission.BYPASS_DEVICE_ADDED_CLOUD_CHECK";
    /**
     * The action of the progress broadcasts that progressBroadcasts collects.
     */
    private static final String PROGRESS = "com.brivetor.otaupdater.ACTION_OTA_PROGRESSBAR";
    /**
     * Build.TIME is in milliseconds, and dividing by 1000 gives seconds, the unit of
     * ro.build.date.utc and build-timestamp; DEVICE_BUILD is the device's build time, and adding
     * or subtracting 100 makes a build newer or older.
     */
    private static final long DEVICE_BUILD = Build.TIME / 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Message> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper(), message -> messages.add(Message.obtain(message)));
    private OtaCloudStandIn cloud;
    private EloOTAServiceV2 updater;

    @Before
    public void setUp() {
        CloudStandIn.start();
        cloud = OtaCloudStandIn.serve();
        updater = EloOTAServiceV2.install(app);
        ReflectionHelpers.setStaticField(EloOTAClientV2.class, "otaService", null);
        ReflectionHelpers.setStaticField(EloOTAClientV2.class, "otaVerified", false);
        // OTA.instance keeps its fields between tests, so otaStatus and the EULA flag are reset
        // each time.
        OTA.instance.otaStatus = "EXPIRED";
        OTA.instance.setEULARequired(false);
        // A 7in Pay on Android 14: JSON build info, the V2 updater, the Elo_Pay_7in URLs.
        ShadowBuild.setModel("7in-Pay");
    }

    @After
    public void tearDown() {
        EloOTAClientV2.unbindOtaService(app);
        // Some tests switch to sdk_polaris_qa.properties; this puts the default environment back.
        OTA.instance.selectEnvironment(app, "sdk.properties", false);
        CloudStandIn.stop();
    }

    @Test
    public void checkOtaStatusComparesTheBuildInfoWithTheDevice() throws Exception {
        shadowOf(app).grantPermissions(BYPASS);
        OTA.instance.otaStatus = "ACTIVE"; // an earlier answer; the cloud now says not active
        // The cloud's build is 100 seconds newer than the device's, so the check reports what 21
        // with the version.
        cloud.put("/ota/Elo_Pay_7in/elo-ota-config.json", buildInfo(DEVICE_BUILD + 100, "4.2.5"));
        OTA.instance.checkOTAStatus(app, TOKEN, "", handler);
        assertEquals("21: New OTA Available 4.2.5", next());

        // On a model outside the named series, the build info comes from a build.prop with the
        // same timestamp, giving what 22.
        ShadowBuild.setModel("robolectric"); // not I-Series 4/5: a build.prop file
        File buildProp = file("ro.build.date.utc=" + DEVICE_BUILD + "\nro.build.version.incremental=4.2.5\n");
        OTA.instance.checkOTAStatus(app, TOKEN, "file://" + buildProp, handler);
        assertEquals("22: Device is up to Date", next());

        ShadowBuild.setModel("10in-I-Series-4"); // JSON build info in a file
        // Counting /proc/self/fd before and after shows whether checkOtaFileStatus closes its
        // file.
        int open = openFiles();
        ReflectionHelpers.callInstanceMethod(OTA.instance, "checkOtaFileStatus", ClassParameter.from(Context.class, app),
                ClassParameter.from(String.class, file(buildInfo(DEVICE_BUILD, "4.2.5")).getPath()), ClassParameter.from(Handler.class, handler));
        assertEquals("22: Device is up to Date", next());
        assertEquals("the check closes the file", open, openFiles());

        ShadowBuild.setModel("7in-Pay");
        // A build older than the device's gives what 20.
        OTA.instance.checkOTAStatus(app, TOKEN, new JSONObject(buildInfo(DEVICE_BUILD - 100, "4.1.0")), handler);
        assertEquals("20: No New OTA available", next());
        // Without build-timestamp, the parse error is sent with what 35; the build date is then
        // taken as 0 and compared, which sends one more message.
        OTA.instance.checkOTAStatus(app, TOKEN, new JSONObject("{\"build-version\":\"4.1.0\"}"), handler);
        assertEquals("35: build_date parse error:\nNo value for build-timestamp", next());
        next(); // then the comparison of build date 0 with the device's
        OTA.instance.checkOTAStatus(app, TOKEN, "file:///no/build.prop", handler);
        assertEquals("23: Invalid url or file path: /no/build.prop", next());
        // A URL the cloud does not serve is reported as not valid.
        OTA.instance.checkOTAStatus(app, TOKEN, HOST + "/ota/none/elo-ota-config.json", handler);
        assertEquals("23: OTA url is not valid", next());
    }

    @Test
    public void downloadApplyAbOtaHandsThePackageToTheUpdater() throws Exception {
        // The config URL is the package URL with the file name replaced by elo-ota-config.json.
        String url = HOST + "/ota/custom/elo-i-series-4_0-perf-ota.zip";
        cloud.put("/ota/custom/elo-i-series-4_0-perf-ota.zip", "zip");
        OTA.instance.downloadApplyABOTA(app, TOKEN, url, "", "", handler);
        MainLooper.await(() -> !updater.calls.isEmpty());
        assertEquals("checkForOTA " + HOST + "/ota/custom/elo-ota-config.json " + url, updater.calls.get(0));

        OTA.instance.otaStatus = "ACTIVE"; // an earlier answer; the cloud now says not active
        cloud.put("/ota/i4_in15_std/4.0-ab-18e/elo-ota-config.json", "{}");
        // Given only a version, the URLs are built under /ota/i4_in15_std/ plus the version, with
        // the i-series package name.
        OTA.instance.downloadApplyABOTA(app, TOKEN, "", "", "4.0-ab-18e", handler);
        MainLooper.await(() -> updater.calls.size() == 2);
        assertEquals("checkForOTA " + HOST + "/ota/i4_in15_std/4.0-ab-18e/elo-ota-config.json "
                + HOST + "/ota/i4_in15_std/4.0-ab-18e/elo-i-series-4_0-perf-ota.zip", updater.calls.get(1));

        // The robolectric model uses the V1 updater, which receives Messages; the second one holds
        // the package URL under OTA_PACKAGE_URL.
        ShadowBuild.setModel("robolectric"); // the V1 updater
        EloOTAServiceV1 v1 = EloOTAServiceV1.install(app);
        OTA.instance.downloadApplyABOTA(app, TOKEN, url, "", "", handler);
        assertEquals("10: READY", next());
        assertEquals(url, v1.received.get(1).getData().getString("OTA_PACKAGE_URL"));
        // The V1 updater is unbound before the local copy is tried.
        OTAUtils.getInstance(app, "", "", null).unbindOtaService(app);

        // The local copy goes to the device's /storage/self/primary, which this machine lacks.
        OTA.instance.downloadApplyABOTA(app, TOKEN, "", file("zip").getPath(), "", handler);
        // The what 6 notice comes first, then what 5 reports the failed copy.
        assertEquals("6: Downloading local file ...", next());
        assertEquals("5: Error Downloading Local File", next());
    }

    @Test
    public void scheduleOtaHandsItsDelayAndTheVersionsUrlsToTheUpdater() throws Exception {
        OTA.instance.otaStatus = "ACTIVE"; // an earlier answer; the cloud now says not active
        cloud.put("/ota/i4_in15_std/4.0-ab-18e/elo-ota-config.json", "{}");
        // 3,600,000 ms, one hour, reaches the updater as the SCHEDULE_TIME extra of its start
        // intent.
        OTA.instance.scheduleOTA(app, TOKEN, "4.0-ab-18e", 3_600_000L, handler);
        MainLooper.await(() -> !updater.calls.isEmpty());
        assertEquals("checkForOTA " + HOST + "/ota/i4_in15_std/4.0-ab-18e/elo-ota-config.json "
                + HOST + "/ota/i4_in15_std/4.0-ab-18e/elo-i-series-4_0-perf-ota.zip", updater.calls.get(0));
        assertEquals(3_600_000L, scheduleTime());

        cloud.put("/ota/Elo_Pay_7in/elo-ota-config.json", "{}");
        // With no version, the default URLs for the 7in-Pay model are used, with the
        // elo-7pay-gms-ota.zip package.
        OTA.instance.scheduleOTA(app, TOKEN, "", 60_000L, handler);
        MainLooper.await(() -> updater.calls.size() == 2);
        assertEquals("checkForOTA " + HOST + "/ota/Elo_Pay_7in/elo-ota-config.json "
                + HOST + "/ota/Elo_Pay_7in/elo-7pay-gms-ota.zip", updater.calls.get(1));
        assertEquals(60_000L, scheduleTime());

        shadowOf(app).grantPermissions(BYPASS); // an immediate download after the schedule starts with no delay
        OTA.instance.startDownloadUpgradePackage(app, TOKEN, "", null, "", handler);
        MainLooper.await(() -> updater.calls.size() == 3);
        assertEquals(0L, scheduleTime());
    }

    @Test
    public void startDownloadUpgradePackageDownloadsOrCopiesThePackage() throws Exception {
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        String url = HOST + "/ota/custom/update.zip";
        // A package URL is queued with DownloadManager, and marking the request successful ends
        // the polling.
        OTA.instance.startDownloadUpgradePackage(app, TOKEN, url, null, "", handler);
        MainLooper.await(() -> shadowOf(downloads).getRequestCount() == 1);
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(url, shadowOf(request).getUri().toString());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // skipTo drops the progress messages the poller repeats until the result arrives.
        skipTo("1: Downloaded OTA file successfully");

        OTA.instance.startDownloadUpgradePackage(app, TOKEN, "", null, "4.0-ab-18e", handler);
        MainLooper.await(() -> shadowOf(downloads).getRequestCount() == 2);
        request = shadowOf(downloads).getRequest(1);
        assertEquals(HOST + "/ota/i4_in15_std/4.0-ab-18e/elo-i-series-4_0-perf-ota.zip", shadowOf(request).getUri().toString());
        // A failed download is reported with what 2.
        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        skipTo("2: Failed to download OTA");

        int open = openFiles();
        // A local 3000-byte file is copied with progress 34, 68 and 100, which matches 1024-byte
        // blocks: 1024 times 100 over 3000 is 34, 2048 gives 68, and then the whole file gives
        // 100.
        OTA.instance.startDownloadUpgradePackage(app, TOKEN, "", Uri.fromFile(file("0".repeat(3000))), "", handler);
        assertEquals("6: 34", next());
        assertEquals("6: 68", next());
        assertEquals("6: 100", next());
        assertEquals("4: Copy local OTA file successfully", next());
        // The open file count shows whether the copy closes its streams.
        assertEquals("the copy closes the file", open, openFiles());

        shadowOf(app).grantPermissions(BYPASS);
        OTA.instance.otaStatus = "ACTIVE"; // an earlier answer; the cloud now says not active
        cloud.put("/ota/Elo_Pay_7in/elo-ota-config.json", "{}");
        // With the bypass granted and no URL, the package goes to the updater with the 7in-Pay
        // default URLs.
        OTA.instance.startDownloadUpgradePackage(app, TOKEN, "", null, "", handler);
        MainLooper.await(() -> !updater.calls.isEmpty());
        assertEquals("checkForOTA " + HOST + "/ota/Elo_Pay_7in/elo-ota-config.json "
                + HOST + "/ota/Elo_Pay_7in/elo-7pay-gms-ota.zip", updater.calls.get(0));
    }

    @Test
    public void getAvailableVersionsListsTheVersionsTheDeviceMayTake() {
        // An empty device list, with no serial on this machine, fails the device check.
        cloud.put("/restapi/user:id=u1/org:id=o1/devices", "[]"); // no serial on this machine: the check fails
        OTA.instance.getAvailableVersions(app, TOKEN, null, handler);
        assertEquals("23: Device not added to user", next());
        shadowOf(app).grantPermissions(BYPASS);
        // While otaStatus is EXPIRED, entries with an empty class or os360 are kept and the
        // premium entry is dropped; the result is sorted, 18 before 20.
        cloud.put("/restapi/user:id=u1/org:id=o1/ota/versions/Elo_Pay_7in", "{\"data\":[{\"otaVersion\":\"4.0-ab-20\",\"otaClass\":\"\"},"
                + "{\"otaVersion\":\"4.0-ab-30\",\"otaClass\":\"premium\"},{\"otaVersion\":\"4.0-ab-18\",\"otaClass\":\"os360\"}]}");
        OTA.instance.getAvailableVersions(app, TOKEN, null, handler);
        assertEquals("68: 4.0-ab-18,4.0-ab-20", next());
        // A stale ACTIVE gives the same list, since the cloud now reports not active.
        OTA.instance.otaStatus = "ACTIVE"; // an earlier answer; the cloud now says not active
        OTA.instance.getAvailableVersions(app, TOKEN, null, handler);
        assertEquals("68: 4.0-ab-18,4.0-ab-20", next());

        // Polaris asks with the device serial, which /system/bin/getprop gives on a device only.
        OTA.instance.selectEnvironment(app, "sdk_polaris_qa.properties", false);
        // Without a serial, the request stops with what 23.
        OTA.instance.getAvailableVersions(app, TOKEN, null, handler);
        assertEquals("23: Device serial number is required.", next());
    }

    @Test
    public void getOs360DetailsReportsTheRecordOrItsAbsence() {
        OTA.instance.getOS360Details(app, TOKEN, handler);
        // No record gives what 102: the fixed text followed by the cloud's JSON body.
        assertEquals("102: Failed to get OS360 Details. No OS360 detail available{\"success\":false,\"message\":\"No OS360 record\"}", next());
        cloud.os360Record(true);
        OTA.instance.getOS360Details(app, TOKEN, handler);
        String details = next();
        // With a record, what 101 carries the record JSON, whose os360Status is EXPIRED.
        assertTrue(details, details.startsWith("101: ") && details.contains("\"os360Status\":\"EXPIRED\""));

        OTA.instance.selectEnvironment(app, "sdk_polaris_qa.properties", false);
        OTA.instance.getOS360Details(app, TOKEN, handler);
        // The sdk_polaris_qa.properties environment answers with a record starting with
        // warrantyEndDate, and with {"result":{}} when there is none.
        assertTrue(next().startsWith("101: {\"warrantyEndDate\":"));
        cloud.os360Record(false);
        OTA.instance.getOS360Details(app, TOKEN, handler);
        assertEquals("102: {\"result\":{}}", next());
    }

    @Test
    public void classicVersionsRequestReportsEveryOutcome() {
        String versions = "/ota/classic/versions";
        // ClassicDeviceListener gets the versions URL and the token; each onSuccess(true) first
        // sends the device-added notice, then the outcome of the versions request.
        ClassicDeviceListener listener = new ClassicDeviceListener(OTA.instance, handler, HOST + versions, TOKEN);
        listener.onSuccess(true);
        assertEquals("103: Device added to CybeTra account. Getting available versions...", next());
        // The path is not served yet, and the 404 is reported as up to date.
        assertEquals("103: Unable to get available versions: Device is up to date!", next()); // a 404
        cloud.put(versions, "{\"status\":[{\"status\":\"OK\"},{\"status\":\"FAILED\",\"message\":\"No versions\"}]}");
        listener.onSuccess(true);
        next();
        // A FAILED entry in the status list is reported as its status and message.
        assertEquals("103: FAILED: No versions", next());
        cloud.put(versions, "{\"status\":[]}");
        listener.onSuccess(true);
        next();
        // An empty status list gives the generic failure prefix.
        assertTrue(next().startsWith("103: Unable to get available versions: "));
    }

    @Test
    public void eulaWaitsForTheUserAndTheUpdatersCallbacksReachTheCaller() throws Exception {
        String url = HOST + "/ota/custom/elo-i-series-4_0-perf-ota.zip";
        cloud.put("/ota/custom/elo-i-series-4_0-perf-ota.zip", "zip");
        // With the EULA required, the apply waits for userInputContinueUpdate after the updater's
        // status.
        OTA.instance.setEULARequired(true);
        OTA.instance.downloadApplyABOTA(app, TOKEN, url, "", "", handler);
        MainLooper.await(() -> !updater.calls.isEmpty());

        updater.status(100, "Metadata verified", "Verified");
        assertEquals("100: Metadata verified", next());
        updater.progress(40, "Downloading");
        // Progress from the updater is rebroadcast with the stage upper-cased and followed by ":
        // ".
        Intent progress = progressBroadcasts().get(0);
        assertEquals(40, progress.getIntExtra("progress", 0));
        assertEquals("DOWNLOADING: ", progress.getStringExtra("status"));

        OTA.instance.userInputContinueUpdate(false, app);
        // The user's answer releases the apply, recorded as the updater's second call.
        assertEquals("applyOTA " + HOST + "/ota/custom/elo-ota-config.json " + url, updater.calls.get(1));
        updater.status(105, "Cannot downgrade", "Cannot downgrade");
        assertEquals("35: Cannot downgrade", next());
        // Status 105 is sent to the caller as what 35, and the client's callback is removed from
        // the updater.
        assertTrue(updater.callbacks.isEmpty());
    }

    @Test
    public void androidVersionFollowsTheModelAndPlatform() {
        // Each row is a model, an SDK level and the expected label; androidVersion rebuilds the
        // row from the label, so a failure names its row.
        String[] table = {"10in-I-Series-4 29 i4_in15_std", "15in-I-Series-4-Value 29 i4_in15_value",
                "10in-I-Series-4 31 i4_in15_std_android-12", "15in-I-Series-4-Value 31 i4_in15_value_android-12",
                "10in-I-Series-4 35 i4_in15_std_android-14", "15in-I-Series-4-Value 35 i4_in15_value_android-14",
                "7in-Pay 31 Elo_Pay_7in", "7in-Pay 35 Elo_Pay_7in_android-14", "M100 31 m100_no-bcr_wifi",
                "M100 35 m100_no-bcr_wifi_android-14", "22in-I-Series-5 35 i5_in15_std", "15in-I-Series-5-Value 35 i5_in15_val",
                "robolectric 29 i4_in15_std", "robolectric 35 i4_in15_value_android-12"};
        String[] aosp = {"10in-I-Series-4 29 i4_in15_std_aosp", "15in-I-Series-4-Value 31 i4_in15_value_aosp_android-12",
                "10in-I-Series-4 35 i4_in15_std_aosp_android-14", "15in-I-Series-4-Value 35 i4_in15_value_aosp_android-14"};
        try {
            for (String row : table) {
                assertEquals(row, row, androidVersion(row));
            }
            // Setting ro.vendor.build.oem.prjname to AOSP switches the I-Series-4 labels to their
            // _aosp forms.
            ShadowSystemProperties.override("ro.vendor.build.oem.prjname", "AOSP");
            for (String row : aosp) {
                assertEquals(row, row, androidVersion(row));
            }
        } finally {
            // SDK_INT is static and outlives this test, so it is set back to 35 even when an
            // assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void urlVersionListAndProgressRules() throws Exception {
        ShadowBuild.setModel("10in-I-Series-4");
        // On I-Series-4, a file name with aosp or a path with +ap selects
        // elo-aosp-ota-config.json; otherwise the result is elo-ota-config.json.
        assertEquals("http://h/4.0/elo-aosp-ota-config.json", configUrl("http://h/4.0/elo-i-series-4_0-perf-aosp-ota.zip"));
        assertEquals("http://h/4.0+ap/elo-aosp-ota-config.json", configUrl("http://h/4.0+ap/ota.zip"));
        assertEquals("http://h/4.0/elo-ota-config.json", configUrl("http://h/4.0/ota.zip"));
        // An empty URL returns the empty string and sends what 35.
        assertEquals("", configUrl(""));
        assertEquals("35: OTA URL is empty", next());
        ShadowBuild.setModel("7in-Pay");
        // On 7in-Pay, the aosp name is ignored.
        assertEquals("http://h/4.0/elo-ota-config.json", configUrl("http://h/4.0/elo-aosp-ota.zip"));

        // Versions are read by otaVersion from data or versions entries, or, with the polaris
        // flag, by version from result entries; either way they are sorted ascending, and text
        // that is not JSON gives an empty list.
        assertEquals(Arrays.asList("4.0-ab-18", "4.0-ab-20"),
                versions("{\"data\":[{\"otaVersion\":\"4.0-ab-20\"},{\"otaVersion\":\"4.0-ab-18\"}]}", false));
        assertEquals(Arrays.asList("a1", "b2"), versions("{\"versions\":[{\"otaVersion\":\"b2\"},{\"otaVersion\":\"a1\"}]}", false));
        assertEquals(Arrays.asList("4.2.1", "4.2.3"),
                versions("{\"result\":[{\"version\":\"4.2.3\",\"build\":\"b\"},{\"version\":\"4.2.1\"}]}", true));
        assertEquals(List.of(), versions("not json", true));
        assertEquals(Arrays.asList("a", "b"), // an entry without a class: every version, once
                versions("{\"data\":[{\"otaVersion\":\"b\",\"otaClass\":\"\"},{\"otaVersion\":\"a\"}]}", false));

        // The result is the download status and a percent: 50 of 200 bytes is 25, more bytes than
        // the total is capped at 100, and negative bytes or a total of 0 give 0; 2 is
        // STATUS_RUNNING and 16 is STATUS_FAILED.
        assertEquals("[2, 25]", downloadStatus(50, 200));
        assertEquals("[2, 100]", downloadStatus(300, 200));
        assertEquals("[2, 0]", downloadStatus(-1, 200));
        assertEquals("[2, 0]", downloadStatus(10, 0));
        assertEquals("[16, 0]", downloadStatus()); // not in the queue: failed

        // The primary location refused: a stale file in the app's downloads folder goes first.
        File stale = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ota/update.zip");
        assertTrue(stale.getParentFile().mkdirs() && stale.createNewFile());
        // The first enqueue throws SecurityException; downloadFile then deletes the stale file and
        // enqueues again, returning the second id, 7.
        DownloadManager refusing = new DownloadManager(app) {
            private int calls;

            @Override
            public long enqueue(Request request) {
                if (calls++ == 0) {
                    throw new SecurityException("primary location");
                }
                return 7L;
            }
        };
        assertEquals(7L, (long) ReflectionHelpers.callInstanceMethod(OTA.instance, "downloadFile", ClassParameter.from(Uri.class,
                Uri.parse(HOST + "/ota/update.zip")), ClassParameter.from(String.class, "ota"), ClassParameter.from(Context.class, with(refusing))));
        assertFalse(stale.exists());

        // Each stage becomes an upper-cased status followed by ": ", rebooting has its own text,
        // and the call with progress 0 adds no broadcast, so four arrive.
        OTA.updateOTAProcess(app, 10, "downloading");
        OTA.updateOTAProcess(app, 20, "verifying");
        OTA.updateOTAProcess(app, 30, "finalizing");
        OTA.updateOTAProcess(app, 40, "rebooting");
        OTA.updateOTAProcess(app, 0, "downloading");
        assertEquals(Arrays.asList("10 DOWNLOADING: ", "20 VERIFYING: ", "30 FINALIZING: ", "40 OTA rebooting Progress"),
                progressBroadcasts().stream().map(i -> i.getIntExtra("progress", 0) + " " + i.getStringExtra("status"))
                        .collect(Collectors.toList()));
    }

    @Test
    public void verifyHttpUrlSendsHeadOnlyWhenAskedTo() {
        List<String> methods = Collections.synchronizedList(new ArrayList<>());
        // The handler records each request method and answers 200 with a length of -1, which
        // HttpExchange sends as no body.
        CloudStandIn.serve("/verify/", exchange -> {
            methods.add(exchange.getRequestMethod());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        // The second argument picks HEAD when true and GET when false.
        new VerifyHttpURL(HOST + "/verify/a.zip", true, "S1", null).call();
        new VerifyHttpURL(HOST + "/verify/a.zip", false, "S1", null).call();
        assertEquals(Arrays.asList("HEAD", "GET"), methods);
    }

    private String androidVersion(String row) {
        String[] cells = row.split(" ");
        ShadowBuild.setModel(cells[0]);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Integer.parseInt(cells[1]));
        // getAndroidVersion is private and reads the model and SDK_INT set just above.
        AndroidVersion version = ReflectionHelpers.callInstanceMethod(OTA.instance, "getAndroidVersion");
        return cells[0] + " " + cells[1] + " " + version.getLabel();
    }

    private String configUrl(String url) {
        return ReflectionHelpers.callInstanceMethod(OTA.instance, "getConfigUrlFromUrl",
                ClassParameter.from(String.class, url), ClassParameter.from(Handler.class, handler));
    }

    private List<String> versions(String result, boolean polaris) {
        return ReflectionHelpers.callInstanceMethod(OTA.instance, "parseVersionList",
                ClassParameter.from(String.class, result), ClassParameter.from(boolean.class, polaris));
    }

    /** getDownloadStatus over a download manager whose queue holds one running download of these sizes. */
    private String downloadStatus(long... bytesAndTotal) {
        // One row of the three columns getDownloadStatus reads, or no row when no sizes are given.
        MatrixCursor queue = new MatrixCursor(new String[]{DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
                DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_STATUS});
        if (bytesAndTotal.length > 0) {
            queue.addRow(new Object[]{bytesAndTotal[0], bytesAndTotal[1], DownloadManager.STATUS_RUNNING});
        }
        DownloadManager downloads = new DownloadManager(app) {
            @Override
            public Cursor query(Query query) {
                return queue;
            }
        };
        String status = Arrays.toString((int[]) ReflectionHelpers.callInstanceMethod(OTA.instance, "getDownloadStatus",
                ClassParameter.from(Long.class, 1L), ClassParameter.from(Context.class, with(downloads))));
        // getDownloadStatus must close the cursor it queried.
        assertTrue(queue.isClosed());
        return status;
    }

    /** The app with this download manager. */
    private Context with(DownloadManager downloads) {
        // Every getSystemService call answers with this download manager, whatever the name.
        return new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                return downloads;
            }
        };
    }

    /** SCHEDULE_TIME of the updater's last start (binding is listed among the started services too). */
    private long scheduleTime() {
        List<Intent> started = shadowOf(app).getAllStartedServices().stream()
                .filter(i -> i.hasExtra("SCHEDULE_TIME")).collect(Collectors.toList());
        // The last matching intent is the most recent start.
        return started.get(started.size() - 1).getLongExtra("SCHEDULE_TIME", 0);
    }

    private static int openFiles() {
        // Counts the process's open file descriptors; /proc/self/fd exists on Linux only.
        return new File("/proc/self/fd").list().length;
    }

    private List<Intent> progressBroadcasts() {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> PROGRESS.equals(i.getAction())).collect(Collectors.toList());
    }

    private static String buildInfo(long timestamp, String version) {
        return "{\"build-timestamp\":\"" + timestamp + "\",\"build-version\":\"" + version + "\"}";
    }

    private File file(String text) throws Exception {
        // Files go to the app's cache dir; ISO_8859_1 writes one byte per character, so
        // "0".repeat(3000) is 3000 bytes.
        File file = File.createTempFile("ota", ".bin", app.getCacheDir());
        Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        return file;
    }

    /** The next message to the caller's handler as "what: text". */
    private String next() {
        MainLooper.await(() -> !messages.isEmpty());
        Message message = messages.remove(0);
        // The download poller sends its text as the message's obj, the rest in the bundle.
        return message.what + ": " + message.getData().getString(Integer.toString(message.what), (String) message.obj);
    }

    /** Drops messages until the expected one (download progress repeats while it polls). */
    private void skipTo(String expected) {
        String message;
        do {
            message = next();
        } while (!message.equals(expected));
    }
}
