// Stand-in for the smart-config library, which no reachable registry serves: see README.
// The device is played on this machine: the task sends it ssid, bssid and password over UDP
// on the loopback address only, as [ssid length][ssid][6 bssid bytes][password length][password],
// and each device answers the sender with its own 6 bssid bytes.
package com.espressif.iot.esptouch;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class EsptouchTask {

    /** The device's port on this machine's loopback address. */
    public static final int DEVICE_PORT = 7001;
    static final int TIMEOUT_MILLIS = 3000;

    private final byte[] ssid;
    private final byte[] bssid;
    private final byte[] password;
    private IEsptouchListener listener;

    public EsptouchTask(byte[] apSsid, byte[] apBssid, byte[] apPassword, Context context) {
        ssid = apSsid;
        bssid = apBssid;
        password = apPassword;
    }

    /** Nothing is broadcast here: the device is reached on the loopback address either way. */
    public void setPackageBroadcast(boolean broadcast) {
    }

    public void setEsptouchListener(IEsptouchListener esptouchListener) {
        listener = esptouchListener;
    }

    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        List<IEsptouchResult> results = new ArrayList<>();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ssid.length);
        out.write(ssid, 0, ssid.length);
        out.write(bssid, 0, bssid.length);
        out.write(password.length);
        out.write(password, 0, password.length);
        byte[] request = out.toByteArray();
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            socket.send(new DatagramPacket(request, request.length, InetAddress.getLoopbackAddress(), DEVICE_PORT));
            while (results.size() < expectTaskResultCount && System.currentTimeMillis() < end) {
                DatagramPacket reply = new DatagramPacket(new byte[6], 6);
                socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                socket.receive(reply);
                StringBuilder deviceBssid = new StringBuilder();
                for (int i = 0; i < reply.getLength(); i++) {
                    deviceBssid.append(i == 0 ? "" : ":").append(String.format("%02x", reply.getData()[i]));
                }
                IEsptouchResult result = new Result(true, deviceBssid.toString(), reply.getAddress());
                results.add(result);
                if (listener != null) {
                    listener.onEsptouchResultAdded(result);
                }
            }
        } catch (IOException e) {
            // timed out, or no device to send to
        }
        if (results.isEmpty()) {
            results.add(new Result(false, null, null));
        }
        return results;
    }

    private static class Result implements IEsptouchResult {
        private final boolean suc;
        private final String bssid;
        private final InetAddress address;

        Result(boolean suc, String bssid, InetAddress address) {
            this.suc = suc;
            this.bssid = bssid;
            this.address = address;
        }

        @Override
        public boolean isSuc() {
            return suc;
        }

        @Override
        public String getBssid() {
            return bssid;
        }

        @Override
        public InetAddress getInetAddress() {
            return address;
        }
    }
}
