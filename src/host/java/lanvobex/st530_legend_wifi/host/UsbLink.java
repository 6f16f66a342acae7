/*
 * The host's USB accessory: an FTDI FT312D that appears in UsbManager's accessory list, and the
 * link behind it. Robolectric opens an accessory as a plain file under its temp dir, and the app's
 * two streams share that one descriptor, so a file is no duplex link: this bridge forwards each
 * byte the app writes to the ECU stand-in's USB port (a byte stream, as the cable carries it) and
 * appends the stand-in's answer to the file, where the app's reader finds it.
 */
package lanvobex.st530_legend_wifi.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;

import lanvobex.st530_legend_wifi.helper.GlobalVariables;

import org.robolectric.RuntimeEnvironment;

public final class UsbLink {
    public static final String MODEL = "Android Accessory FT312D";
    private static UsbLink link;
    private static UsbAccessory accessory;

    private final File file;
    private final Socket socket;
    private long seen;
    private volatile boolean open = true;

    private UsbLink(File file, Socket socket) {
        this.file = file;
        this.socket = socket;
    }

    /** The accessory appears (manufacturer FTDI, the model given, version 1.0); the attach broadcast is sent. */
    public static void attach(Context app, String model) throws IOException {
        detachLink();
        File file = RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory")
                .resolve("usb-accessory-file").toFile();
        new FileOutputStream(file).close();                  // an empty link
        Socket socket = new Socket("127.0.0.1", Integer.getInteger("ecu.usb.port", 61124));
        link = new UsbLink(file, socket);
        link.start();
        accessory = new UsbAccessory("FTDI", model, "UART", "1.0", null, "00000001");
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        shadowOf(usb).setAttachedUsbAccessory(accessory);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
                .putExtra(UsbManager.EXTRA_ACCESSORY, accessory));
    }

    /** The accessory is removed: the detach broadcast is sent and the link closes. */
    public static void detach(Context app) {
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        shadowOf(usb).setAttachedUsbAccessory(null);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED)
                .putExtra(UsbManager.EXTRA_ACCESSORY, accessory));
        detachLink();
    }

    /** Answers the app's pending accessory permission request as the system dialog would; false when none. */
    public static boolean answer(Context app, boolean allow) throws PendingIntent.CanceledException {
        GlobalVariables g = (GlobalVariables) app;
        if (g.mUsbAccessoryService == null || !g.mUsbAccessoryService.mPermissionRequestPending) return false;
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        if (allow) shadowOf(usb).grantPermission(accessory);
        g.mUsbAccessoryService.mPermissionIntent.send(app, 0, new Intent()
                .putExtra(UsbManager.EXTRA_ACCESSORY, accessory)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, allow));
        return true;
    }

    private static void detachLink() {
        if (link == null) return;
        link.open = false;
        try {
            link.socket.close();
        } catch (IOException e) {
            // closed already
        }
        link = null;
    }

    private void start() {
        Thread toEcu = new Thread(() -> {
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                OutputStream out = socket.getOutputStream();
                while (open) {
                    byte[] request = null;
                    synchronized (this) {
                        long end = file.length();
                        if (end > seen) {
                            request = new byte[(int) (end - seen)];
                            in.seek(seen);
                            in.readFully(request);
                            seen = end;
                        }
                    }
                    if (request != null) out.write(request);
                    else Thread.sleep(10);
                }
            } catch (IOException | InterruptedException e) {
                open = false;
            }
        });
        Thread fromEcu = new Thread(() -> {
            byte[] buf = new byte[4096];
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                InputStream in = socket.getInputStream();
                int n;
                while (open && (n = in.read(buf)) > 0) {
                    synchronized (this) {
                        out.write(buf, 0, n);
                        seen += n;
                    }
                }
            } catch (IOException e) {
                open = false;
            }
        });
        toEcu.setDaemon(true);
        fromEcu.setDaemon(true);
        toEcu.start();
        fromEcu.start();
    }
}
