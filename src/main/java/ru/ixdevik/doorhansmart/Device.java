/*
 * Talks to a smart controller over TCP port 8899, exchanging text frames of the form
 * RC(code;field;...). start() opens the connection on this thread. A Reader thread then parses
 * each reply into the shared fields and posts its code to deviceHandler, while each outgoing
 * command is written from a short-lived thread of its own. Connecting sends a status request, and
 * each reply asks for the next block: status, device settings, Wi-Fi settings, then version. Only
 * the nine settings fields travel through a Parcel, so the socket, live status, Wi-Fi data and
 * version are lost when the object is passed between activities.
 */
package ru.ixdevik.doorhansmart;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Работа со смартконтролером
 *
 * Port:
 *   8899 - Smartcontroller
 */

public class Device extends Thread implements Parcelable {
    /**
     * Written by the Reader thread as replies arrive and read by the activities; setSettingsDevice
     * and setSettingsNetwork send their current values back to the device.
     */
    int adjusted;
    String ip;
    int logic1;
    int logic2;
    String mac;
    String name;
    int port1;
    int port2;
    int status1;
    int status2;
    int type;
    String ssid;
    String ssidWeb;
    String password;
    String passwordWeb;
    String version;

    /**
     * Set by run once the connection opens, and null before that or if opening fails; send writes
     * through writer and Reader reads through reader.
     */
    private Socket socket;
    private BufferedReader reader;
    private PrintWriter writer;

    /**
     * Must be assigned before start, since replies and write failures are posted to it from
     * background threads.
     */
    DeviceHandler deviceHandler;

    // Commands constant
    static final int COMMAND_GET_SETTINGS_WIFI = 1;
    /**
     * Each code is the first field of an RC frame and also the Message.what posted to
     * deviceHandler when its reply arrives.
     */
    private static final int COMMAND_SET_SETTINGS_WIFI = 2;
    static final int COMMAND_GET_SETTINGS_DEVICE = 4;
    static final int COMMAND_STATUS = 0;
    static final int COMMAND_SET_SETTINGS_DEVICE = 5;
    static final int COMMAND_GET_VERSION = 7;
    private static final int COMMAND_PORT_1 = 10;
    private static final int COMMAND_PORT_2 = 11;

    /**
     * Posted when a write fails; 500 lies outside the command codes, so DeviceHandler can tell it
     * apart from a reply.
     */
    static final int DEVICE_LOST = 500;

    // Description of devices parameters
    static final int port[][] = {
            {R.drawable.circle_none, R.drawable.circle_none},           // Empty
            {R.drawable.switch_off, R.drawable.switch_on},              // Switch
            {R.drawable.button_off, R.drawable.button_on},               // Button
            {R.drawable.lamp_off, R.drawable.lamp_on},                  // Lighting
            {R.drawable.vent_off, R.drawable.vent_on},                  // Ventilation
            {R.drawable.blinds_off, R.drawable.blinds_on},              // Shutters
            {R.drawable.sectional_off, R.drawable.sectional_on},        // Gates sectional
            {R.drawable.swing_off, R.drawable.swing_on},                // Gates swing
            {R.drawable.sliding_off, R.drawable.sliding_on},            // Gates sliding
            {R.drawable.barrier_off, R.drawable.barrier_on}             // Barrier
    };

    /**
     * Indexed by the logic1 and logic2 values; the constructor replaces these defaults with
     * resource strings, and DeviceActivity gives value 2 its press-and-release behaviour.
     */
    static final String logicName[] = {
        "Вкл/Выкл",
        "Импульс",
        "По удержанию"
    };

    /**
     * Indexed like the rows of port, that is by the port1 and port2 values; also replaced by the
     * constructor with resource strings.
     */
    static final String portName[] = {
            "Не подключено",
            "Переключатель",
            "Кнопка",
            "Освещение",
            "Вентиляция",
            "Рольставни",
            "Ворота секционные",
            "Ворота распашные",
            "Ворота сдвижные",
            "Шлагбаум"
    };

    /**
     * Parses status_switch as colon-separated adjusted:type:port1:port2:logic1:logic2. For
     * example, "1:3:2:4:0:2" gives adjusted 1, type 3, port1 2, port2 4, logic1 0 and logic2 2.
     * Fewer than six fields throw ArrayIndexOutOfBoundsException, and a non-number throws
     * NumberFormatException.
     */
    Device(Context context, String name, String ip, String mac, String status_switch) {
        String parsed[] = status_switch.split(":");

        // The arrays are final but their elements are not, so each construction rewrites the names
        // shared by every Device with the current locale's strings.
        logicName[0] = context.getResources().getString(R.string.LogicName_on_off);
        logicName[1] = context.getResources().getString(R.string.LogicName_impulse);
        logicName[2] = context.getResources().getString(R.string.LogicName_hold);

        portName[0] = context.getResources().getString(R.string.PortName_empty);
        portName[1] = context.getResources().getString(R.string.PortName_switch);
        portName[2] = context.getResources().getString(R.string.PortName_button);
        portName[3] = context.getResources().getString(R.string.PortName_lighting);
        portName[4] = context.getResources().getString(R.string.PortName_ventilation);
        portName[5] = context.getResources().getString(R.string.PortName_shutters);
        portName[6] = context.getResources().getString(R.string.PortName_gates_sectional);
        portName[7] = context.getResources().getString(R.string.PortName_gates_swing);
        portName[8] = context.getResources().getString(R.string.PortName_gates_sliding);
        portName[9] = context.getResources().getString(R.string.PortName_barrier);

        this.adjusted = Integer.parseInt(parsed[0]);
        this.ip = ip;
        this.logic1 = Integer.parseInt(parsed[4]);
        this.logic2 = Integer.parseInt(parsed[5]);
        this.mac = mac;
        this.name = name;
        this.port1 = Integer.parseInt(parsed[2]);
        this.port2 = Integer.parseInt(parsed[3]);
        this.type = Integer.parseInt(parsed[1]);
    }

    /**
     * Builds a device from known settings without touching the shared name arrays; DeviceActivity
     * uses it to get an unstarted copy.
     */
    Device(int adjusted, String ip, int logic1, int logic2, String mac, String name, int port1, int port2, int type) {
        this.adjusted = adjusted;
        this.ip = ip;
        this.logic1 = logic1;
        this.logic2 = logic2;
        this.mac = mac;
        this.name = name;
        this.port1 = port1;
        this.port2 = port2;
        this.type = type;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; all other fields keep their
     * defaults, such as a null ssid and zero status.
     */
    private Device(Parcel p) {
        this.adjusted = p.readInt();
        this.ip = p.readString();
        this.logic1 = p.readInt();
        this.logic2 = p.readInt();
        this.mac = p.readString();
        this.name = p.readString();
        this.port1 = p.readInt();
        this.port2 = p.readInt();
        this.type = p.readInt();
    }

    /**
     * Closes writer, reader and socket in that order and skips any that run never created. An
     * IOException from one close skips the rest and is only logged.
     */
    void disconnect() {
        try {
            if (this.writer != null) {
                this.writer.close();
            }
            if (this.reader != null) {
                this.reader.close();
            }
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (IOException ex) {
            Log.d("IxdeVik Smart Debug", "Error from disconect: " + ex.getMessage());
        }
    }

    /**
     * Each request sends only its code, so this writes RC(4); Reader handles the reply.
     */
    private void getSettingsDevice() {
        this.send(Integer.toString(Device.COMMAND_GET_SETTINGS_DEVICE));
    }

    void getSettingsWifi() {
        this.send(Integer.toString(Device.COMMAND_GET_SETTINGS_WIFI));
    }

    private void getStatus() {
        this.send(Integer.toString(Device.COMMAND_STATUS));
    }

    private void getVersion() {
        this.send(Integer.toString(Device.COMMAND_GET_VERSION));
    }

    /**
     * Port events carry no fields: port1Event writes RC(10) and port2Event writes RC(11).
     */
    void port1Event() {
        this.send(Integer.toString(Device.COMMAND_PORT_1));
    }

    void port2Event() {
        this.send(Integer.toString(Device.COMMAND_PORT_2));
    }

    /**
     * Runs on this Device thread once start is called, so the blocking connect stays off the UI
     * thread. It opens the connection, starts Reader, then requests status, which begins the reply
     * chain.
     */
    @Override
    public void run() {
        try {
            this.socket = new Socket(ip, 8899);
            InputStreamReader streamReader = new InputStreamReader(this.socket.getInputStream());
            this.reader = new BufferedReader(streamReader);
            this.writer = new PrintWriter(this.socket.getOutputStream());

            // Reader gets its own thread so this one can go on to send the status request.
            new Thread(new Reader()).start();
        } catch (UnknownHostException ex) {
            Log.d("IxdeVik Smart Debug", "run:UnknownHostException: " + ex.getMessage());
        } catch (IOException ex) {
            // If opening failed, writer stays null, and the status request below then fails in its
            // send thread, which posts DEVICE_LOST.
            Log.d("IxdeVik Smart Debug", "run:IOException: " + ex.getMessage());
        }

        // Get current status of device
        this.getStatus();
    }

    /**
     * Writes each command from a new thread so callers on the UI thread never block on the socket.
     * The command is wrapped as RC(command). For example, setSettingsDevice with adjusted 1, type
     * 3, port1 2, port2 4, logic1 0 and logic2 2 sends RC(5;1;3;2;4;0;2).
     */
    private void send(final String command) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String newCommand = "RC(" + command + ")";
                // Network settings carry passwords, so only the command code is logged for them
                String wifiPrefix = "RC(" + Device.COMMAND_SET_SETTINGS_WIFI + ";";
                Log.d("IxdeVik Smart Debug", "Write: " + (newCommand.startsWith(wifiPrefix) ? wifiPrefix + "...)" : newCommand));

                try {
                    Device.this.writer.println(newCommand);
                    Device.this.writer.flush();
                    // PrintWriter keeps write errors to itself, so a broken connection is raised here
                    if (Device.this.writer.checkError()) {
                        throw new IOException("Write error");
                    }
                }
                catch (Exception ex) {
                    // Any failure, including a null writer when the connection never opened, is
                    // reported as DEVICE_LOST rather than rethrown.
                    deviceHandler.sendEmptyMessage(Device.DEVICE_LOST);
                }
            }
        }).start();
    }

    void setSettingsDevice() {
        // Field order matches the device settings reply parsed by Reader, so values read there can
        // be edited and sent back.
        send(Device.COMMAND_SET_SETTINGS_DEVICE + ";" + this.adjusted + ";" + this.type + ";" + this.port1 + ";" + this.port2 + ";" + this.logic1 + ";" + this.logic2);
    }

    void setSettingsNetwork() {
        // Sends ssidWeb, ssid, passwordWeb and password in the same order the Wi-Fi settings reply
        // delivers them.
        this.send(Device.COMMAND_SET_SETTINGS_WIFI + ";" + this.ssidWeb + ";" + this.ssid + ";" + this.passwordWeb + ";" + this.password);
    }

    /**
     * Rebuilds a Device through the private Parcel constructor; the result is a new, unstarted
     * thread.
     */
    public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        @Override
        public Device[] newArray(int i) {
            return new Device[0];
        }
    };

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Order must match the Parcel constructor, so a change on one side needs the same change
        // on the other.
        parcel.writeInt(this.adjusted);
        parcel.writeString(this.ip);
        parcel.writeInt(this.logic1);
        parcel.writeInt(this.logic2);
        parcel.writeString(this.mac);
        parcel.writeString(this.name);
        parcel.writeInt(this.port1);
        parcel.writeInt(this.port2);
        parcel.writeInt(this.type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads reply lines until the peer closes the stream or a read fails, and dispatches each RC
     * frame found in a line by its leading code. Codes not listed are ignored. A non-numeric code
     * throws NumberFormatException, which the IOException catch does not cover.
     */
    class Reader implements Runnable{
        @Override
        public void run() {
            String line;
            Pattern pattern = Pattern.compile("RC\\((.+)\\)");
            String wifiPrefix = "RC(" + Device.COMMAND_GET_SETTINGS_WIFI + ";";
            try {
                while ((line = Device.this.reader.readLine()) != null) {
                    // Wi-Fi settings replies carry passwords, so they are not logged in full
                    Log.d("IxdeVik Smart Debug", "Read: " + (line.contains(wifiPrefix) ? wifiPrefix + "...)" : line));

                    Matcher matcher = pattern.matcher(line);
                    while (matcher.find()) {
                        String group = Objects.requireNonNull(matcher.group(1));
                        // fields[0] is the reply code and the rest are its values, split on
                        // semicolons.
                        String fields[] = group.split(";");

                        switch (Integer.parseInt(fields[0])) {
                            case Device.COMMAND_GET_VERSION:
                                Device.this.version = fields[1];
                                Device.this.deviceHandler.sendEmptyMessage(Device.COMMAND_GET_VERSION);
                                break;

                            // The status reply is RC(0;type;status1;status2). For example,
                            // RC(0;3;1;0) sets type 3, status1 1 and status2 0, then asks for
                            // device settings.
                            case Device.COMMAND_STATUS:
                                Device.this.type = Integer.parseInt(fields[1]);
                                Device.this.status1 = Integer.parseInt(fields[2]);
                                Device.this.status2 = Integer.parseInt(fields[3]);
                                Device.this.deviceHandler.sendEmptyMessage(Device.COMMAND_STATUS);
                                Device.this.getSettingsDevice();
                                break;

                            // Same field order as setSettingsDevice sends: adjusted, type, port1,
                            // port2, logic1, logic2. The Wi-Fi settings are requested afterwards.
                            case Device.COMMAND_GET_SETTINGS_DEVICE:
                                Device.this.adjusted = Integer.parseInt(fields[1]);
                                Device.this.logic1 = Integer.parseInt(fields[5]);
                                Device.this.logic2 = Integer.parseInt(fields[6]);
                                Device.this.port1 = Integer.parseInt(fields[3]);
                                Device.this.port2 = Integer.parseInt(fields[4]);
                                Device.this.type = Integer.parseInt(fields[2]);
                                Device.this.deviceHandler.sendEmptyMessage(Device.COMMAND_GET_SETTINGS_DEVICE);
                                Device.this.getSettingsWifi();
                                break;

                            // Acknowledgement of a settings write; no fields are read from it.
                            case Device.COMMAND_SET_SETTINGS_DEVICE:
                                Device.this.deviceHandler.sendEmptyMessage(Device.COMMAND_SET_SETTINGS_DEVICE);
                                break;

                            // Last data step before the version request: ssidWeb, ssid,
                            // passwordWeb and password, matching the order setSettingsNetwork
                            // sends.
                            case Device.COMMAND_GET_SETTINGS_WIFI:
                                Device.this.password = fields[4];
                                Device.this.passwordWeb = fields[3];
                                Device.this.ssid = fields[2];
                                Device.this.ssidWeb = fields[1];
                                Device.this.deviceHandler.sendEmptyMessage(Device.COMMAND_GET_SETTINGS_WIFI);
                                Device.this.getVersion();
                                break;
                        }
                    }
                }
            }
            catch (IOException ex) {
                // Reached when a read fails; unlike a failed write, nothing is posted to
                // deviceHandler.
                Log.d("IxdeVik Smart Debug", "Reader close.");
            }
        }
    }
}
