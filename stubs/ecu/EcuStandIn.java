/*
 * ECU stand-in (a device stand-in, not the real ECU's firmware): plays the seeder ECU's side of
 * the app's two links from its own simulated seeder, on loopback only.
 *  - Wi-Fi: a TCP server (port 61123 unless told otherwise). Each connection carries one request:
 *    a status poll (0xF8, version-0 or version-8 form, checksum of bytes 2.. checked; the
 *    sensitivities and run counts taken from it), answered by a type-32 status frame, or a
 *    firmware update (IAP) message (0x28 0xD8, big-endian length, checksum), answered by a
 *    4-byte-header acknowledgement; the update records received are counted and printed.
 *  - USB accessory: a TCP server (port 61124 unless told otherwise) carrying the accessory's byte
 *    stream: the 8-byte UART configuration, then 15-byte polls, each answered by a 0x58 frame.
 * Options: --port N, --usb-port N, --sensors N[,N,N] (sensors per loop), --rate R (seeds/s per
 * sensor), --blocked S[,S..] (loop-1 sensors with rate 0), --volt mV, --version V, --extended L
 * (loop L, 1-3, sends extended records), --request-update (the answers ask the app for a firmware
 * update, type 80 over Wi-Fi and type 0 over USB, until an update starts).
 * Start: java stubs/ecu/EcuStandIn.java --sensors 24
 */
package ecu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Random;

public class EcuStandIn {

    public int port = 61123, usbPort = 61124;
    public final int[] sensors = { 24, 0, 0 };
    public final boolean[] extended = new boolean[3];
    public boolean[] blocked = new boolean[145];
    public double rate = 20.0;
    public int volt = 12600, version = 8;
    public volatile boolean requestUpdate;

    /** What the stand-in has seen: sensitivities and run counts, update records. */
    public volatile int iapRecords, iapBytes;
    public volatile boolean iapDone, uartConfigured;
    public final int[] sens = new int[3], runs = new int[3];

    private final Random random = new Random();
    private final long[][] seedCount = new long[3][144];
    private long lastTick = System.currentTimeMillis();
    private int frames;
    private final ServerSocket[] servers = new ServerSocket[2];

    public static void main(String[] args) throws IOException, InterruptedException {
        EcuStandIn ecu = new EcuStandIn(args);
        ecu.start();
        System.out.println("ECU stand-in: Wi-Fi on 127.0.0.1:" + ecu.port + ", USB link on 127.0.0.1:" + ecu.usbPort
                + ", sensors " + Arrays.toString(ecu.sensors));
        Thread.currentThread().join();                        // serve until stopped
    }

    public EcuStandIn(String... args) {
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--usb-port": usbPort = Integer.parseInt(args[++i]); break;
                case "--sensors": {
                    String[] n = args[++i].split(",");
                    for (int l = 0; l < n.length && l < 3; l++) sensors[l] = Math.min(144, Integer.parseInt(n[l]));
                    break;
                }
                case "--rate": rate = Double.parseDouble(args[++i]); break;
                case "--blocked": for (String s : args[++i].split(",")) blocked[Integer.parseInt(s)] = true; break;
                case "--volt": volt = Integer.parseInt(args[++i]); break;
                case "--version": version = Integer.parseInt(args[++i]); break;
                case "--extended": extended[Integer.parseInt(args[++i]) - 1] = true; break;
                case "--request-update": requestUpdate = true; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
    }

    /** Opens both servers on loopback and answers on daemon threads. */
    public void start() throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        servers[0] = new ServerSocket(port, 50, lo);
        servers[1] = new ServerSocket(usbPort, 50, lo);
        port = servers[0].getLocalPort();                     // port 0: a free one
        usbPort = servers[1].getLocalPort();
        thread(() -> { while (true) serveWifi(servers[0].accept()); });
        thread(() -> { while (true) serveUsb(servers[1].accept()); });
    }

    public void stop() throws IOException {
        for (ServerSocket s : servers) if (s != null) s.close();
    }

    private interface Job { void run() throws IOException; }

    private static void thread(Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (IOException e) {
                // server closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

    // ---- Wi-Fi ------------------------------------------------------------------------------

    private void serveWifi(Socket s) {
        try (Socket socket = s) {
            socket.setSoTimeout(3000);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            byte[] req = readRequest(socket, in);
            if (req == null) return;
            byte[] reply = answerWifi(req);
            socket.setTcpNoDelay(true);
            for (int i = 0; reply != null && i < reply.length; i += 1460) {   // a packet at a time, as over a network
                out.write(reply, i, Math.min(1460, reply.length - i));
                out.flush();
                Thread.sleep(1);
            }
        } catch (IOException | InterruptedException e) {
            System.out.println("ECU: connection error " + e.getMessage());
        }
    }

    private static byte[] readRequest(Socket socket, InputStream in) throws IOException {
        byte[] head = in.readNBytes(1);
        if (head.length == 0) return null;
        if ((head[0] & 0xFF) == 0x28) {                    // IAP: 0x28 0xD8, length (big-endian), ..., checksum
            byte[] h = in.readNBytes(3);
            int len = ((h[1] & 0xFF) << 8) | (h[2] & 0xFF);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(head[0]);
            b.write(h);
            b.write(in.readNBytes(len + 1 - 4));
            return b.toByteArray();
        }
        if ((head[0] & 0xFF) != 0xF8) return head;          // a request of no known form
        byte[] v0 = in.readNBytes(7);                        // version-0 form: 8 bytes
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(head[0]);
        b.write(v0);
        socket.setSoTimeout(150);                            // version-8 form: 3 more bytes, sent together
        try {
            b.write(in.readNBytes(3));
        } catch (SocketTimeoutException e) {
            // version-0 form
        }
        socket.setSoTimeout(3000);
        return b.toByteArray();
    }

    /** The answer to one Wi-Fi request, or null when its checksum is bad. */
    public synchronized byte[] answerWifi(byte[] req) {
        if ((req[0] & 0xFF) == 0x28) return answerIap(req);
        if ((req[0] & 0xFF) == 0xF8) {
            int n = req.length - 1;
            if (sum(req, 2, n) != (req[n] & 0xFF)) {
                System.out.println("ECU: poll with a bad checksum ignored");
                return null;
            }
            for (int l = 0; l < 3; l++) {
                sens[l] = req[4 + l] & 0xFF;
                runs[l] = n >= 10 ? req[7 + l] & 0xFF : 0;
            }
        }
        if (requestUpdate) {
            System.out.println("ECU: asking the app for a firmware update");
            return new byte[] { 80, 6, 0, 0, 1, 0 };
        }
        return statusFrame();
    }

    private byte[] answerIap(byte[] req) {
        int len = ((req[2] & 0xFF) << 8) | (req[3] & 0xFF);
        if (req.length != len + 1 || sum(req, 0, len) != (req[len] & 0xFF)) {
            System.out.println("ECU: IAP message with a bad checksum ignored");
            return null;
        }
        if (len == 6 && req[5] == 1) {
            requestUpdate = false;
            iapRecords = 0;
            iapBytes = 0;
            System.out.println("ECU: IAP start");
        } else {
            for (int x = 4; x + 1 < len; ) {
                int cmd = ((req[x] & 0xFF) << 8) | (req[x + 1] & 0xFF);
                if (cmd == 36) {
                    int n = req[x + 6] & 0xFF;
                    iapRecords++;
                    iapBytes += n;
                    x += 7 + n;
                } else if (cmd == 8) {
                    iapDone = true;
                    System.out.println("ECU: IAP end, " + iapRecords + " records, " + iapBytes + " bytes");
                    x += 2;
                } else {
                    x += cmd == 15 ? 6 : cmd == 32 ? 10 : 2;
                }
            }
            System.out.println("ECU: IAP records received: " + iapRecords);
        }
        return new byte[] { 0x50, 6, 0, 0, 6, 0 };
    }

    /** A type-32 status frame from the simulated seeder, as the app's UpdateVarViaTcp reads it. */
    public synchronized byte[] statusFrame() {
        Frame f = new Frame();
        f.b(32).u16(0).b(0);                                  // type, length (set below), spare
        f.u16(volt).u16(45 + 50).u16(3300).b(version);         // Wi-Fi order: readouts, then version
        if (version == 8) {
            body(f);
            f.u32(++frames);                                  // Wi-Fi frame count
        }
        f.b(0).b(0);                                          // spare, checksum
        byte[] d = f.bytes();
        d[1] = (byte) d.length;
        d[2] = (byte) (d.length >> 8);
        d[d.length - 1] = (byte) sum(d, 3, d.length - 2);
        return d;
    }

    /** ECU readouts, loop counters, inputs and sensor records, shared by both links. */
    private void body(Frame f) {
        long now = System.currentTimeMillis();
        double secs = (now - lastTick) / 1000.0;
        lastTick = now;
        for (int l = 0; l < 3; l++) {
            int n = sensors[l];
            f.b(1).b(1).b(1).b(1).b(0).b(n).b(n).b(n).b(n).b(0).u16(85 * n);
        }
        for (int i = 0; i < 16; i++) f.u32(0).b(0);           // RPM and logic inputs
        for (int l = 0; l < 3; l++) {
            int n = sensors[l];
            f.b(extended[l] ? 2 * n : n);
            for (int s = 0; s < n; s++) {
                double r = l == 0 && blocked[s + 1] ? 0 : rate * (0.95 + 0.1 * random.nextDouble());
                seedCount[l][s] += Math.round(r * secs);
                f.b(9).b(3).b(1).u32(seedCount[l][s]).u32(Math.round(r * 1000));
                f.b(125).b(45).b(33).u32(now / 1000).u16(3750).u16(4750).b(3).b(4).b(3).u32(100000 + 100 * s);
                if (extended[l]) {
                    f.b(0).b(0).b(0).u32(0).u32(0);
                    for (int k = 0; k < 18; k++) f.b(0);
                }
            }
        }
    }

    // ---- USB accessory --------------------------------------------------------------------

    private void serveUsb(Socket s) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            byte[] config = in.readNBytes(8);
            if (config.length < 8) return;
            uartConfigured = true;
            int baud = (config[0] & 0xFF) | (config[1] & 0xFF) << 8 | (config[2] & 0xFF) << 16 | (config[3] & 0xFF) << 24;
            System.out.println("ECU: UART " + baud + " baud, " + config[4] + " data bits");
            while (true) {
                byte[] poll = in.readNBytes(15);
                if (poll.length < 15) return;
                byte[] reply = answerUsb(poll);
                if (reply != null) out.write(reply);
                out.flush();
            }
        } catch (IOException e) {
            System.out.println("ECU: USB link closed");
        }
    }

    /** The answer to one 15-byte accessory poll, or null when its checksum is bad. */
    public synchronized byte[] answerUsb(byte[] poll) {
        byte chk = 0;
        for (int i = 8; i < 13; i++) chk += poll[i];
        if ((poll[0] & 0xFF) != 0x58 || chk != poll[14]) {
            System.out.println("ECU: USB poll with a bad checksum ignored");
            return null;
        }
        for (int l = 0; l < 3; l++) {
            sens[l] = poll[8 + l] & 0xFF;
            runs[l] = poll[11 + l] & 0xFF;
        }
        Frame f = new Frame();
        if (requestUpdate) {
            System.out.println("ECU: asking the app for a firmware update");
            f.b(0).u16(15);
            for (int i = 3; i < 18; i++) f.b(i == 8 || i == 14 ? 1 : 0);
            return f.bytes();
        }
        f.b(0x58).u16(0).b(0).u16(0);                         // type, size after the header, spare, size
        f.b(version).u16(volt).u16(45 + 50).u16(3300);         // USB order: version, then readouts
        if (version == 8) body(f);
        f.b(0);                                               // checksum
        byte[] d = f.bytes();
        int size = d.length - 3;
        d[1] = (byte) size;
        d[2] = (byte) (size >> 8);
        d[4] = (byte) size;
        d[5] = (byte) (size >> 8);
        d[size + 2] = (byte) sum(d, 6, size + 2);
        return d;
    }

    private static int sum(byte[] d, int from, int to) {
        int s = 0;
        for (int i = from; i < to; i++) s += d[i] & 0xFF;
        return s & 0xFF;
    }

    /** Little-endian frame writer. */
    private static final class Frame {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Frame b(int v) { out.write(v); return this; }
        Frame u16(int v) { return b(v).b(v >> 8); }
        Frame u32(long v) { return u16((int) v).u16((int) (v >> 16)); }
        byte[] bytes() { return out.toByteArray(); }
    }
}
