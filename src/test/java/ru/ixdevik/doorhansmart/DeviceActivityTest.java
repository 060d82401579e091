/*
 * Robolectric tests of DeviceActivity, each run against a Controller on a WIFI_NET host. Wifi.open
 * lists the devices, taps the card for that address and waits for the device screen to load. The
 * tests then check the port images, the title, the stored SSID and the controller's statuses. The
 * @Before connection must exist before any activity is built.
 */
package ru.ixdevik.doorhansmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.ixdevik.doorhansmart.Wifi.ip;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import controller.Controller;

@RunWith(RobolectricTestRunner.class)
public class DeviceActivityTest {

    @Before
    public void connect() throws Exception {
        Wifi.connect(true);
    }

    @Test
    public void opensAControllerAndStoresItsSsid() throws Exception {
        // Settings 1:1:3:0:0:0 give port1 3 and port2 0, statuses 1:0 set port 1 on, and the Wi-Fi
        // string makes Gate the ssid and Home the ssidWeb.
        try (Controller controller = new Controller(ip(4), "AA:00:00:00:00:04", "1:1:3:0:0:0", "1:0", "Home;Gate;homepass;gatepass", "2.1")) {
            DeviceActivity activity = Wifi.open(ip(4));

            // The title is expected to come from ssid, not from ssidWeb Home.
            assertEquals("Gate", activity.getTitle().toString());
            assertEquals(View.VISIBLE, activity.port1.getVisibility());
            assertEquals(R.drawable.lamp_on, image(activity.port1));
            assertEquals(View.INVISIBLE, activity.port2.getVisibility());
            assertEquals("Gate", new DB(activity).deviceSsid(controller.mac));
        }
    }

    @Test
    public void switchesPortsOnReleaseAndWhileHeld() throws Exception {
        try (Controller controller = new Controller(ip(5), "AA:00:00:00:00:05", "1:1:3:1:0:2", "0:0", "Home;Gate;homepass;gatepass", "2.1")) {
            DeviceActivity activity = Wifi.open(ip(5));

            // Port 1 (setting 1) should change on release: its lamp goes from off to on as status1
            // goes from 0 to 1.
            touch(activity.port1, MotionEvent.ACTION_DOWN);
            touch(activity.port1, MotionEvent.ACTION_UP);
            Wifi.await(() -> image(activity.port1) == R.drawable.lamp_on);

            // Port 2 (setting 2) should be on only while it is pressed.
            touch(activity.port2, MotionEvent.ACTION_DOWN);
            Wifi.await(() -> image(activity.port2) == R.drawable.switch_on);
            touch(activity.port2, MotionEvent.ACTION_UP);
            Wifi.await(() -> image(activity.port2) == R.drawable.switch_off);

            assertEquals(1, controller.status1);
            assertEquals(R.drawable.lamp_on, image(activity.port1));

            touch(activity.port2, MotionEvent.ACTION_DOWN);
            Wifi.await(() -> image(activity.port2) == R.drawable.switch_on);
            touch(activity.port2, MotionEvent.ACTION_CANCEL);
            Wifi.await(() -> image(activity.port2) == R.drawable.switch_off);

            // Two events at once each reach the controller
            touch(activity.port1, MotionEvent.ACTION_UP);
            touch(activity.port2, MotionEvent.ACTION_UP);
            Wifi.await(() -> controller.status1 == 0 && controller.status2 == 1);
        }
    }

    @Test
    public void closesWhenTheControllerIsLost() throws Exception {
        Controller controller = new Controller(ip(6), "AA:00:00:00:00:06", "1:1:3:0:0:0", "0:0", "Home;Gate;homepass;gatepass", "2.1");
        Intent intent = Wifi.tap(ip(6));
        // The controller is closed after the tap but before DeviceActivity is built, so it is
        // already gone when the activity first talks to it.
        controller.close();

        DeviceActivity activity = Robolectric.buildActivity(DeviceActivity.class, intent).setup().get();
        Wifi.await(activity::isFinishing);

        // Lost after connecting: a write fails once the connection is gone
        try (Controller later = new Controller(ip(7), "AA:00:00:00:00:07", "1:1:3:0:0:0", "0:0", "Home;Gate;homepass;gatepass", "2.1")) {
            DeviceActivity opened = Wifi.open(ip(7));
            later.close();
            // The touch is repeated on each poll, for up to five seconds, because finishing is
            // expected only once a write fails.
            Wifi.await(() -> {
                touch(opened.port1, MotionEvent.ACTION_UP);
                return opened.isFinishing();
            });
        }
    }

    static int image(ImageView view) {
        // Gives the resource id the shown drawable was created from, read through Robolectric's
        // shadow, so tests can compare it with R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static void touch(View view, int action) {
        // Builds an event whose times and coordinates are all 0 and sends it straight to the view,
        // so its touch handling runs without a click.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }
}
