/*
 * Stand-in for the server beside the scanner radio, and for the radio it commands; neither can be
 * had here. A plain single-file program for trying the app: it speaks the app's packet protocol on
 * loopback, sends the LCD lines of a text file, a d-pad colour and the audio of a WAV file in real
 * time, and shows the key commands it receives as the LCD's last key.
 *
 *   java stubs/TrxServer.java PORT LCD_TEXT_FILE RRGGBB WAV_FILE SECONDS
 *
 * Every packet: type, whole length (2 bytes, little endian), 4 time-stamp bytes, payload, checksum
 * (2 bytes, little endian: the sum of all the bytes before it). After SECONDS it asks the app to
 * disconnect (R with 0x44) and waits for the next connection.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

public class TrxServer {
    static byte[] lcd = new byte[96];
    static int colour;
    static boolean gsm;
    static byte[] audio;
    static long seconds;
    static volatile int lastKey;

    public static void main(String[] args) throws Exception {
        if (args.length != 5) {
            System.err.println("usage: java stubs/TrxServer.java PORT LCD_TEXT_FILE RRGGBB WAV_FILE SECONDS");
            System.exit(2);
        }
        List<String> lines = Files.readAllLines(Path.of(args[1]), StandardCharsets.ISO_8859_1);
        Arrays.fill(lcd, (byte) ' ');
        for (int i = 0; i < Math.min(6, lines.size()); i++) {
            byte[] line = lines.get(i).getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(line, 0, lcd, i * 16, Math.min(16, line.length));
        }
        colour = Integer.parseInt(args[2], 16);
        readWav(Files.readAllBytes(Path.of(args[3])));
        seconds = Long.parseLong(args[4]);
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 5, InetAddress.getLoopbackAddress())) {
            System.out.println("listening on 127.0.0.1:" + server.getLocalPort());
            while (true) {
                try (Socket link = server.accept()) {
                    System.out.println("connected: " + link.getRemoteSocketAddress());
                    serve(link);
                } catch (IOException e) {
                    System.out.println("connection ended: " + e.getMessage());
                }
            }
        }
    }

    /** Keeps the data chunk of a GSM (format 49) or 16-bit PCM WAV file. */
    static void readWav(byte[] wav) {
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int format = 0;
        int bits = 0;
        for (int at = 12; at + 8 <= wav.length; ) {
            String id = new String(wav, at, 4, StandardCharsets.ISO_8859_1);
            int size = b.getInt(at + 4);
            if (id.equals("fmt ")) {
                format = b.getShort(at + 8);
                bits = b.getShort(at + 22);
            } else if (id.equals("data")) {
                audio = Arrays.copyOfRange(wav, at + 8, Math.min(wav.length, at + 8 + size));
            }
            at += 8 + size + (size & 1);
        }
        gsm = format == 49;
        if (audio == null || !(gsm || (format == 1 && bits == 16))) {
            throw new IllegalArgumentException("the WAV file must be GSM (format 49) or 16-bit PCM");
        }
        if (gsm) audio = Arrays.copyOf(audio, audio.length - audio.length % 195);
    }

    static void serve(Socket link) throws Exception {
        DataInputStream in = new DataInputStream(link.getInputStream());
        Thread reader = new Thread(() -> {
            try {
                while (true) receive(in);
            } catch (IOException e) {
                System.out.println("app closed the link");
            }
        });
        reader.setDaemon(true);
        reader.start();
        OutputStream out = link.getOutputStream();
        // GSM goes out as 3 WAV49 blocks (960 samples, 120 ms) a packet, PCM as 100 ms (1600 bytes).
        int chunk = gsm ? 195 : 1600;
        int chunkMillis = gsm ? 120 : 100;
        long start = System.currentTimeMillis();
        long nextReady = start, nextLcd = start, nextAudio = start;
        int audioAt = 0;
        while (reader.isAlive()) {
            long now = System.currentTimeMillis();
            if (now - start >= seconds * 1000) {
                out.write(packet('R', new byte[] { 1, 0, 0, 0, 0x44 }));
                System.out.println("time is up: asked the app to disconnect");
                return;
            }
            if (now >= nextReady) {
                out.write(packet('R', new byte[] { 1, 0, 0, 0, 0 }));
                byte[] status = new byte[16];
                status[8] = (byte) (colour >> 16);
                status[9] = (byte) (colour >> 8);
                status[10] = (byte) colour;
                out.write(packet('S', status));
                nextReady += 1000;
            }
            if (now >= nextLcd) {
                byte[] display = Arrays.copyOf(lcd, 99);
                display[98] = (byte) lastKey;
                out.write(packet('D', display));
                nextLcd += 250;
            }
            while (now >= nextAudio) {
                byte[] part = new byte[chunk];
                for (int i = 0; i < chunk; i++) part[i] = audio[(audioAt + i) % audio.length];
                audioAt = (audioAt + chunk) % audio.length;
                out.write(packet(gsm ? 'N' : 'n', part));
                nextAudio += chunkMillis;
            }
            out.flush();
            Thread.sleep(10);
        }
    }

    /** Reads one packet of the app's (c hello or k key) and checks its checksum. */
    static void receive(DataInputStream in) throws IOException {
        byte[] head = new byte[3];
        in.readFully(head);
        int length = (head[1] & 0xff) | (head[2] & 0xff) << 8;
        if (length < 9) throw new IOException("bad packet length " + length);
        byte[] packet = Arrays.copyOf(head, length);
        in.readFully(packet, 3, length - 3);
        boolean ok = sum(packet) == ((packet[length - 2] & 0xff) | (packet[length - 1] & 0xff) << 8);
        String check = ok ? "checksum ok" : "BAD checksum";
        if (packet[0] == 'c') {
            System.out.println("hello, " + check);
        } else if (packet[0] == 'k' && length == 10) {
            System.out.println("key " + packet[7] + ", " + check);
            if (ok && packet[7] >= 1 && packet[7] <= 7) lastKey = packet[7];
        } else {
            System.out.println("packet '" + (char) packet[0] + "' of " + length + " bytes, " + check);
        }
    }

    static byte[] packet(char type, byte[] payload) {
        byte[] p = new byte[payload.length + 9];
        p[0] = (byte) type;
        p[1] = (byte) p.length;
        p[2] = (byte) (p.length >> 8);
        long ts = System.currentTimeMillis();
        for (int i = 0; i < 4; i++) p[3 + i] = (byte) (ts >> (8 * i));
        System.arraycopy(payload, 0, p, 7, payload.length);
        int sum = sum(p);
        p[p.length - 2] = (byte) sum;
        p[p.length - 1] = (byte) (sum >> 8);
        return p;
    }

    /** The checksum: the sum of all the bytes before the last two. */
    static int sum(byte[] packet) {
        int sum = 0;
        for (int i = 0; i < packet.length - 2; i++) sum += packet[i] & 0xff;
        return sum;
    }
}
