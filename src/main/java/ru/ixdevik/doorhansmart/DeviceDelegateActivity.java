/*
 * Base activity whose empty callbacks DeviceHandler calls; subclasses override those they need.
 */
package ru.ixdevik.doorhansmart;

import androidx.appcompat.app.AppCompatActivity;

public class DeviceDelegateActivity extends AppCompatActivity {
    void toHome() {
        this.finish();
    }

    void saveDeviceSettings() {}

    void setSettings() {}

    void setStatus() {}

    void setVersion() {}
}
