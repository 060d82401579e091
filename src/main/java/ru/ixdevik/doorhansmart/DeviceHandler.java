/*
 * Carries reply codes from a Device's background threads to an activity's callbacks on the thread
 * that created the handler. Both settings replies go to setSettings, the other codes map one to
 * one, DEVICE_LOST finishes the activity, and unknown codes are ignored.
 */
package ru.ixdevik.doorhansmart;

import android.os.Handler;
import android.os.Message;

public class DeviceHandler extends Handler {
    private DeviceDelegateActivity activity;

    DeviceHandler(DeviceDelegateActivity activity) {
        // The no-argument Handler constructor binds to the creating thread's Looper, so it must be
        // built on the UI thread.
        super();
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case Device.COMMAND_GET_SETTINGS_WIFI:
            case Device.COMMAND_GET_SETTINGS_DEVICE:
                this.activity.setSettings();
                break;

            case Device.COMMAND_SET_SETTINGS_DEVICE:
                this.activity.saveDeviceSettings();
                break;

            case Device.COMMAND_STATUS:
                this.activity.setStatus();
                break;

            case Device.COMMAND_GET_VERSION:
                this.activity.setVersion();
                break;

            case Device.DEVICE_LOST:
                this.activity.toHome();
                break;
        }
    }
}
