// Stand-in for a Wi-Fi smart controller (a device): answers the discovery datagram and serves the
// RC(...) protocol of ../shared/NOTES.md on its own address, from the state it is started with.
package controller;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Controller implements Closeable {
    public volatile String mac, ssidWeb, ssid, passwordWeb, password, version;
    public volatile int adjusted, type, port1, port2, logic1, logic2, status1, status2;

    private final InetAddress ip;
    private final DatagramSocket discovery = new DatagramSocket(null);
    private final ServerSocket server = new ServerSocket();
    private final List<Socket> connections = new CopyOnWriteArrayList<>();

    /**
     * settings is adjusted:type:port1:port2:logic1:logic2, statuses status1:status2 and wifi
     * ssidWeb;ssid;passwordWeb;password.
     */
    public Controller(String ip, String mac, String settings, String statuses, String wifi, String version) throws IOException {
        this.ip = InetAddress.getByName(ip);
        this.mac = mac;
        this.version = version;
        setSettings(settings.split(":"), 0);
        String[] s = statuses.split(":");
        status1 = Integer.parseInt(s[0]);
        status2 = Integer.parseInt(s[1]);
        setWifi(wifi.split(";", -1), 0);

        discovery.setReuseAddress(true);
        discovery.bind(new InetSocketAddress(8899));
        server.bind(new InetSocketAddress(this.ip, 8899));
        new Thread(this::answerDiscovery).start();
        new Thread(this::serve).start();
    }

    public static void main(String[] args) throws IOException {
        new Controller(args[0], args[1], args[2], args[3], args[4], args[5]);
    }

    public synchronized String settings() {
        return adjusted + ":" + type + ":" + port1 + ":" + port2 + ":" + logic1 + ":" + logic2;
    }

    private void setSettings(String[] f, int from) {
        adjusted = Integer.parseInt(f[from]);
        type = Integer.parseInt(f[from + 1]);
        port1 = Integer.parseInt(f[from + 2]);
        port2 = Integer.parseInt(f[from + 3]);
        logic1 = Integer.parseInt(f[from + 4]);
        logic2 = Integer.parseInt(f[from + 5]);
    }

    private void setWifi(String[] f, int from) {
        ssidWeb = f[from];
        ssid = f[from + 1];
        passwordWeb = f[from + 2];
        password = f[from + 3];
    }

    private void answerDiscovery() {
        byte[] buf = new byte[1024];
        try (DatagramSocket out = new DatagramSocket(new InetSocketAddress(ip, 0))) {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                discovery.receive(packet);
                String message = new String(buf, 0, packet.getLength());
                System.out.println(ip.getHostAddress() + " <- " + packet.getAddress().getHostAddress() + ": " + message);
                if (message.equals("Ixdevik, where are you?")) {
                    byte[] reply = ("IxdeVik_WC " + mac + " " + settings()).getBytes();
                    out.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            }
        } catch (IOException closed) {
            // close() ends the loop
        }
    }

    private void serve() {
        try {
            while (true) {
                Socket socket = server.accept();
                connections.add(socket);
                new Thread(() -> talk(socket)).start();
            }
        } catch (IOException closed) {
            // close() ends the loop
        }
    }

    private void talk(Socket socket) {
        try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println(ip.getHostAddress() + " <- " + line);
                String reply = reply(line);
                if (reply != null) {
                    out.println(reply);
                }
            }
        } catch (IOException closed) {
            // the app disconnected
        }
    }

    synchronized String reply(String line) {
        if (!line.startsWith("RC(") || !line.endsWith(")")) {
            return null;
        }
        String[] f = line.substring(3, line.length() - 1).split(";", -1);
        switch (f[0]) {
            case "10":
                status1 = 1 - status1;
                return status();
            case "11":
                status2 = 1 - status2;
                return status();
            case "0":
                return status();
            case "4":
                return "RC(4;" + settings().replace(':', ';') + ")";
            case "5":
                setSettings(f, 1);
                return "RC(5)";
            case "1":
                return "RC(1;" + ssidWeb + ";" + ssid + ";" + passwordWeb + ";" + password + ")";
            case "2":
                setWifi(f, 1);
                return null;
            case "7":
                return "RC(7;" + version + ")";
        }
        return null;
    }

    private String status() {
        return "RC(0;" + type + ";" + status1 + ";" + status2 + ")";
    }

    /** Goes away as a switched-off controller does, dropping the connections it holds. */
    @Override
    public void close() throws IOException {
        discovery.close();
        server.close();
        for (Socket socket : connections) {
            socket.close();
        }
    }
}
