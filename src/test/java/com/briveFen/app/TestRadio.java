package com.briveFen.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helper: a server socket on loopback that speaks the radio's packets, and the app set to reach it. */
class TestRadio implements AutoCloseable {
    final ServerSocket server;
    Socket link;
    DataInputStream in;
    OutputStream out;
    BriveFen app;

    TestRadio() throws IOException {
        // Port 0 takes any free port; the server listens only on loopback.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        // A connection that never comes fails the test after 10 s instead of hanging.
        server.setSoTimeout(10000);
        settings().putString("host", "127.0.0.1").putString("port", "" + server.getLocalPort())
                .putBoolean("keepAwake", true).commit();
    }

    static android.content.SharedPreferences.Editor settings() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    static BriveFen startApp() {
        return Robolectric.buildActivity(BriveFen.class).setup().get();
    }

    /** Starts the app, to be waited for on close until its stream has ended. */
    BriveFen start() {
        return app = startApp();
    }

    /** Accepts the app's connection and checks its hello packet. */
    void accept() throws IOException {
        link = server.accept();
        link.setSoTimeout(10000);
        in = new DataInputStream(link.getInputStream());
        out = link.getOutputStream();
        assertEquals('c', readPacket()[0]);
    }

    /** Reads one packet from the app and checks its length and checksum. */
    byte[] readPacket() throws IOException {
        byte[] head = new byte[3];
        in.readFully(head);
        // Bytes 1 and 2 hold the total packet length, low byte first, counting header and
        // checksum: a ready packet is 5 + 9 = 14.
        byte[] packet = new byte[(head[1] & 0xff) | (head[2] & 0xff) << 8];
        System.arraycopy(head, 0, packet, 0, 3);
        in.readFully(packet, 3, packet.length - 3);
        // The checksum sits in the last two bytes, low byte first.
        assertEquals(sum(packet), (packet[packet.length - 2] & 0xff) | (packet[packet.length - 1] & 0xff) << 8);
        return packet;
    }

    static byte[] packet(char type, byte[] payload) {
        // Nine bytes are added: a 7-byte header (type, length, and four bytes left 0) and a 2-byte
        // checksum; the payload starts at byte 7.
        byte[] packet = new byte[payload.length + 9];
        packet[0] = (byte) type;
        packet[1] = (byte) packet.length;
        packet[2] = (byte) (packet.length >> 8);
        System.arraycopy(payload, 0, packet, 7, payload.length);
        int sum = sum(packet);
        // Only the low 16 bits are kept: a sum of 0x1234 is stored as 0x34, 0x12.
        packet[packet.length - 2] = (byte) sum;
        packet[packet.length - 1] = (byte) (sum >> 8);
        return packet;
    }

    /** The checksum: the sum of all the bytes before the last two. */
    static int sum(byte[] packet) {
        int sum = 0;
        for (int i = 0; i < packet.length - 2; i++) sum += packet[i] & 0xff;
        return sum;
    }

    void send(byte[]... packets) throws IOException {
        for (byte[] p : packets) out.write(p);
        out.flush();
    }

    static byte[] ready(int disconnect) {
        // The disconnect byte is payload byte 4, packet byte 11.
        return packet('R', new byte[] { 1, 0, 0, 0, (byte) disconnect });
    }

    /** Runs the main looper until the condition holds, while the stream runs on its own thread. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A condition still false after the wait fails the test.
        assertEquals(true, condition.getAsBoolean());
    }

    @Override
    public void close() throws Exception {
        // Closing the link first lets the stream end; the wait keeps its task from running into
        // the next test.
        if (link != null) link.close();
        server.close();
        if (app != null) {
            idleUntil(() -> app.streamTask == null || app.streamTask.getStatus() == AsyncTask.Status.FINISHED);
        }
    }
}
