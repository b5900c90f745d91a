package com.galmelor.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stand-in for a PIP device, the Bluetooth skin-response sensor, which this machine lacks. It
 * takes Robolectric's BluetoothSocket for its address and, on a thread of its own, reads the
 * frames the app writes and answers them as a PIP does, streaming samples computed from the skin
 * conductance that its user sets.
 */
public final class PipDeviceStandIn implements Runnable {

    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final int ACKNOWLEDGE = 5;
    private static final long SAMPLE_PERIOD_MS = 20;

    // set by its user
    public volatile int batteryMillivolts = 3800;
    public volatile String version = "01.00.00";
    public volatile int linkStatus = 0;
    public volatile double skinConductanceMicrosiemens = 0;

    // set by the app
    public volatile String name = "PIP";
    public volatile String pin = "";
    public volatile boolean enabled = true;
    public volatile int dacLevel = 120;

    private volatile boolean streaming = false;
    private volatile boolean running = true;
    private int pingsAnswered = 0;

    private final InputStream fromApp;
    private final OutputStream toApp;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private boolean escapeNext = false;

    public PipDeviceStandIn(String btAddress) throws IOException {
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(btAddress)
                .createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        fromApp = shadow.getOutputStreamSink();
        toApp = shadow.getInputStreamFeeder();
        Thread thread = new Thread(this, "PipDeviceStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        running = false;
    }

    /**
     * Sends bytes to the app exactly as given.
     */
    public synchronized void sendRaw(byte[] bytes) {
        try {
            toApp.write(bytes);
            toApp.flush();
        } catch (IOException e) {
            // the app's end has gone
        }
    }

    @Override
    public void run() {
        long nextSample = System.currentTimeMillis();
        while (running) {
            try {
                while (fromApp.available() > 0) {
                    receive(fromApp.read());
                }
                if (streaming && System.currentTimeMillis() >= nextSample) {
                    nextSample = System.currentTimeMillis() + SAMPLE_PERIOD_MS;
                    int sample = sample();
                    reply(14, sample & 0xFF, sample >> 8);
                }
                Thread.sleep(2);
            } catch (IOException | InterruptedException e) {
                return;
            }
        }
    }

    /**
     * The raw reading the app's calibration turns back into this conductance.
     */
    private int sample() {
        double divisor = dacLevel / 8.0 * 5.586519645498E08 + batteryMillivolts / 1000.0 * 1.504813336814E08;
        return (int) Math.max(0, Math.min(65535, skinConductanceMicrosiemens * divisor / 1e6));
    }

    private void receive(int b) {
        if (escapeNext) {
            escapeNext = false;
            frame.write(b ^ 0xFF);
        } else if (b == 1) {
            frame.reset();
        } else if (b == 2) {
            handle(frame.toByteArray());
        } else if (b == 3) {
            escapeNext = true;
        } else {
            frame.write(b);
        }
    }

    private void handle(byte[] command) {
        if (command.length == 0) {
            return;
        }
        String payload = new String(command, 1, command.length - 1, StandardCharsets.ISO_8859_1);
        int code = command[0];
        switch (code) {
            case 6:
                reply(6, bytes(ACKNOWLEDGE, version + '\0'));
                break;
            case 7:
                pin = payload;
                reply(7, ACKNOWLEDGE);
                break;
            case 8:
                name = payload.endsWith("\0") ? payload.substring(0, payload.length() - 1) : payload;
                reply(8, ACKNOWLEDGE);
                break;
            case 10:
                dacLevel = command[1] & 0xFF;
                reply(10, ACKNOWLEDGE);
                break;
            case 22:
                enabled = command[1] == 1;
                reply(22, ACKNOWLEDGE);
                break;
            case 12:
                reply(12, ACKNOWLEDGE);
                streaming = true;
                break;
            case 13:
                streaming = false;
                reply(13, ACKNOWLEDGE);
                break;
            case 16:
                reply(16, ACKNOWLEDGE, batteryMillivolts & 0xFF, batteryMillivolts >> 8);
                break;
            case 19:
                reply(15, ++pingsAnswered);
                break;
            case 21:
                reply(21, bytes(ACKNOWLEDGE, name));
                break;
            case 23:
                reply(23, ACKNOWLEDGE, linkStatus);
                break;
            default:
                break;
        }
    }

    private static int[] bytes(int first, String text) {
        byte[] textBytes = text.getBytes(StandardCharsets.ISO_8859_1);
        int[] result = new int[textBytes.length + 1];
        result[0] = first;
        for (int i = 0; i < textBytes.length; i++) {
            result[i + 1] = textBytes[i] & 0xFF;
        }
        return result;
    }

    private void reply(int code, int... payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(1);
        out.write(code);
        for (int value : payload) {
            int b = value & 0xFF;
            if (b == 1 || b == 2 || b == 3) {
                out.write(3);
                out.write(b ^ 0xFF);
            } else {
                out.write(b);
            }
        }
        out.write(2);
        sendRaw(out.toByteArray());
    }
}
