/*
 * Finds controllers on the current Wi-Fi network and shows them as paged cards. Each resume or
 * refresh tap runs a Discoverer task that broadcasts a UDP request from a socket bound to the
 * listen port and collects replies until a receive times out. It then swaps in the new device list
 * and rebuilds the pager. The device list, adapter, pager, background and card size are static so
 * the static PlaceholderFragment can read them, and onCreate must set them before any refresh.
 * Tapping a card opens DeviceActivity with that Device as an extra.
 */
package ru.ixdevik.doorhansmart;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Lists the IxdeVik controllers that answer a UDP broadcast on the current Wi-Fi network. They are
 * shown as pages of countInGrid cards.
 */
public class DevicesActivity extends AppCompatActivity {
    final static int SEND_DISCOVERY_PORT     = 8899;                    // Port for sending UDP discovery requests
    final static int LISTEN_DISCOVERY_PORT   = 8900;                    // Port listening for UDP discovery response
    final static String TAG = "IxdeVik Smart Debug";
    private static final int PERMISSION_REQUEST_CODE = 403;
    private static DB db;                                               // DB helper
    private static SectionsPagerAdapter sectionsPagerAdapter;           // Adapter for ViewPager
    private static ViewPager viewPager;                                 // ViewPager to organize screen on pages
    private static RelativeLayout background;                           // Background
    private static ArrayList<Device> devices;                           // ArrayList of devices for ViewPager
    private static RelativeLayout.LayoutParams layoutParams;            // Parameters for grid layout
    private static int countInGrid = 4;                                 // Number device cards per page

    /**
     * Set in onCreate and handed to each Device that Discoverer builds.
     */
    Context context;
    ArrayList<String> permissions = new ArrayList<>();
    boolean permissionsRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        permissions.add(Manifest.permission.INTERNET);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
        permissions.add(Manifest.permission.ACCESS_WIFI_STATE);

        // The permission prompt is asynchronous, so the screen is built whatever the answer turns
        // out to be.
        checkPermissions(permissions);

        setContentView(R.layout.activity_devices);

        context = this;
        db = new DB(this);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        background = findViewById(R.id.background);
        devices = new ArrayList<>();
        sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(sectionsPagerAdapter);

        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);

        // Each card takes half the screen width and half of the height left after 200dp is set
        // aside, giving a two-by-two grid for countInGrid 4. On a 1080x1920 screen at density 3
        // that is 540 by (1920 - 600) / 2 = 660 px.
        layoutParams = new RelativeLayout.LayoutParams(size.x / 2, (size.y - dpToPx(200)) / 2);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_devices, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            refresh();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Discovery runs on every return to this screen, so the list reflects the controllers
        // answering at that moment.
        refresh();
    }

    private void refresh() {
        // The background covers the pages while a scan runs and onPostExecute hides it; on the
        // early return below it stays shown.
        background.setVisibility(View.VISIBLE);

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

        WifiInfo wifiInfo = Objects.requireNonNull(wifiManager).getConnectionInfo();

        // A network id of -1 means the device is not attached to any Wi-Fi network, so no
        // broadcast is attempted.
        if (wifiInfo.getNetworkId() == -1){
            return;
        }

        if (checkPermissions(permissions)) {
            // The SSID is reported wrapped in double quotes, which are stripped for the title;
            // without permissions the title becomes a prompt, but discovery still runs.
            setTitle(wifiInfo.getSSID().replace("\"",""));
        } else {
            setTitle(getString(R.string.need_permissions));
        }

        // A new task is made each time because an AsyncTask instance can be executed only once.
        Discoverer discoverer = new Discoverer(wifiManager);
        discoverer.execute();
    }

    /**
     * Does the socket work on a background thread and publishes on the UI thread in onPostExecute;
     * its own devices list keeps a scan's partial results out of the shared list until the scan
     * ends.
     */
    class Discoverer extends AsyncTask<Void, Void, Void> {
        private static final int TIMEOUT_MS = 500;
        private static final String MESSAGE = "Ixdevik, where are you?";
        private ArrayList<Device> devices;
        private DatagramSocket socket;
        private WifiManager wifiManager;

        Discoverer(WifiManager wifiManager) {
            this.wifiManager = wifiManager;
            this.devices = new ArrayList<>();
        }

        private void send() throws IOException {
            // The request goes to the Wi-Fi subnet's broadcast address on SEND_DISCOVERY_PORT,
            // while replies are awaited on LISTEN_DISCOVERY_PORT.
            DatagramPacket packet = new DatagramPacket(
                    MESSAGE.getBytes(),
                    MESSAGE.length(),
                    getBroadcastAddress(),
                    SEND_DISCOVERY_PORT);

            socket.send(packet);
        }

        /**
         * Returns the broadcast address of the interface whose address equals the Wi-Fi IP, or
         * null when not connected or when no interface matches.
         */
        private InetAddress getBroadcastAddress() throws IOException {

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            if (wifiInfo.getNetworkId() == -1){
                return null;
            }

            Collection<NetworkInterface> ni = Collections.list(NetworkInterface.getNetworkInterfaces());
            int ip = wifiInfo.getIpAddress();

            byte[] ipByte = new byte[4];

            // The int is unpacked lowest byte first: byte k holds bits 8k to 8k+7, so an int whose
            // low byte is 192 gives an address starting with 192.
            for (int k=0; k< 4; k++) {
                ipByte[k] = (byte) ((ip >> k * 8) & 0xFF);
            }
            InetAddress myself = InetAddress.getByAddress(ipByte);

            for (NetworkInterface networkInterface: ni) {
                List<InterfaceAddress> interfaceAddresses = networkInterface.getInterfaceAddresses();

                for(InterfaceAddress a : interfaceAddresses ){
                    // An InetAddress built from four bytes is IPv4, so only an IPv4 interface
                    // address can match, and the returned broadcast belongs to that subnet.
                    if (a.getAddress().equals(myself)) {
                        return a.getBroadcast();
                    }
                }
            }
            return null;
        }

        /**
         * Replies look like "IxdeVik_WC <mac> <type>", with fields separated by spaces. The
         * timeout applies to each receive, so the loop runs until no packet arrives for TIMEOUT_MS
         * or a "stop" message comes.
         */
        private void listen() throws IOException {
            boolean listening = true;
            byte[] buf = new byte[1024];
            DatagramPacket packet;

            while (listening){
                try {
                    // A fresh packet on each pass starts at the full buffer length, since receive
                    // shrinks a packet's length to the size of the datagram it got.
                    packet = new DatagramPacket(buf, buf.length);
                    socket.receive(packet);

                    String message = new String(packet.getData(), 0, packet.getLength());
                    String fields[] = message.split(" ");

                    // Messages with fewer than three fields or another first word are skipped;
                    // fields[1] is the MAC and fields[2] the type.
                    if (fields.length >= 3 && fields[0].equals("IxdeVik_WC")) {
                        // Looks up a stored name by MAC; when there is none, the IP doubles as the
                        // card name.
                        String name = db.deviceSsid(fields[1]);
                        String ip = packet.getAddress().toString().replace("/", "");

                        boolean device_exist = false;
                        // A controller that answers twice to one broadcast is kept once, matched
                        // by IP.
                        for (Device device: devices) {
                            if (device.ip.equals(ip)) {
                                device_exist = true;
                                break;
                            }
                        }

                        if (!device_exist) {
                            Device device;

                            if (name == null) {
                                device = new Device(context, ip, ip, fields[1], fields[2]);
                            } else {
                                device = new Device(context, name, ip, fields[1], fields[2]);
                            }

                            devices.add(device);
                        }
                    }

                    if (message.equals("stop")) {
                        listening = false;
                    }
                } catch (SocketTimeoutException e) {
                    Log.d(TAG, "Socket timeout.");
                    socket.close();
                    break;
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Binding before sending gives replies that arrive right after the broadcast a
                // socket to land in.
                socket = new DatagramSocket(LISTEN_DISCOVERY_PORT);
                socket.setBroadcast(true);
                // The timeout bounds how long the scan waits after the last reply.
                socket.setSoTimeout(TIMEOUT_MS);
                send();
                listen();
            } catch (IOException e) {
                Log.d(TAG, "Could not send request.");
            } finally {
                // Frees the listen port for the next refresh, whichever way listening ended.
                if (socket != null) {
                    socket.close();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Replaces the shared list wholesale, so cards for controllers that stopped answering
            // disappear.
            DevicesActivity.devices = this.devices;

            DevicesActivity.sectionsPagerAdapter.notifyDataSetChanged();
            // Setting the adapter again makes the pager lay out its pages afresh from the new
            // list.
            DevicesActivity.viewPager.setAdapter(DevicesActivity.sectionsPagerAdapter);

            DevicesActivity.background.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Uses density, which the user's font scale leaves alone. 200dp at density 3 gives 600 px.
     */
    public int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Returns true only if every listed permission is granted. Otherwise it asks for all of them
     * at once, only the first time on this screen, and returns false without waiting for the
     * answer.
     */
    boolean checkPermissions(ArrayList<String> permissions) {
        boolean granted = true;
        for (String permission: permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }

        if (!granted && !permissionsRequested) {
            permissionsRequested = true;
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        }

        return granted;
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return PlaceholderFragment.newInstance(position);
        }

        @Override
        public int getCount() {
            // Pages needed for all cards, rounded up: 5 devices at 4 per page give 2 pages, and an
            // empty list gives 0.
            return (int) Math.ceil((double) devices.size() / countInGrid);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "Page " + (position + 1);
        }
    }

    public static class PlaceholderFragment extends Fragment {
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Only the page index is stored; the cards are read from the shared list when the view is
         * built.
         */
        static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();

            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public View onCreateView(
                @NonNull LayoutInflater inflater,
                @NonNull final ViewGroup container,
                Bundle savedInstanceState) {

            Context context = container.getContext();

            GridLayout gridLayout = new GridLayout(context);
            gridLayout.setColumnCount(2);

            int sectionNumber = Objects.requireNonNull(getArguments()).getInt(ARG_SECTION_NUMBER);

            // Page n covers indices n*4 through n*4+3, cut at the end of the list: with 5 devices,
            // page 1 shows only index 4.
            int start = sectionNumber * DevicesActivity.countInGrid;
            int finish = (sectionNumber + 1) * DevicesActivity.countInGrid;
            if (finish > devices.size()) {
                finish = devices.size();
            }

            for (int i = start; i < finish; i++ ) {

                final Device device = devices.get(i);

                // Inflated against the container for its layout attributes, then given the shared
                // card size.
                final RelativeLayout relativeLayout = (RelativeLayout)inflater.inflate(R.layout.device, container, false);
                relativeLayout.setLayoutParams(layoutParams);

                ImageView imageView = relativeLayout.findViewById(R.id.imageView);
                TextView textView = relativeLayout.findViewById(R.id.textView);
                textView.setText(device.name);

                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, DeviceActivity.class);
                        // The Device itself travels in the intent, so the next screen receives its
                        // name, IP, MAC and type.
                        intent.putExtra("device", device);
                        context.startActivity(intent);
                    }
                });

                gridLayout.addView(relativeLayout);
            }

            return gridLayout;
        }
    }
}
