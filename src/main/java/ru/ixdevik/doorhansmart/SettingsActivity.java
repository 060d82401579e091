/*
 * Shows and edits one controller's settings in two tabs: device ports and logic, and network
 * credentials. The tab fragments store their views in static fields, which the activity fills in
 * setSettings and setVersion and reads in saveDevice and saveNetwork. onResume opens the DB and
 * starts the Device from the intent with a DeviceHandler for this activity. onPause disconnects
 * that Device and closes the DB, so each resume pairs with one pause. Both save paths push
 * settings through the Device and then leave the screen.
 */
package ru.ixdevik.doorhansmart;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.List;
import java.util.Objects;

public class SettingsActivity extends DeviceDelegateActivity {
    /**
     * SSIDs from the last Wi-Fi scan, taken in onCreate and offered as suggestions for the web
     * SSID field.
     */
    static String[] wifiList;
    /**
     * Static so the static PlaceholderFragment can set them; each refers to whichever tab view was
     * inflated last.
     */
    static Spinner port1;
    static Spinner port2;
    static Spinner logic1;
    static Spinner logic2;
    static TextView ssid;
    static TextView password;
    static AutoCompleteTextView ssidWeb;
    static TextView passwordWeb;
    static TextView version;
    DB db;
    Device device;
    RelativeLayout background;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Reads the latest scan results without starting a new scan; an empty result only leaves
        // the suggestion list empty.
        List<ScanResult> wifiScanList = Objects.requireNonNull(wifi).getScanResults();
        wifiList = new String[wifiScanList.size()];
        for(int i = 0; i < wifiList.length; i++){
            wifiList[i] = wifiScanList.get(i).SSID;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        ViewPager viewPager = findViewById(R.id.container);
        viewPager.setAdapter(sectionsPagerAdapter);

        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);

        background = findViewById(R.id.background);

        // Shows the up arrow; a tap on it arrives as android.R.id.home and closes the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both are released here because onResume creates them again.
        device.disconnect();
        db.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        db = new DB(this);

        // The Device arrives as a Parcelable extra, put there by the card tap in DevicesActivity.
        device = getIntent().getParcelableExtra("device");

        // start() is called below; when the received device has already left Thread.State.NEW, a
        // copy built from its fields is used instead, so start() acts on an object still in NEW.
        if (Objects.requireNonNull(device).getState() != Thread.State.NEW) {
            device = new Device(
                    device.adjusted,
                    device.ip,
                    device.logic1,
                    device.logic2,
                    device.mac,
                    device.name,
                    device.port1,
                    device.port2,
                    device.type);
        }

        // Attached to whichever object is actually started.
        device.deviceHandler = new DeviceHandler(this);
        device.start();
    }

    public void saveDevice(View view){
        // Spinner positions are stored as the settings themselves, so they index Device.logicName
        // and Device.portName in order.
        device.logic1 = logic1.getSelectedItemPosition();
        device.logic2 = logic2.getSelectedItemPosition();
        device.port1 = port1.getSelectedItemPosition();
        device.port2 = port2.getSelectedItemPosition();
        device.setSettingsDevice();

        finish();
    }

    /**
     * Only closes the screen.
     */
    @Override
    void saveDeviceSettings() {
        finish();
    }

    public void saveNetwork(View view) {
        // When none of the four fields changed, the screen closes without sending anything.
        if (ssid.getText().toString().equals(device.ssid) &&
            ssidWeb.getText().toString().equals(device.ssidWeb) &&
            password.getText().toString().equals(device.password) &&
            passwordWeb.getText().toString().equals(device.passwordWeb)) {
            onBackPressed();
            return;
        }

        // The SSID must be 4 to 32 characters: Home passes and abc is rejected.
        if (ssid.getText().toString().length() < 4 || ssid.getText().toString().length() > 32) {
            showDialog(getString(R.string.errorSSIDLength));
            return;
        }

        // && binds tighter than ||, so this fails when the main password is under 8 characters, or
        // when a web SSID is given and its password is under 8; an empty web SSID skips the second
        // test.
        if (password.getText().toString().length() < 8 ||
                ssidWeb.getText().toString().length() > 0 && passwordWeb.getText().toString().length() < 8) {
            showDialog(getString(R.string.errorPasswordLength));
            return;
        }

        device.ssid = ssid.getText().toString();
        device.ssidWeb = ssidWeb.getText().toString();
        device.password = password.getText().toString();
        device.passwordWeb = passwordWeb.getText().toString();

        // Stores the new SSID under the MAC, the record that DevicesActivity reads through
        // deviceSsid to name discovered cards.
        db.deviceUpdate(device.mac, device.ssid);

        device.setSettingsNetwork();

        Intent intent = new Intent(this, DevicesActivity.class);
        // Returns to the existing DevicesActivity and closes the screens above it; its onResume
        // then scans again.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void setSettings() {
        // When the Wi-Fi settings are still missing, it asks for them and returns with the form
        // still covered by the background.
        if (device.ssid == null)
        {
            device.getSettingsWifi();
            return;
        }

        setTitle(device.name);

        // Spinner selections come straight from the stored indexes.
        SettingsActivity.port1.setSelection(device.port1);
        SettingsActivity.logic1.setSelection(device.logic1);
        SettingsActivity.port2.setSelection(device.port2);
        SettingsActivity.logic2.setSelection(device.logic2);

        SettingsActivity.ssid.setText(device.ssid);
        SettingsActivity.password.setText(device.password);
        SettingsActivity.ssidWeb.setText(device.ssidWeb);
        SettingsActivity.passwordWeb.setText(device.passwordWeb);

        // Reached only once ssid is known, so the form is uncovered only after every field is set.
        background.setVisibility(View.INVISIBLE);
    }

    @Override
    public void setVersion() {
        // Appends the number to the label that onCreateView first shows on its own.
        String newVersion = getString(R.string.deviceVersion) + device.version;
        version.setText(newVersion);
    }

    public static class PlaceholderFragment extends Fragment {
        private static final String ARG_SECTION_NUMBER = "section_number";

        static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(
                @NonNull LayoutInflater inflater, @NonNull ViewGroup container,
                Bundle savedInstanceState) {
            int sectionNumber = Objects.requireNonNull(getArguments()).getInt(ARG_SECTION_NUMBER);

            LinearLayout linearLayout;

            if (sectionNumber == 0) {
                // The same adapter serves both port spinners, and another serves both logic
                // spinners.
                ArrayAdapter<String> spinnerArrayAdapterPort = new ArrayAdapter<>(container.getContext(), android.R.layout.simple_spinner_item, Device.portName);
                spinnerArrayAdapterPort.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                ArrayAdapter<String> spinnerArrayAdapterLogic = new ArrayAdapter<>(container.getContext(), android.R.layout.simple_spinner_item, Device.logicName);
                spinnerArrayAdapterLogic.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                linearLayout = (LinearLayout)inflater.inflate(R.layout.fragment_device, container, false);

                port1 = linearLayout.findViewById(R.id.port1);
                port1.setAdapter(spinnerArrayAdapterPort);

                port2 = linearLayout.findViewById(R.id.port2);
                port2.setAdapter(spinnerArrayAdapterPort);

                logic1 = linearLayout.findViewById(R.id.logic1);
                logic1.setAdapter(spinnerArrayAdapterLogic);

                logic2 = linearLayout.findViewById(R.id.logic2);
                logic2.setAdapter(spinnerArrayAdapterLogic);

            } else {
                // Any section other than 0 builds the network tab.
                linearLayout = (LinearLayout)inflater.inflate(R.layout.fragment_network, container, false);

                ArrayAdapter<String> spinnerArrayAdapterNetwork = new ArrayAdapter<>(container.getContext(), android.R.layout.simple_spinner_item, wifiList);
                spinnerArrayAdapterNetwork.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                ssid = linearLayout.findViewById(R.id.ssid);
                ssidWeb = linearLayout.findViewById(R.id.ssidWeb);
                ssidWeb.setAdapter(spinnerArrayAdapterNetwork);
                password = linearLayout.findViewById(R.id.password);
                passwordWeb = linearLayout.findViewById(R.id.passwordWeb);
                version = linearLayout.findViewById(R.id.textVersion);
                version.setText(getString(R.string.deviceVersion));
            }

            return linearLayout;
        }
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
        public CharSequence getPageTitle(int position) {
            // Titles must match the two sections that PlaceholderFragment builds; any other
            // position gets no title.
            switch (position) {
                case 0:
                    return getString(R.string.device);
                case 1:
                    return getString(R.string.network);
            }
            return null;
        }

        @Override
        public int getCount() {
            // Must stay in step with the device and network sections.
            return 2;
        }
    }

    private void showDialog (String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        // Not cancelable, so only the OK button dismisses the error and returns to the unchanged
        // form.
        alertDialog.setTitle(getString(R.string.errorTitle))
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alert = alertDialog.create();
        alert.show();
    }
}
