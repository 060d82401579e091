/*
 * Robolectric tests of DevicesActivity, the device list: whether Controllers are found, how cards
 * are named from the DB, and the permission prompt in the title. R.id.background is a cover that
 * stays visible while discovery runs and turns invisible when it is done. There is no @Before
 * because each test sets up its own Wi-Fi state.
 */
package ru.ixdevik.doorhansmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static ru.ixdevik.doorhansmart.Wifi.ip;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;

import controller.Controller;

@RunWith(RobolectricTestRunner.class)
public class DevicesActivityTest {

    @Test
    public void withoutWifiTheCoverStaysAndNothingIsListed() throws Exception {
        // Network id -1 replaces the 1 set by connect, so no joined network is reported while a
        // controller still answers at ip(2).
        Shadows.shadowOf(Wifi.connect(true)).setNetworkId(-1);
        try (Controller controller = new Controller(ip(2), "AA:00:00:00:00:02", "1:1:3:0:0:0", "0:0", "Home;Gate;homepass;gatepass", "1.0")) {
            DevicesActivity activity = Robolectric.buildActivity(DevicesActivity.class).setup().get();
            // The one-second sleep gives background threads time to report; the one-shot await
            // then runs the main looper once so anything they posted is applied.
            Thread.sleep(1000);
            Wifi.await(() -> true);

            assertEquals(View.VISIBLE, activity.findViewById(R.id.background).getVisibility());
            assertEquals(0, ((ViewPager) activity.findViewById(R.id.container)).getAdapter().getCount());
        }
    }

    @Test
    public void findsEachControllerAndNamesItFromTheDb() throws Exception {
        Wifi.connect(true);
        try (Controller first = new Controller(ip(2), "AA:00:00:00:00:02", "1:1:3:0:0:0", "0:0", "Home;Gate;homepass;gatepass", "1.0");
             Controller second = new Controller(ip(3), "AA:00:00:00:00:03", "1:1:1:1:0:0", "0:0", "Home;Barrier;homepass;gatepass", "1.0")) {
            // The socket is bound before the activity starts so that the first discovery request
            // reaches it.
            stopNextDiscovery();
            DevicesActivity activity = Robolectric.buildActivity(DevicesActivity.class).setup().get();
            View cover = activity.findViewById(R.id.background);
            Wifi.await(() -> cover.getVisibility() == View.INVISIBLE);

            assertEquals("Home", activity.getTitle().toString());
            // Without names in the DB, the cards are keyed by IP address.
            assertTrue(Wifi.cards(activity).keySet().containsAll(List.of(ip(2), ip(3))));

            // Naming first's MAC Gate and then refreshing should show the cover at once and then
            // relist with Gate in place of ip(2).
            new DB(activity).deviceAdd(first.mac, "Gate");
            Shadows.shadowOf(activity).clickMenuItem(R.id.action_refresh);
            assertEquals(View.VISIBLE, cover.getVisibility());
            Wifi.await(() -> cover.getVisibility() == View.INVISIBLE);

            Set<String> names = Wifi.cards(activity).keySet();
            assertTrue(names.containsAll(List.of(ip(3), "Gate")));
            assertFalse(names.contains(ip(2)));
        }
    }

    @Test
    public void asksForPermissionsInTheTitleWithoutThem() throws Exception {
        Wifi.connect(false);
        ActivityController<DevicesActivity> screen = Robolectric.buildActivity(DevicesActivity.class).setup();
        DevicesActivity activity = screen.get();
        View cover = activity.findViewById(R.id.background);
        Wifi.await(() -> cover.getVisibility() == View.INVISIBLE);

        assertEquals(activity.getString(R.string.need_permissions), activity.getTitle().toString());

        // Denied once, they are not asked for again on the next resume
        Object asked = Shadows.shadowOf(activity).getLastRequestedPermission();
        // assertSame passes only if no newer permission request replaced the recorded one.
        screen.pause().resume();
        Wifi.await(() -> cover.getVisibility() == View.INVISIBLE);
        assertSame(asked, Shadows.shadowOf(activity).getLastRequestedPermission());
    }

    /** Answers the next discovery request with "stop", once the controllers have replied. */
    static void stopNextDiscovery() throws Exception {
        // The socket is created unbound so address reuse can be switched on before binding 8899,
        // which the Controllers' discovery sockets also share.
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(8899));
        new Thread(() -> {
            try (socket) {
                DatagramPacket request = new DatagramPacket(new byte[1024], 1024);
                socket.receive(request);
                // The controllers send their replies from their own sockets; the 100 ms pause
                // gives those replies time to go out before this one.
                Thread.sleep(100);
                socket.send(new DatagramPacket("stop".getBytes(), 4, request.getSocketAddress()));
            } catch (Exception e) {
                // The exception is thrown on this thread, so it ends the thread rather than
                // failing the test.
                throw new RuntimeException(e);
            }
        }).start();
    }
}
