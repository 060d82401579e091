package ru.ixdevik.doorhansmart;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

/** Joins the app to the stand-in Wi-Fi network (stubs/wifi) and waits for its threads. */
final class Wifi {
    static String ip(int host) {
        return System.getenv("WIFI_NET") + "." + host;
    }

    static WifiInfo connect(boolean granted) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.ACCESS_WIFI_STATE);
        }
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setInetAddress(InetAddress.getByName(ip(1)));
        shadowOf(info).setSSID("\"Home\"");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        return info;
    }

    /** Runs the main looper until done holds, for five seconds at most. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The device cards that activity shows, by the name on each. */
    static Map<String, View> cards(DevicesActivity activity) {
        Map<String, View> cards = new TreeMap<>();
        collect(activity.findViewById(R.id.container), cards);
        return cards;
    }

    private static void collect(View view, Map<String, View> cards) {
        if (view.getId() == R.id.textView) {
            cards.put(((TextView) view).getText().toString(), (View) view.getParent());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), cards);
            }
        }
    }

    /** Opens the device list and taps the image of the card named name: the intent it starts. */
    static Intent tap(String name) throws Exception {
        DevicesActivity devices = Robolectric.buildActivity(DevicesActivity.class).setup().get();
        await(() -> devices.findViewById(R.id.background).getVisibility() == View.INVISIBLE);
        cards(devices).get(name).findViewById(R.id.imageView).performClick();
        return shadowOf(devices).getNextStartedActivity();
    }

    /** DeviceActivity as a tap on the card named name opens it, once the controller has answered. */
    static DeviceActivity open(String name) throws Exception {
        DeviceActivity activity = Robolectric.buildActivity(DeviceActivity.class, tap(name)).setup().get();
        await(() -> activity.background.getVisibility() == View.INVISIBLE);
        return activity;
    }
}
