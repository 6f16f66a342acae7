package lanvobex.st530_legend_wifi;

import static lanvobex.st530_legend_wifi.AppRun.run;
import static lanvobex.st530_legend_wifi.AppRun.vars;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import ecu.EcuStandIn;
import lanvobex.st530_legend_wifi.activity.MainActivity;
import lanvobex.st530_legend_wifi.helper.GlobalVariables;
import lanvobex.st530_legend_wifi.host.UsbLink;
import lanvobex.st530_legend_wifi.service.UsbAccessoryService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The ECU over the USB accessory link, through the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UsbAccessoryTest {
    private EcuStandIn ecu;

    @After
    public void stop() throws Exception {
        UsbLink.detach(RuntimeEnvironment.getApplication());
        // Idling the main looper lets the work the detach posted run before the next test starts.
        shadowOf(Looper.getMainLooper()).idle();
        AppRun.stopWifi();
        if (ecu != null) ecu.stop();
    }

    /**
     * Every test in this class launches the app through this method.
     */
    private static ActivityController<MainActivity> launchWifiOff() {
        return AppRun.start(true);
    }

    @Test
    public void accessoryFramesFillTheScreenThenDetachCloses() throws Exception {
        ecu = new EcuStandIn("--port", "0", "--usb-port", "0", "--sensors", "144,144,144");
        ecu.start();
        System.setProperty("ecu.usb.port", Integer.toString(ecu.usbPort));
        ActivityController<MainActivity> main = launchWifiOff();
        GlobalVariables v = vars();
        AppRun.towers(main.get(), 144);
        main.get().findViewById(R.id.banner14).performClick();           // reset: rate factor 1
        AppRun.answer(null, android.app.AlertDialog.BUTTON_POSITIVE);
        v.mTestSpeed = 800;
        UsbLink.attach(RuntimeEnvironment.getApplication(), UsbLink.MODEL);
        main.pause().resume();                                         // ResumeAccessory asks permission
        // The request stays pending until UsbLink.answer grants it; the looper idle after the
        // answer delivers the toast checked next.
        assertTrue(v.mUsbAccessoryService.mPermissionRequestPending);
        assertTrue(UsbLink.answer(RuntimeEnvironment.getApplication(), true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Allow USB Permission", ShadowToast.getTextOfLatestToast());
        // Runs up to 30 half-second steps (15 s) and stops early once the voltage reads 12600; the
        // asserts that follow still run after a timeout, so a slow link fails with the value it
        // reached.
        for (int i = 0; i < 30 && v.mEcuInVolt != 12600; i++) run(0.5);
        assertTrue(v.mUsbAccessoryService.EcuComm);
        assertEquals(12600, v.mEcuInVolt);
        assertEquals(144, v.mSnrCnt[2]);                                  // whole replies of three full loops
        assertEquals(144, v.mLpAmp[0] / 85);
        assertTrue(ecu.uartConfigured);
        assertTrue(v.mSeedRate[0][143] > 15);
        run(1.5);
        assertNull(v.AlarmSnr.AlarmMsg[1]);                               // no Wi-Fi alarm while the ECU talks
        assertTrue(Integer.parseInt(((TextView) main.get().findViewById(R.id.loop1rate)).getText().toString()) > 0);
        UsbLink.detach(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        // After the detach and an idle, the link is down and the input stream is released.
        assertFalse(v.mUsbAccessoryService.EcuComm);
        assertNull(v.mUsbAccessoryService.inputstream);
        run(1);                                                          // the writer's last pass ends
        // Checking again after the last second shows that the writer's final pass does not turn
        // EcuComm back on.
        assertFalse(v.mUsbAccessoryService.EcuComm);
    }

    // ---- the rules the accessory link rests on ----

    private static void decode(byte[] frame) throws Exception {
        // Names the service's USB decoder as a string and passes the frame together with the
        // number 16384.
        AppRun.decode(vars().mUsbAccessoryService, "UpdateToolbarVarViaUsb", frame, 16384);
    }

    @Test
    public void frameRules() throws Exception {
        launchWifiOff();
        GlobalVariables v = vars();
        EcuStandIn sim = new EcuStandIn("--sensors", "5,2,0");
        byte[] poll = { 0x58, 14, 0, (byte) 0xFF, 0x58, (byte) 0xFF, 0x0A, 0, 1, 1, 0, 5, 2, 0, 9 };
        byte[] frame = sim.answerUsb(poll);
        frame[20] ^= 4;                                                  // bad checksum: nothing changes
        decode(frame);
        // Nothing was decoded before, so a voltage still at 0 shows that the corrupted frame was
        // dropped whole.
        assertEquals(0, v.mEcuInVolt);
        // A fresh, unaltered reply to the same poll then fills the voltage, the temperatures and
        // the per-loop sensor counts.
        decode(sim.answerUsb(poll));
        assertEquals(12600, v.mEcuInVolt);
        assertEquals(45, v.mEcuTemp);
        assertEquals(45, v.mSnrTemp[0][0]);
        assertEquals(5, v.mSnrCnt[0]);
        assertEquals(2, v.mSnrCnt[1]);
        assertEquals(0, v.mFileService.mIAPflag);
        sim.requestUpdate = true;                                        // type 0: the ECU asks for an update
        decode(sim.answerUsb(poll));
        assertEquals(1, v.mFileService.mIAPflag);
    }

    @Test
    public void identityChecksRefuseOtherAccessories() {
        launchWifiOff();
        UsbAccessoryService usb = vars().mUsbAccessoryService;
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        assertEquals(2, usb.ResumeAccessory());                           // none attached
        // Each row holds manufacturer, model and version, with one field set wrong, followed by
        // the toast expected for that field; every row must give result 1.
        String[][] cases = {
                { "Other", UsbLink.MODEL, "1.0", "Manufacturer is not matched!" },
                { "FTDI", "Other", "1.0", "Model is not matched!" },
                { "FTDI", UsbLink.MODEL, "2.0", "Version is not matched!" } };
        for (String[] c : cases) {
            shadowOf(manager).setAttachedUsbAccessory(new UsbAccessory(c[0], c[1], "", c[2], null, "1"));
            assertEquals(1, usb.ResumeAccessory());
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        // With all three fields matching and no permission granted, the result is 0 and a
        // permission request is shown.
        shadowOf(manager).setAttachedUsbAccessory(new UsbAccessory("FTDI", "FTDIUARTDemo", "", "1.0", null, "1"));
        assertEquals(0, usb.ResumeAccessory());
        assertEquals("Request USB Permission", ShadowToast.getTextOfLatestToast());
    }

    /** A fake ECU whose replies declare a size of 0, then one past the buffer. */
    @Test
    public void replySizeOfZeroOrPastTheBufferFailsTheExchange() throws Exception {
        // A fake ECU on a loopback port chosen by the system, with a backlog of 5.
        ServerSocket fake = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            try (Socket s = fake.accept()) {
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                // Takes the first 8 bytes the app sends, then answers each 15-byte request with
                // the two replies described above in turn, starting with the first when n is 0;
                // the loop ends when a read returns fewer than 15 bytes.
                in.readNBytes(8);
                for (int n = 0; in.readNBytes(15).length == 15; n++) {
                    out.write(n % 2 == 0 ? new byte[] { 0x58, 0, 0 } : new byte[] { 0x58, 0, 0x40 });
                }
            } catch (Exception e) {
                // link closed
            }
        });
        // As a daemon, a thread still blocked in accept or read cannot keep the JVM running if the
        // test ends early.
        t.setDaemon(true);
        t.start();
        System.setProperty("ecu.usb.port", Integer.toString(fake.getLocalPort()));
        ActivityController<MainActivity> main = launchWifiOff();
        GlobalVariables v = vars();
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        UsbLink.attach(RuntimeEnvironment.getApplication(), UsbLink.MODEL);
        // Permission is granted up front, so no answer step is needed when the activity resumes.
        shadowOf(manager).grantPermission(manager.getAccessoryList()[0]);
        main.pause().resume();
        for (int i = 0; i < 20 && !v.mUsbAccessoryService.EcuComm; i++) run(0.5);
        assertTrue(v.mUsbAccessoryService.EcuComm);                       // the configuration went out
        // 24 half-second steps allow 12 s, so a link that waited 6.5 s after each of ten failures
        // would still be up when the loop ends.
        for (int i = 0; i < 24 && v.mUsbAccessoryService.EcuComm; i++) run(0.5);
        assertFalse(v.mUsbAccessoryService.EcuComm);                      // ten fast failures, no 6.5 s waits
        assertEquals(0, v.mEcuInVolt);
        // The accepted socket closes when the thread's try block exits; this closes the listener.
        fake.close();
    }
}
