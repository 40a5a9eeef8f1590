/*
 * Drives the BrivelioWiFiManager plugin through ExampleApp, with Robolectric shadows as the
 * device's Wi-Fi, connectivity and activity launching. Each test sets the shadow's connection info
 * or Wi-Fi state, calls an action, then checks the reply string and what the shadows recorded:
 * network callbacks, the bound network or started intents. Callback ids start at 1 in each test,
 * since @Before only launches the app.
 */
package com.brivelio.wifi;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.brivelio.example.ExampleApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class BrivelioWiFiManagerTest {
    private static final String SERVICE = "BrivelioWiFiManager";

    private ExampleApp app;
    private WifiManager wifiManager;

    @Before
    public void launch() throws Exception {
        app = ExampleApp.launch(null);
        // This is the application context's WifiManager, whose shadow holds the connection info
        // that connect() sets.
        wifiManager = (WifiManager) app.activity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Replaces the shadow's current connection with one that has the given SSID and BSSID; a null
     * BSSID is allowed.
     */
    private void connect(String ssid, String bssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    @Test
    public void getConnectedSSIDReportsTheNetworkName() throws Exception {
        connect("HomeNet", "0a:1b:2c:3d:4e:5f");
        // The expected string payload keeps the double quotes around the network name.
        assertThat(app.call(SERVICE, "getConnectedSSID", "[]"), containsString(" S01 BrivelioWiFiManager1 s\"HomeNet\""));
    }

    @Test
    public void getConnectedSSIDFallsBackToTheBSSIDThenFails() throws Exception {
        connect("", "0a:1b:2c:3d:4e:5f");
        // An empty SSID falls back to the BSSID, still as a success.
        assertThat(app.call(SERVICE, "getConnectedSSID", "[]"), containsString(" S01 BrivelioWiFiManager1 s0a:1b:2c:3d:4e:5f"));
        connect("", null);
        // With neither an SSID nor a BSSID, the call fails on id 2 with status 9.
        assertThat(app.call(SERVICE, "getConnectedSSID", "[]"), containsString(" F09 BrivelioWiFiManager2 sNot Available"));
    }

    @Test
    public void getConnectedSSIDFailsWhileWifiIsOff() throws Exception {
        wifiManager.setWifiEnabled(false);
        // Wi-Fi being off gives its own failure text, before any SSID is read.
        assertThat(app.call(SERVICE, "getConnectedSSID", "[]"), containsString(" F09 BrivelioWiFiManager1 sNot Available (wifi disabled)"));
    }

    @Test
    public void enforceWiFiUsageBindsTheProcessToEachWifiNetworkUntilStopped() throws Exception {
        ConnectivityManager connectivityManager = (ConnectivityManager) app.activity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        assertThat(app.call(SERVICE, "enforceWiFiUsage", "[true]"), containsString(" S01 BrivelioWiFiManager1 {\"enforced\":true}"));
        // A repeated call, here with the argument left out, only reports the state.
        assertThat(app.call(SERVICE, "enforceWiFiUsage", "[]"), containsString(" S01 BrivelioWiFiManager2 {\"enforced\":true}"));
        // Exactly one network callback after two calls shows that the repeated call registered no
        // second one.
        assertEquals(1, shadowOf(connectivityManager).getNetworkCallbacks().size());

        Network network = ShadowNetwork.newInstance(7);
        // Calls onAvailable on the registered callback with network id 7, as the system would.
        shadowOf(connectivityManager).getNetworkCallbacks().iterator().next().onAvailable(network);
        // The plugin binds the whole process to the network that became available.
        assertEquals(network, connectivityManager.getBoundNetworkForProcess());

        assertThat(app.call(SERVICE, "enforceWiFiUsage", "[false]"), containsString(" S01 BrivelioWiFiManager3 {\"enforced\":false}"));
        // Stopping unregisters the callback and clears the process binding.
        assertTrue(shadowOf(connectivityManager).getNetworkCallbacks().isEmpty());
        assertNull(connectivityManager.getBoundNetworkForProcess());
    }

    @Test
    public void openSettingsOpensTheTargetScreen() throws Exception {
        assertThat(app.call(SERVICE, "openSettings", "[\"wifi\"]"), containsString(" S01 BrivelioWiFiManager1 sopen setting success: wifi"));
        Intent intent = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, intent.getAction());
        // When the second argument is left out, the wifi settings intent carries
        // FLAG_ACTIVITY_NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        assertThat(app.call(SERVICE, "openSettings", "[\"application\", false]"), containsString(" S01 BrivelioWiFiManager2 sopen setting success: application"));
        // getNextStartedActivity consumes each intent, so this one is the application screen's.
        intent = shadowOf(app.activity()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + app.activity().getPackageName(), intent.getDataString());
        // With false as the second argument, the intent carries no flags at all.
        assertEquals(0, intent.getFlags());
    }

    @Test
    public void openSettingsRejectsAnUnknownOrMissingTarget() throws Exception {
        assertThat(app.call(SERVICE, "openSettings", "[\"camera\"]"), containsString(" F09 BrivelioWiFiManager1 sUnsupported Setting camera"));
        // A missing target is reported with an empty name after "Unsupported Setting ".
        assertThat(app.call(SERVICE, "openSettings", "[]"), containsString(" F09 BrivelioWiFiManager2 sUnsupported Setting "));
        // Neither rejected call started an activity.
        assertNull(shadowOf(app.activity()).getNextStartedActivity());
    }

    @Test
    public void anUnknownActionIsInvalid() throws Exception {
        // An unknown action yields status 7, INVALID_ACTION.
        assertThat(app.call(SERVICE, "scan", "[]"), containsString(" F07 BrivelioWiFiManager1 sInvalid action"));
    }
}
