/*
 * Shows one controller's two ports as images and turns touches on them into port events. onResume
 * opens the database, takes the Device from the launching Intent, attaches a DeviceHandler and
 * starts the connection. onPause disconnects and closes the database, so each resume makes a fresh
 * connection. Replies arrive through DeviceHandler as setSettings and setStatus, which store the
 * device's SSID as its name and refresh the port images. The settings menu passes the device on to
 * SettingsActivity.
 */
package ru.ixdevik.doorhansmart;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import java.util.Objects;

public class DeviceActivity extends DeviceDelegateActivity {
    /**
     * Covers the screen until settings with an SSID have arrived, at which point setSettings hides
     * it.
     */
    RelativeLayout background;
    DB db;
    Device device;
    ImageView port1;
    ImageView port2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);
        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        this.background = findViewById(R.id.background);

        this.port1 = findViewById(R.id.port1);
        this.port1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Hold logic (2) sends an event on press and again on release or cancel. The other
                // logics send one event, on release only.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_CANCEL:
                        if (DeviceActivity.this.device.logic1 == 2) {
                            DeviceActivity.this.device.port1Event();
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        DeviceActivity.this.device.port1Event();
                        break;
                }
                return true;
            }
        });

        this.port2 = findViewById(R.id.port2);
        this.port2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Same press and release rule as port1, decided by logic2.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_CANCEL:
                        if (DeviceActivity.this.device.logic2 == 2) {
                            DeviceActivity.this.device.port2Event();
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        DeviceActivity.this.device.port2Event();
                        break;
                }
                return true;
            }
        });

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.menu_device, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings:
                // Only the Parcel fields go along, so SettingsActivity receives the settings but
                // not the connection.
                Intent intent = new Intent(this, SettingsActivity.class);
                intent.putExtra("device", this.device);
                this.startActivity(intent);
                return true;
            case android.R.id.home:
                this.finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both the connection and the database are recreated in onResume, so each pause releases
        // what the matching resume opened.
        this.device.disconnect();
        this.db.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.db = new DB(this);

        Intent intent = this.getIntent();
        this.device = intent.getParcelableExtra("device");
        // A Thread can be started only once, so a Device that has already run (state not NEW)
        // would make start throw IllegalThreadStateException. The copy keeps the nine settings
        // fields and drops status and Wi-Fi data. A missing extra throws NullPointerException
        // here.
        if (Thread.State.NEW != Objects.requireNonNull(this.device).getState()) {
            // After disconnect need recreate Device object for new connect
            this.device = new Device(this.device.adjusted, this.device.ip, this.device.logic1, this.device.logic2, this.device.mac, this.device.name, this.device.port1, this.device.port2, this.device.type);
        }

        // The handler is built on the UI thread, so replies posted from the Reader thread run
        // their callbacks on that thread; it is set before start so no reply finds it null.
        this.device.deviceHandler = new DeviceHandler(this);
        this.device.start();
    }

    /**
     * Called for both the device settings reply and the Wi-Fi settings reply. Until an SSID is
     * known, it asks the device for Wi-Fi settings. Once the SSID is known, it records it under
     * the MAC in the database, inserting or updating, adopts it as the name, then shows the ports.
     */
    @Override
    void setSettings() {
        if (this.device.ssid == null) {
            this.device.getSettingsWifi();
        } else {
            if (!this.device.ssid.equals(this.device.name)) {
                String cachedName = this.db.deviceSsid(this.device.mac);
                if (cachedName == null) {
                    this.db.deviceAdd(this.device.mac, this.device.ssid);
                } else {
                    this.db.deviceUpdate(this.device.mac, this.device.ssid);
                }

                this.device.name = this.device.ssid;
            }

            this.setTitle(this.device.name);
            this.updateImages();
            this.background.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    void setStatus() {
        this.updateImages();
    }

    /**
     * Each port value selects a row of Device.port and its status the column. For example, port1 3
     * with status1 1 shows Device.port[3][1]. Port 0, or values with no image, hide the view
     * instead of indexing out of range.
     */
    void updateImages() {
        if (this.device.port1 != 0 && hasPortImage(this.device.port1, this.device.status1)) {
            this.port1.setImageResource(Device.port[this.device.port1][this.device.status1]);
            this.port1.setVisibility(View.VISIBLE);
        } else {
            this.port1.setVisibility(View.INVISIBLE);
        }

        if (this.device.port2 != 0 && hasPortImage(this.device.port2, this.device.status2)) {
            this.port2.setImageResource(Device.port[this.device.port2][this.device.status2]);
            this.port2.setVisibility(View.VISIBLE);
        } else {
            this.port2.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * True only when both indexes fall inside the table, so unexpected values from the device
     * cannot throw.
     */
    private static boolean hasPortImage(int type, int status) {
        return type >= 0 && type < Device.port.length
                && status >= 0 && status < Device.port[type].length;
    }
}
