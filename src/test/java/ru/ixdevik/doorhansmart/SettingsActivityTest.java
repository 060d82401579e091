/*
 * Robolectric tests of SettingsActivity against a Controller at ip(7). @Before scans two networks,
 * opens DeviceActivity, clicks the settings item and builds the started intent into
 * SettingsActivity, then waits for version 2.1. The form fields are static members, read through
 * the class. @After closes the controller so the next test can bind the same address.
 */
package ru.ixdevik.doorhansmart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.ixdevik.doorhansmart.Wifi.ip;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;

import java.util.List;

import controller.Controller;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    Controller controller;
    SettingsActivity activity;

    @Before
    public void openSettings() throws Exception {
        Wifi.connect(true);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Two scan results are set, Home at -50 dBm and Cafe at -60 dBm, and the list is expected
        // in that order.
        shadowOf(wifi).setScanResults(List.of(ShadowScanResult.newInstance("Home", "00:00:00:00:00:01", "", -50, 2412),
                ShadowScanResult.newInstance("Cafe", "00:00:00:00:00:02", "", -60, 2437)));
        // Settings give port1 3, port2 1, logic1 0 and logic2 2; the Wi-Fi string gives ssidWeb
        // Home, ssid Gate, passwordWeb homepass and password gatepass.
        controller = new Controller(ip(7), "AA:00:00:00:00:07", "1:1:3:1:0:2", "0:0", "Home;Gate;homepass;gatepass", "2.1");

        DeviceActivity device = Wifi.open(ip(7));
        shadowOf(device).clickMenuItem(R.id.action_settings);
        // As on a phone, the tabs are laid out before the controller's replies come in.
        activity = Robolectric.buildActivity(SettingsActivity.class, shadowOf(device).getNextStartedActivity())
                .create().start().postCreate(null).visible().resume().postResume().get();
        // The version text is deviceVersion followed by the controller's version, so it ends with
        // 2.1 once that reply is shown.
        Wifi.await(() -> SettingsActivity.version.getText().toString().endsWith("2.1"));
    }

    @After
    public void stop() throws Exception {
        controller.close();
    }

    @Test
    public void showsTheControllersSettings() {
        assertEquals(View.INVISIBLE, activity.background.getVisibility());
        // Spinner positions are expected to equal the numeric settings.
        assertEquals(3, SettingsActivity.port1.getSelectedItemPosition());
        assertEquals(0, SettingsActivity.logic1.getSelectedItemPosition());
        assertEquals(1, SettingsActivity.port2.getSelectedItemPosition());
        assertEquals(2, SettingsActivity.logic2.getSelectedItemPosition());
        assertEquals("Gate", SettingsActivity.ssid.getText().toString());
        assertEquals("gatepass", SettingsActivity.password.getText().toString());
        assertEquals("Home", SettingsActivity.ssidWeb.getText().toString());
        assertEquals("homepass", SettingsActivity.passwordWeb.getText().toString());
        assertEquals(activity.getString(R.string.deviceVersion) + "2.1", SettingsActivity.version.getText().toString());
        assertArrayEquals(new String[] {"Home", "Cafe"}, SettingsActivity.wifiList);
        assertEquals("Home", SettingsActivity.ssidWeb.getAdapter().getItem(0));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savesPortSettings() throws Exception {
        // Only port2 and logic1 change, so the controller should end with 1:1:3:4:1:2; the
        // activity finishes at once and the write is awaited.
        SettingsActivity.port2.setSelection(4);
        SettingsActivity.logic1.setSelection(1);
        save(SettingsActivity.port1);

        assertTrue(activity.isFinishing());
        Wifi.await(() -> controller.settings().equals("1:1:3:4:1:2"));
    }

    @Test
    public void savesWifiSettingsOnlyWhenValid() throws Exception {
        // A 3-character SSID is rejected.
        SettingsActivity.ssid.setText("Abc");
        save(SettingsActivity.ssid);
        assertError(R.string.errorSSIDLength);

        SettingsActivity.ssid.setText("Gate2");
        // A 7-character password is rejected, while the 9-character newpass12 passes.
        SettingsActivity.password.setText("short12");
        save(SettingsActivity.ssid);
        assertError(R.string.errorPasswordLength);

        SettingsActivity.password.setText("newpass12");
        // passwordWeb is checked as well while ssidWeb is Home.
        SettingsActivity.passwordWeb.setText("short12");
        save(SettingsActivity.ssid);
        assertError(R.string.errorPasswordLength);

        // With ssidWeb empty, the 7-character passwordWeb no longer blocks the save.
        SettingsActivity.ssidWeb.setText("");
        save(SettingsActivity.ssid);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
        // The new ssid is in the DB at once, while the controller's copy changes later, hence the
        // await.
        assertEquals("Gate2", new DB(activity).deviceSsid(controller.mac));
        Wifi.await(() -> "Gate2".equals(controller.ssid));
        assertEquals("", controller.ssidWeb);
        assertEquals("newpass12", controller.password);
    }

    @Test
    public void leavesUnchangedWifiSettingsAlone() {
        // With nothing edited, the activity finishes without going back to DevicesActivity.
        save(SettingsActivity.ssid);

        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Clicks the save button at the end of the tab that holds field. */
    static void save(View field) {
        // Relies on field being a direct child of its tab and on the save button being the tab's
        // last child.
        ViewGroup tab = (ViewGroup) field.getParent();
        tab.getChildAt(tab.getChildCount() - 1).performClick();
    }

    void assertError(int message) {
        // Checks the latest alert's message and that no activity was started, so the form stays
        // open.
        assertEquals(activity.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
