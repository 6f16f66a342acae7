package lanvobex.st530_legend_wifi;

import static lanvobex.st530_legend_wifi.AppRun.fast;
import static lanvobex.st530_legend_wifi.AppRun.run;
import static lanvobex.st530_legend_wifi.AppRun.vars;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import ecu.EcuStandIn;
import lanvobex.st530_legend_wifi.activity.EcuInfoActivity;
import lanvobex.st530_legend_wifi.activity.MainActivity;
import lanvobex.st530_legend_wifi.helper.GlobalVariables;
import lanvobex.st530_legend_wifi.service.FileService;
import lanvobex.st530_legend_wifi.service.WifiService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ECU over Wi-Fi through the stand-in, demo mode, the firmware update. */
@RunWith(RobolectricTestRunner.class)
public class WifiEcuTest {
    private EcuStandIn ecu;

    private EcuStandIn ecu(String... args) throws Exception {
        String[] all = new String[args.length + 4];
        System.arraycopy(args, 0, all, 4, args.length);
        all[0] = "--port";
        all[1] = Integer.toString(WifiService.TCP_PORT);
        all[2] = "--usb-port";
        all[3] = "0";
        ecu = new EcuStandIn(all);
        ecu.start();
        return ecu;
    }

    @After
    public void stop() throws Exception {
        AppRun.stopWifi();
        if (ecu != null) ecu.stop();
    }

    /**
     * Runs seconds × 2 half-second steps at most and stops early once the condition holds; for
     * example, 5 gives up to 10 steps. The final assert makes a timeout fail the test.
     */
    private static void until(java.util.function.BooleanSupplier done, double seconds) {
        for (int i = 0; i < seconds * 2 && !done.getAsBoolean(); i++) run(0.5);
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void wifiPollingFillsTheMainScreenFromTheStandInsSensors() throws Exception {
        assertEquals("127.0.0.1", WifiService.TCP_HOST);
        // Two blocked sensors are listed here, which is what the alarm awaited later reports for
        // loop 1.
        ecu("--sensors", "144,144,144", "--blocked", "3,5");
        MainActivity act = AppRun.launch(true);
        GlobalVariables v = vars();
        AppRun.towers(act, 144);
        act.findViewById(R.id.banner14).performClick();                 // reset: rate factor 1
        AppRun.answer(null, AlertDialog.BUTTON_POSITIVE);
        v.mTestSpeed = 800;
        // A copy-on-write list, because onChanged may be called on any thread while the test later
        // iterates over the list.
        java.util.List<Thread> listed = new java.util.concurrent.CopyOnWriteArrayList<>();
        v.mWirelessArrayAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                listed.add(Thread.currentThread());
            }
        });
        ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
        until(() -> shadowOf(cm).getNetworkCallbacks().size() == 1, 5);    // no network: the ECU's is asked for
        shadowOf(cm).getNetworkCallbacks().iterator().next().onLost(null);
        until(() -> shadowOf(cm).getNetworkCallbacks().size() == 1, 5);    // lost: asked for again
        AppRun.wifi(true);
        // Both the link and all 144 sensors of loop 3 must be reported within 20 s (40 steps).
        until(() -> v.mWifiService.mTcp_alive == 1 && v.mSnrCnt[2] == 144, 20);   // whole frames, in pieces
        run(2);
        assertEquals(12600, v.mEcuInVolt);
        assertEquals(144, ecu.runs[0]);
        assertEquals(1, ecu.sens[0]);
        // A tolerance of 1.01 accepts rates from about 19 to 21.
        assertEquals(20.0, v.mSeedRate[0][0], 1.01);
        assertEquals(0, v.mSeedRate[0][2], 0);
        assertEquals(45, v.mSnrTemp[0][0]);
        assertEquals(130, v.sctrow[0][129][0]);                          // rows past 120 find their sensors
        int shown = Integer.parseInt(((TextView) act.findViewById(R.id.loop1rate)).getText().toString());
        assertTrue(shown > 0);
        assertTrue(((LinearLayout) act.findViewById(R.id.datalp1)).getChildCount() > 0);
        until(() -> "Loop 1 has 2 Sensors Blocked".equals(v.AlarmSnr.AlarmMsg[8]), 10);
        assertTrue(v.mWirelessArrayAdapter.getCount() > 0);
        for (Thread t : listed) assertSame(Looper.getMainLooper().getThread(), t);   // the list changes on the UI thread
    }

    @Test
    public void demoModeSimulatesThreeLoopsWithNoEcu() {
        AppRun.launch(true);
        EcuInfoActivity info = Robolectric.buildActivity(EcuInfoActivity.class).setup().get();
        ((EditText) info.findViewById(R.id.ecuserial)).setText("911");
        fast(2.5);
        GlobalVariables v = vars();
        assertEquals("911", v.mSSIDSerial);
        assertEquals(1, v.mWifiService.mTcp_alive);
        for (int loop = 0; loop < 3; loop++) {
            assertEquals(60, v.mSnrCnt[loop]);
            // In each of the three loops, the 60th sensor reaches a rate of at least 100.
            assertTrue(v.mSeedRate[loop][59] >= 100);
        }
    }

    @Test
    public void firmwareUpdateSendsEveryRecordOfTheHexFile() throws Exception {
        ecu("--sensors", "4");
        MainActivity act = AppRun.launch(true);
        GlobalVariables v = vars();
        AppRun.wifi(true);
        until(() -> v.mWifiService.mTcp_alive == 1, 15);
        shadowOf(act).clickMenuItem(R.id.ecuiap);
        // Simulated time lets the popup opened by the menu item show before it is looked up.
        fast(1);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.accept).performClick();
        // Each accept click opens the password dialog again; after empty and wrong answers the
        // flag stays at 1, and only "legend" moves it on, up to 5 when the update finishes.
        AppRun.answer("", AlertDialog.BUTTON_POSITIVE);            // empty: nothing happens
        assertEquals(1, v.mFileService.mIAPflag);
        popup.getContentView().findViewById(R.id.accept).performClick();
        AppRun.answer("wrong", AlertDialog.BUTTON_POSITIVE);       // wrong: nothing happens
        assertEquals(1, v.mFileService.mIAPflag);
        popup.getContentView().findViewById(R.id.accept).performClick();
        AppRun.answer("legend", AlertDialog.BUTTON_POSITIVE);
        until(() -> v.mFileService.mIAPflag == 5, 40);
        fast(1);
        TextView text = (TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.stringpopuptext);
        assertTrue(text.getText().toString().startsWith("Programming ECU Complete"));
        assertTrue(ecu.iapDone);
        // 24 records matches the 24 data rows that readHexFileBuildsTheUpdateRecords finds in the
        // same update file.
        assertEquals(24, ecu.iapRecords);
    }

    @Test
    public void theStandInsUpdateRequestRaisesTheUpdatePopup() throws Exception {
        ecu("--sensors", "4", "--request-update");
        AppRun.launch(true);
        AppRun.wifi(true);
        until(() -> vars().mFileService.mIAPflag == 1, 15);
        fast(1);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    // ---- the rules the Wi-Fi link rests on ----

    private static void decode(byte[] frame) throws Exception {
        // Names the service's Wi-Fi decoder as a string and passes the frame together with the
        // number 24000.
        AppRun.decode(vars().mWifiService, "UpdateVarViaTcp", frame, 24000);
    }

    @Test
    public void statusFrameRules() throws Exception {
        AppRun.launch(true);
        GlobalVariables v = vars();
        // Never started; it only builds status frames, here with 6, 3 and 0 sensors, two extended
        // records and 11000 for the voltage.
        EcuStandIn sim = new EcuStandIn("--sensors", "6,3,0", "--extended", "2", "--volt", "11000");
        byte[] bad = sim.statusFrame();
        bad[5] ^= 1;                                                    // a wrong checksum changes nothing
        decode(bad);
        assertEquals(0, v.mEcuInVolt);
        assertEquals(0, v.mSnrCnt[0]);

        v.mLpType[1] = 1;                                               // loop 2 sends extended records
        v.mSectType = 0;
        // Set to 1 beforehand, so the decode with section type 0 shows that it clears the section.
        v.mSct[0][4] = 1;
        decode(sim.statusFrame());
        assertEquals(11000, v.mEcuInVolt);
        assertEquals(8, v.mLpVersion[0]);
        assertEquals(6, v.mSnrCnt[0]);
        assertEquals(3, v.mSnrCnt[1]);
        assertEquals(0, v.mSct[0][4]);                                   // sections off when type 0
        assertTrue(v.mSeedRate[1][2] > 15);

        // The same frame decoded again, now with type 3, turns sections on in loops 1 and 3.
        v.mSectType = 3;                                                // sections follow the RPM inputs
        decode(sim.statusFrame());
        assertEquals(1, v.mSct[0][4]);
        assertEquals(1, v.mSct[2][11]);
    }

    @Test
    public void readHexFileBuildsTheUpdateRecords() {
        MainActivity act = AppRun.launch(true);
        // Reads the update file under the path "ST530/test"; afterwards the flag is 3, the index
        // starts at 0, and the end index is 26.
        FileService fs = new FileService(act, "ST530/test");
        fs.ReadHexFile();
        assertEquals(3, fs.mIAPflag);
        assertEquals(0, fs.mIAPidx);
        assertEquals(26, fs.mIAPendidx);                                  // 2 start rows, 24 data rows
        assertEquals(1, fs.mIAPbuf[1][1]);
        int[] first = fs.mIAPbuf[2];
        assertEquals(36, first[1]);
        assertEquals(0x08, first[2]);
        assertEquals(0x10, first[4]);
        assertEquals(16, first[6]);
        assertEquals(0x21, first[7]);
        // Row 26, the end index, is the last row filled, and row 25 before it carries a non-zero
        // value in field 6.
        assertEquals(8, fs.mIAPbuf[26][1]);
        assertNotEquals(0, fs.mIAPbuf[25][6]);
    }
}
