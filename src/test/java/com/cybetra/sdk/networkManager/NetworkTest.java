/*
 * Tests Network through the NetworkService that SecureAppStandIn installs, with tokens checked by
 * CloudStandIn, which setUp starts and tearDown stops. Results arrive as Messages on a handler on
 * the main looper. Because the SDK sends them from its worker threads, next and text wait with
 * MainLooper.await before taking the oldest one. The tests cover token checks and validation in
 * setNetwork, netmask conversion, EST field order, certificate install and removal, device reads,
 * and failures thrown by the service.
 */
package com.cybetra.sdk.networkManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brivetor.secure.standin.NetworkService;
import com.brivetor.secure.standin.SecureAppStandIn;
import com.cybetra.sdk.Connection;
import com.cybetra.sdk.MainLooper;
import com.cybetra.sdk.rest.ExecutorServiceManager;
import com.cybetra.standin.CloudStandIn;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Network's jobs through the device's NetworkService stand-in and the token verification stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Object> device = SecureAppStandIn.store();
    /**
     * A token made by CloudStandIn.jwt for a user and an org; appending a character makes it fail
     * verification.
     */
    private final String token = CloudStandIn.jwt("user-1", "org-1");
    /**
     * A copy-on-write list, so the handler's adds and the test's removals need no lock.
     */
    private final List<Message> messages = new CopyOnWriteArrayList<>();
    /**
     * Each message is copied with Message.obtain because the looper recycles the original after
     * dispatch.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), m -> messages.add(Message.obtain(m)));

    @Before
    public void setUp() {
        CloudStandIn.start();
        SecureAppStandIn.install(app);
    }

    @After
    public void tearDown() {
        CloudStandIn.stop();
    }

    @Test
    public void setNetworkWritesTheConfigOnTheDeviceOnceTheTokenIsVerified() throws Exception {
        Network network = bound();
        NetworkConfig office = new NetworkConfig(NetworkType.WIFI, NetworkSecurityType.WPA, "Office", "secret123");
        office.setStaticIp("10.0.0.5");
        office.setNetworkPrefix("255.255.255.0");
        office.setGateway("10.0.0.1");

        // The altered token fails verification: a message with what 35 arrives and
        // NetworkConfigFile is never written.
        network.setNetwork(app, token + "x", office, handler, true);
        assertEquals(35, next().what);
        assertNull(device.get("NetworkConfigFile"));

        network.setNetwork(app, token, office, handler, true);
        assertEquals("Network Apply Success", text(Network.SET_NETWORK_RESPONSE_CODE));
        // The device stores the config as JSON array text, and its first entry is this config.
        JSONObject written = new JSONArray((String) device.get("NetworkConfigFile")).getJSONObject(0);
        assertEquals("24", written.getString("network_prefix"));
        assertEquals("Office", written.getString("name"));
        // The security type is written in lower case.
        assertEquals("wpa", written.getString("ssid_security_type"));
        // The final true of setNetwork reaches the device as the NetworkConfig value.
        assertEquals(true, device.get("NetworkConfig"));

        // A wifi config without an SSID is rejected before anything reaches the device; this
        // overload has no apply flag.
        network.setNetwork(app, token, new NetworkConfig(NetworkType.WIFI), handler);
        assertEquals("SSID or name required for wifi type connection", text(Network.SET_NETWORK_RESPONSE_CODE));
        // 256 lies outside the octet range 0 to 255, so the gateway check fails.
        office.setGateway("10.0.0.256");
        network.setNetwork(app, token, office, handler);
        assertEquals("Invalid value for gateway", text(Network.SET_NETWORK_RESPONSE_CODE));
    }

    @Test
    public void fileSetupFailuresReachTheHandler() throws InterruptedException {
        // This Network is never bound, so its setup task fails with the service-unavailable text.
        new Network().setNetwork(app, token, new NetworkConfig(NetworkType.LAN), handler);
        // Polls up to 500 times at 10 ms each, about five seconds, until work is posted to the
        // main looper.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        // The pool's five threads are held, so the setup task runs only after it was queued.
        CountDownLatch hold = new CountDownLatch(1);
        // Five tasks blocked on the latch fill the ExecutorServiceManager pool, so the setup task
        // queued by idling below must wait for countDown.
        for (int i = 0; i < 5; i++) {
            ExecutorServiceManager.getExecutorService().execute(() -> {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that await cleared.
                    Thread.currentThread().interrupt();
                }
            });
        }
        // Idling runs the main-thread step that hands the setup task to the full pool.
        shadowOf(Looper.getMainLooper()).idle();
        hold.countDown();
        assertEquals("Network service is not available.", text(Network.SET_NETWORK_RESPONSE_CODE));
    }

    @Test
    public void getNetworkAndTheDeviceReadsAnswerWhatTheDeviceReports() {
        Network network = bound();
        // getNetwork is asked while the active network is a connected wifi network, and it answers
        // with the WifiInfo text.
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        device.put("WifiInfo", "SSID: Office");
        device.put("MacAddress:wlan0", "02:00:00:00:00:01");
        device.put("MacAddress:eth0", "02:00:00:00:00:02");
        device.put("DHCPServerHostName", "dhcp.local");

        network.getNetwork(app, token, handler);
        assertEquals("SSID: Office", text(Network.GET_NETWORK_RESPONSE_CODE));
        assertEquals("02:00:00:00:00:01", network.getWiFiMac());
        // Ethernet MACs are listed per interface as name, colon and address, with a trailing
        // space; a second interface is appended after ", ".
        assertEquals("eth0: 02:00:00:00:00:02 ", network.getEthernetMac());
        device.put("MacAddress:eth1", "02:00:00:00:00:03");
        assertEquals("eth0: 02:00:00:00:00:02, eth1:02:00:00:00:00:03 ", network.getEthernetMac());
        assertEquals("dhcp.local", network.getDHCPServerHostName());
        network.setEthState(true);
        assertTrue(network.getEthState());
    }

    @Test
    public void setNetmaskTakesAPrefixOrAMaskOfItsTableAndAddressesAreChecked() {
        Network network = new Network();
        NetworkConfig config = new NetworkConfig(NetworkType.LAN);
        assertEquals("16", network.setNetmask(config, "16"));
        assertEquals("0", network.setNetmask(config, "0"));
        assertEquals("25", network.setNetmask(config, "255.255.255.128"));
        assertEquals("25", config.getNetworkPrefix());
        // An all-ones mask, a mask with gaps and text that is no mask all give the empty string.
        assertEquals("", network.setNetmask(config, "255.255.255.255"));
        assertEquals("", network.setNetmask(config, "255.0.255.0"));
        assertEquals("", network.setNetmask(config, "mask"));

        // Each value breaks one rule: an octet over 255, only three octets, a leading zero, or
        // letters; the value also serves as the assertion message.
        for (String bad : new String[] {"256.1.1.1", "10.0.0", "10.0.0.01", "a.b.c.d"}) {
            config.setStaticIp(bad);
            network.setNetwork(app, token, config, handler);
            assertEquals(bad, "Invalid value for static ip", text(Network.SET_NETWORK_RESPONSE_CODE));
        }
        config.setStaticIp("255.255.255.255");
        config.setDns1("0.0.0.0");
        config.setDns2("1.1.1");
        network.setNetwork(app, token, config, handler);
        assertEquals("Invalid value for DNS2", text(Network.SET_NETWORK_RESPONSE_CODE));
    }

    @Test
    public void installCertificateChecksTheEstFieldsInOrder() {
        Network network = new Network();
        ESTConfig est = new ESTConfig();
        // Each call reports the first empty field and the loop then fills it, so the messages
        // follow the field order; the last call, with every field set, rejects /sdcard/ca.crt.
        String[] expected = {"Alias empty", "Url empty", "Port empty", "Est User empty", "Est Password empty", "Invalid file selected"};
        Runnable[] fill = {() -> est.setAlias("wifi-ca"), () -> est.setUrl("https://est.local"), () -> est.setPort("8443"),
                () -> est.setEstUsername("user"), () -> est.setEstPassword("pass"), null};
        est.setCertificateFilePath("/sdcard/ca.crt");
        for (int i = 0; i < expected.length; i++) {
            network.installCertificate(app, est, handler);
            assertEquals(expected[i], text(Network.SET_EST_CERTIFICATE_CODE));
            if (fill[i] != null) fill[i].run();
        }
        // A null ESTConfig is reported with what 35, not SET_EST_CERTIFICATE_CODE.
        network.installCertificate(app, null, handler);
        assertEquals("Invalid Data", text(35));
    }

    @Test
    public void certificateResultsReachTheCallersHandler() throws Exception {
        Network network = bound();
        network.getNetwork(app, token, handler);
        // The getNetwork message is drained so the next read is the EST result.
        text(Network.GET_NETWORK_RESPONSE_CODE);
        File ca = File.createTempFile("wifi-ca", ".pem");

        network.installCertificate(app, new ESTConfig("https://est.local", "8443", "user", "pass", "wifi-ca", ca.getPath()), handler);
        assertEquals("EST server configuration done.", text(Network.SET_EST_CERTIFICATE_CODE));
        // Waits until a receiver for the certificate response action is registered before
        // installing locally.
        MainLooper.await(() -> shadowOf(app).hasReceiverForIntent(new Intent("com.brivetor.secure.action.RESPONSE_INSTALL_WIFI_CERTIFICATE")));

        assertTrue(network.installLocalCertificate(app, new CertificateConfig(ca.getPath(), "wifi-ca", CertificateType.CA)));
        // Each local install sends two messages: a start notice, then the result.
        assertEquals("Certificate installation start", text(Network.INSTALL_CERTIFICATE_CODE));
        assertEquals("Certificate installed successfully.", text(Network.INSTALL_CERTIFICATE_CODE));
        // A missing file fails after the start notice and returns false.
        assertFalse(network.installLocalCertificate(app, new CertificateConfig(ca.getPath() + ".gone", "old", CertificateType.USER)));
        assertEquals("Certificate installation start", text(Network.INSTALL_CERTIFICATE_CODE));
        assertEquals("Certificate installation failed due to Certificate File Not Exist.", text(Network.INSTALL_CERTIFICATE_CODE));
        assertFalse(network.installLocalCertificate(app, new CertificateConfig(ca.getPath(), "typeless", null)));
        // A null type also gets past the start notice, which is dropped here.
        text(Network.INSTALL_CERTIFICATE_CODE);
        assertEquals("Certificate installation failed due to Certificate Type is Invalid.", text(Network.INSTALL_CERTIFICATE_CODE));

        // The first removal of the alias succeeds; the second finds nothing and returns false.
        assertTrue(network.removeCertificate("wifi-ca"));
        assertFalse(network.removeCertificate("wifi-ca"));
    }

    @Test
    public void failedCallsOfTheDeviceReachTheCallerAndATokenRefusedOnADeviceToo() throws Exception {
        // The device app's apply, EST and certificate calls throw (Binder hands a service's
        // IllegalStateException on to the caller).
        ComponentName component = new ComponentName("com.brivetor.secure", "com.brivetor.secure.NetworkService");
        // Binding to this component now yields a NetworkService whose three calls throw.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component), component, new NetworkService() {
            @Override public void setNetworkConfig(boolean shouldApply) { throw new IllegalStateException(); }
            @Override public boolean processEstRequest(String alias, String url, String port, String user, String password, String path) { throw new IllegalStateException(); }
            @Override public boolean installLocalCertificate(String path, String name, String type, String password) { throw new IllegalStateException(); }
        });
        Network network = bound();
        File ca = File.createTempFile("wifi-ca", ".pem");

        // A failed install returns false and leaves no response receiver registered.
        assertFalse(network.installLocalCertificate(app, new CertificateConfig(ca.getPath(), "wifi-ca", CertificateType.CA)));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("com.brivetor.secure.action.RESPONSE_INSTALL_WIFI_CERTIFICATE")));
        network.setNetwork(app, token, new NetworkConfig(NetworkType.LAN), handler, true);
        assertEquals("Network apply failed.", text(Network.SET_NETWORK_RESPONSE_CODE));
        network.installCertificate(app, new ESTConfig("https://est.local", "8443", "user", "pass", "wifi-ca", ca.getPath()), handler);
        assertEquals("Failed to get certs from EST server.", text(Network.SET_EST_CERTIFICATE_CODE));

        assertTrue(Connection.refusedOnDevice(app, caller -> new Network().bindService(app, caller, token)));
    }

    /** A Network bound to the device's NetworkService, as a caller binds it. */
    private Network bound() {
        Network network = new Network();
        Connection connection = new Connection();
        network.bindService(app, connection, token);
        // Idling delivers the connection, and the assertion stops a test from using an unbound
        // Network.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(connection.connected);
        return network;
    }

    /** The text of the next message, which must have what. */
    private String text(int what) {
        Message message = next();
        // On a mismatch, the bundle is printed as the assertion message.
        assertEquals(message.getData().toString(), what, message.what);
        // The text is stored under the decimal string of what.
        return message.getData().getString(Integer.toString(what));
    }

    /** The next message to the handler, waiting for the SDK's worker threads and the main looper. */
    private Message next() {
        // Messages come from worker threads, so this waits through MainLooper.await and then takes
        // the oldest one.
        MainLooper.await(() -> !messages.isEmpty());
        return messages.remove(0);
    }
}
