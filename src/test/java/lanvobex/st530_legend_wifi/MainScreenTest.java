/*
 * Drives MainActivity under Robolectric through its permission prompts, loop monitoring, alarms,
 * wizards, menus, file exports and GPS input. Each test launches through AppRun, then sets
 * GlobalVariables the way the ECU or demo mode would. It calls fast between steps and asserts on
 * globals, dialogs, started intents and files in the working folder. The Wi-Fi service is stopped
 * after every test. The last tests call helper classes directly for the rules the screen rests on:
 * NMEA field cutting, the history FIFO and the automatic rate and sensitivity settings.
 */
package lanvobex.st530_legend_wifi;

import static lanvobex.st530_legend_wifi.AppRun.answer;
import static lanvobex.st530_legend_wifi.AppRun.dialog;
import static lanvobex.st530_legend_wifi.AppRun.fast;
import static lanvobex.st530_legend_wifi.AppRun.read;
import static lanvobex.st530_legend_wifi.AppRun.vars;
import static lanvobex.st530_legend_wifi.AppRun.working;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import lanvobex.st530_legend_wifi.activity.GpssetupActivity;
import lanvobex.st530_legend_wifi.activity.ListMessagesActivity;
import lanvobex.st530_legend_wifi.activity.MainActivity;
import lanvobex.st530_legend_wifi.activity.ProductSaveActivity;
import lanvobex.st530_legend_wifi.activity.EcuInfoActivity;
import lanvobex.st530_legend_wifi.helper.GlobalVariables;
import lanvobex.st530_legend_wifi.helper.SaveDataHelper;
import lanvobex.st530_legend_wifi.helper.SnrFifoBufferHelper;
import lanvobex.st530_legend_wifi.service.GpsService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The main screen: monitoring, alarms, wizards, menus, files and GPS, fed by demo mode or set ECU data. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * JUnit runs this after every test, passed or failed, so a Wi-Fi service started by one launch
     * never carries into the next test.
     */
    @After
    public void stop() throws Exception {
        AppRun.stopWifi();
    }

    /** Demo mode (no ECU), 60 sensors of loop 1 on tower 1, a test speed and rate factor 1. */
    private static MainActivity demo() {
        MainActivity act = AppRun.launch(true);
        GlobalVariables v = vars();
        // Serial 911 is what puts the app in demo data. The seed rate wizard test later sets it to
        // "0" before it checks the blocked-run message.
        v.mSSIDSerial = "911";
        v.mTestSpeed = 800;
        AppRun.towers(act, 60);
        v.mRateWiz[0] = 1;
        fast(3);
        return act;
    }

    /**
     * Pops the next intent the app passed to startActivity. Each call consumes one, and the call
     * returns null once none are left.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    // ---- 2: permissions ----

    @Test
    public void refusedStorageWritesNothingAndAllowedLaterWrites() {
        // With storage refused at launch, the app asks with request code 1 and writes no startup
        // log. A denied result still keeps the sensor export from writing. A later grant through
        // the same callback lets the same menu write SensorData.csv.
        MainActivity act = AppRun.launch(false);
        assertEquals(1, shadowOf(act).getLastRequestedPermission().requestCode);
        assertFalse(working("AutoErrLogg.csv").exists());
        act.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_DENIED });
        shadowOf(act).clickMenuItem(R.id.snrdatamsg);
        assertFalse(working("SensorData.csv").exists());
        act.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        shadowOf(act).clickMenuItem(R.id.snrdatamsg);
        assertTrue(working("SensorData.csv").exists());
    }

    /**
     * The location disclosure appears within the first second of fast. Reject leaves that same
     * dialog up and starts no GpsService. Agree leads to a system request with code 2, and only a
     * granted result for it creates the service.
     */
    @Test
    public void locationAgreeAndAllowStartsGpsRejectLeavesItOff() {
        MainActivity act = AppRun.launch(true);
        fast(1);
        AlertDialog asked = dialog();
        assertTrue(shadowOf(asked).getMessage().toString().startsWith("This app collects location data"));
        answer(null, AlertDialog.BUTTON_NEGATIVE);                      // Reject: it stands
        fast(2);
        assertSame(asked, dialog());
        assertNull(vars().mGpsService);
        act.location_alert(act);                                        // asked again, as on a later start
        answer(null, AlertDialog.BUTTON_POSITIVE);                      // Agree: the system asks
        assertEquals(2, shadowOf(act).getLastRequestedPermission().requestCode);
        // The permission is also granted on the shadow application, so any permission check made
        // inside the callback passes as well.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        act.onRequestPermissionsResult(2, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertNotNull(vars().mGpsService);
    }

    // ---- 8: loop status and alarms ----

    @Test
    public void loopShowsRateBarsAndUnits() {
        // Sixty sensors on one tower, steady ECU rates and rate factor 1 make the loop 1 rate a
        // whole count. Switching mSysunit to true shows that count times 0.892179, rounded; for
        // example, 1000 shows as 892.
        MainActivity act = AppRun.launch(true);
        AppRun.towers(act, 60);
        GlobalVariables v = ecuData(60);                                  // steady rates
        v.mTestSpeed = 800;
        v.mRateWiz[0] = 1;
        fast(3);
        TextView rate = act.findViewById(R.id.loop1rate);
        v.mSysunit = false;
        fast(1);
        int metric = Integer.parseInt(rate.getText().toString());
        assertTrue(metric > 0);
        v.mSysunit = true;
        fast(1);
        int english = Integer.parseInt(rate.getText().toString());
        assertEquals(Math.round(metric * 0.892179), english);          // rate factor 1: metric is the whole count
        // A section is one child of datalp1, and sctsize records how many sensors each section
        // holds.
        LinearLayout panel = act.findViewById(R.id.datalp1);
        assertEquals(1, panel.getChildCount());                          // one section, 60 bars
        assertEquals(60, v.sctsize[0][0]);
        assertEquals("1", ((TextView) act.findViewById(R.id.loop1sens)).getText().toString());
        assertEquals("OFF", ((TextView) act.findViewById(R.id.loop2sens)).getText().toString());
    }

    /** Sets one loop-1 sensor's data as the ECU would, with the USB link marked talking. */
    private static GlobalVariables ecuData(int sensors) {
        GlobalVariables v = vars();
        v.mUsbAccessoryService.EcuComm = true;
        v.mEcuInVolt = 12500;
        v.mLpVersion[0] = 8;
        // Sensor, data, input and last-forward counts are kept equal to the sensor count. Tests
        // that need runs without a sensor pass a smaller number here than to towers.
        v.mSnrCnt[0] = v.mLpDataCnt[0] = v.mLpInpCnt[0] = v.mLpFwdLast[0] = sensors;
        v.mLpRevLast[0] = 0;
        // Every sensor starts at type 1, time 100, 20 seeds/s and eye readings of 3000. This is
        // the baseline that the state tests change one sensor at a time.
        for (int i = 0; i < sensors; i++) {
            v.mType[0][i] = 1;
            v.mSnrTime[0][i] = 100;
            v.mSeedRate[0][i] = 20;
            v.mSnrAtd1[0][i] = v.mSnrAtd2[0][i] = 3000;
        }
        return v;
    }

    @Test
    public void processLoopStatusGivesEachSensorItsState() {
        MainActivity act = AppRun.launch(true);
        AppRun.towers(act, 8);
        GlobalVariables v = ecuData(6);
        v.mTestSpeed = 800;
        v.mRateWiz[0] = 1;
        fast(1);                                                          // speed known from now on
        // Six sensors at 20 seeds/s is 120, divided by mMyHaPerSec, which is only known after the
        // first second. Each sensor's expected share is then the 20 that the good sensors report.
        v.mLpCalRate[0] = 6 * 20 / v.mMyHaPerSec;                         // 20 seeds/s a sensor
        v.mSeedRate[0][1] = 0;                                            // blocked, clean eyes
        v.mSeedRate[0][2] = 0;                                            // blocked with a dirty eye
        v.mSnrAtd1[0][2] = 8000;
        v.mLedLevel[0][2] = 8;
        v.mEye1Level[0][2] = 6;
        // High and low limits of 10 put 40 seeds/s (twice the share) over the high limit and 10
        // (half the share) under the low one.
        v.mRateHi[0] = 10;
        v.mRateLo[0] = 10;
        float perSensor = 20;
        v.mSeedRate[0][3] = perSensor * 2;                                 // high
        v.mSeedRate[0][4] = perSensor / 2;                                 // low
        v.mSeedRate[0][5] = perSensor;                                     // good after the error buffer
        v.mSeedRate[0][0] = perSensor;
        fast(8);
        // The codes the test expects are 7 for blocked with clean eyes, 5 for blocked with a dirty
        // eye, 11 for high, 13 for low, 1 for good and 16 for a run with no sensor. The variable s
        // refers to the live array, so the later asserts read later states.
        int[] s = v.mSnrState[0];
        assertEquals(7, s[1]);
        assertEquals(5, s[2]);
        assertEquals(11, s[3]);
        assertEquals(13, s[4]);
        assertEquals(1, s[5]);
        assertEquals(16, s[6]);                                            // runs 7 and 8 have no sensor
        assertEquals(16, s[7]);
        assertEquals(1, v.mBadRun[0]);
        // Both blocked sensors count toward the message in slot 8, and the single low sensor
        // toward slot 10.
        assertEquals("Loop 1 has 2 Sensors Blocked", v.AlarmSnr.AlarmMsg[8]);
        assertEquals("Loop 1 has 1 Sensors with Low Rate", v.AlarmSnr.AlarmMsg[10]);
        fast(0.5);
        // Walks datalp1 to the first section frame, then its first layout, then child 2, the row
        // of bar images. Bar 1 is the blocked sensor 2 and bar 7 is the empty run 8.
        LinearLayout bars = (LinearLayout) ((LinearLayout) ((android.widget.FrameLayout)
                ((LinearLayout) act.findViewById(R.id.datalp1)).getChildAt(0)).getChildAt(0)).getChildAt(2);
        assertEquals(R.drawable.redbar, shadowOf(((ImageView) bars.getChildAt(1)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.blackbar, shadowOf(((ImageView) bars.getChildAt(7)).getDrawable()).getCreatedFromResId());
        // With section 0 marked off under valve logic, the blocked sensor 2 reads state 3 instead
        // of 7.
        v.mSct[0][0] = 1;                                                   // section off (valve logic)
        v.mSectType = 2;
        fast(1);
        assertEquals(3, s[1]);
        v.mSectType = 1;                                                    // prediction: a section all stopped is off
        v.snrrun[0][0] = 2;                                                 // sensors 1 and 2 on each other's rows
        v.snrrun[0][1] = 1;
        v.snrsct[0][1] = 1;                                                 // sensor 2, blocked, alone on section 2
        fast(1);
        // Under prediction, section 2 holds only the blocked sensor 2, so it is set off (1).
        // Section 1 still has flowing sensors and stays on (0).
        assertEquals(1, v.mSct[0][1]);
        assertEquals(0, v.mSct[0][0]);
    }

    @Test
    public void alarmsRaiseAckGotoAndClear() throws Exception {
        MainActivity act = AppRun.launch(true);
        GlobalVariables v = ecuData(1);
        // The voltage is held in thousandths, as the message shows: 9000 reads as "9.0 Volts".
        v.mEcuInVolt = 9000;
        fast(1);
        assertEquals("System Voltage Error 9.0 Volts", v.AlarmSnr.AlarmMsg[2]);
        fast(0.5);
        // The banner shows after a further half second. Goto starts EcuInfoActivity for the
        // voltage alarm, and ack empties slot 2.
        assertEquals(LinearLayout.VISIBLE, act.findViewById(R.id.alarmbanner).getVisibility());
        act.findViewById(R.id.alarmgoto).performClick();
        assertEquals(EcuInfoActivity.class.getName(), started().getComponent().getClassName());
        act.findViewById(R.id.alarmack).performClick();
        assertNull(v.AlarmSnr.AlarmMsg[2]);
        assertEquals(MainActivity.class, v.AlarmSnr.AlarmGoto(8));          // loop alarms: the one main screen
        // Because MainActivity is singleTask, a goto from a loop alarm returns to the running main
        // screen instead of stacking a second one.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, act.getPackageManager()
                .getActivityInfo(new ComponentName(act, MainActivity.class), 0).launchMode);
        v.mEcuInVolt = 12000;                                             // in range: cleared, no new alarm
        fast(2);
        assertNull(v.AlarmSnr.AlarmMsg[2]);
        v.mUsbAccessoryService.EcuComm = false;                             // no ECU: the Wi-Fi alarm
        fast(1);
        assertEquals("WiFi Connection to Legend Ecu Fail", v.AlarmSnr.AlarmMsg[1]);
        // The loop error log count is kept here to show that the speed-0 update below adds no row.
        int logged = v.mLoopErrorArrayAdapter.getCount();
        v.AlarmSnr.AlarmUpdate(8, 3, 2);                                   // speed 0: no blocked message
        assertNull(v.AlarmSnr.AlarmMsg[8]);
        assertEquals(logged, v.mLoopErrorArrayAdapter.getCount());          // nor armed or logged
        v.mWsOn = true;
        v.mMySpeed = 8;
        v.AlarmSnr.AlarmUpdate(8, 3, 2);                                   // moving: told at once
        assertEquals("Loop 1 has 3 Sensors Blocked", v.AlarmSnr.AlarmMsg[8]);
        v.AlarmSnr.AlarmMsg[8] = "x";                                        // a timed message ages out
        v.AlarmSnr.alarm[8][0] = 0;
        v.AlarmSnr.AlarmProcess();
        assertNull(v.AlarmSnr.AlarmMsg[8]);
    }

    @Test
    public void allBlockedLoopTurnsOffAfterTheDelay() {
        MainActivity act = AppRun.launch(true);
        AppRun.towers(act, 2);
        GlobalVariables v = ecuData(2);
        v.mSeedRate[0][0] = v.mSeedRate[0][1] = 0;
        v.mTurnOffDelay = 15;
        // After fast(840), below 15 × 60 = 900, loop 1 still has sensitivity 1. After 120 more the
        // total is 960, past 900, and the all-blocked loop is off with mSens 0.
        fast(15 * 60 - 60);
        assertEquals(1, v.mSens[0]);
        fast(120);
        assertEquals(0, v.mSens[0]);
    }

    @Test
    public void minuteHistoryAndFiveMinuteSmartPass() {
        MainActivity act = demo();
        GlobalVariables v = vars();
        v.mSMART = true;
        v.mLpCalRate[0] = 30000;
        // One history row is added per 60 of fast: one after 60 and five after 300 in total. With
        // SMART on, mRateWiz[0] has moved off the demo's 1 by then and is stored as LOOPWIZ0 in
        // the preferences.
        fast(60);
        assertEquals(1, v.SnrHistoryLoop[0].size());
        fast(240);
        assertEquals(5, v.SnrHistoryLoop[0].size());
        assertNotEquals(1, v.mRateWiz[0], 0.0001);                         // recalculated
        assertEquals(v.mRateWiz[0], act.getSharedPreferences(MainActivity.PREFS_NAME, 0).getFloat("LOOPWIZ0", 0), 0);
    }

    // ---- 9, 10, 11: wizards ----

    @Test
    public void seedRateWizardSetsTheRateFactorOrSaysTheRunIsBlocked() {
        MainActivity act = demo();
        GlobalVariables v = vars();
        act.findViewById(R.id.loop1rate).performClick();                  // asks about several products first
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("multiple products"));
        answer(null, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Enter Actual Seedrate", shadowOf(dialog()).getMessage());
        // An entry of 30000 is stored as 30000 / 0.892179, about 33626, the inverse of the factor
        // the rate display applies. The rate factor also changes from 1.
        answer("30000", AlertDialog.BUTTON_POSITIVE);
        assertNotEquals(1, v.mRateWiz[0], 0.0001);
        assertEquals(30000 / 0.892179f, v.mLpCalRate[0], 1);
        // banner7 opens the seed rate wizard with a Product choice on the neutral button, which
        // starts ProductSaveActivity with loop index 0.
        act.findViewById(R.id.banner7).performClick();
        answer(null, AlertDialog.BUTTON_NEUTRAL);                          // Product
        Intent product = started();
        assertEquals(ProductSaveActivity.class.getName(), product.getComponent().getClassName());
        assertEquals(0, product.getIntExtra("Loop", -1));
        // With a bad run on loop 1 and demo data off, the wizard shows this message instead of the
        // rate prompt.
        v.mBadRun[0] = 1;
        v.mSSIDSerial = "0";
        act.findViewById(R.id.banner7).performClick();
        assertEquals("Blocked Run Preventing SeedRate Wizard", shadowOf(dialog()).getMessage());
    }

    @Test
    public void sensitivityWizardTakesValuesInTheTable() {
        MainActivity act = demo();
        GlobalVariables v = vars();
        act.findViewById(R.id.loop1sens).performClick();
        answer(null, AlertDialog.BUTTON_POSITIVE);                          // several products: yes
        // Twenty is a value in the sensitivity table and shows on the loop after a second. An
        // entry of 150 lies beyond the table, so mSens keeps 20.
        answer("20", AlertDialog.BUTTON_POSITIVE);
        fast(1);
        assertEquals("20", ((TextView) act.findViewById(R.id.loop1sens)).getText().toString());
        act.findViewById(R.id.loop1sens).performClick();
        answer("150", AlertDialog.BUTTON_POSITIVE);                         // past the table: not taken
        assertEquals(20, v.mSens[0]);
    }

    @Test
    public void towerSetupWizardSetsRunsSectionsAndDrawsThem() {
        MainActivity act = AppRun.launch(true);
        GlobalVariables v = vars();
        shadowOf(act).clickMenuItem(R.id.setupwiz);
        // Towers of 3 and 2 sensors give loop 1 runs 1 to 5, the first three in section 0 and the
        // next two in section 1. The two later entries give loop 2 no sensors (mSens 0) and loop 3
        // one row.
        answer("3", AlertDialog.BUTTON_POSITIVE);                            // tower 1: Next
        answer("2", AlertDialog.BUTTON_NEUTRAL);                             // tower 2: Done
        answer("0", AlertDialog.BUTTON_NEUTRAL);
        answer("1", AlertDialog.BUTTON_NEUTRAL);
        assertEquals(5, v.mRowCnt[0]);
        assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 0 }, java.util.Arrays.copyOf(v.snrrun[0], 6));
        assertArrayEquals(new int[] { 0, 0, 0, 1, 1 }, java.util.Arrays.copyOf(v.snrsct[0], 5));
        assertEquals(1, v.mSens[0]);
        assertEquals(0, v.mSens[1]);
        assertEquals(1, v.mRowCnt[2]);
        // Once five runs report ECU data, the panel draws one layout per section, here two.
        ecuData(5);
        fast(1);
        assertEquals(2, ((LinearLayout) act.findViewById(R.id.datalp1)).getChildCount());  // two sections
    }

    // ---- 12, 13, 14, 15: Wi-Fi wizard, reset, save, export ----

    @Test
    public void wifiWizardTakesTheSerialOfTheNetworkFound() {
        MainActivity act = AppRun.launch(true);
        // With an empty scan the wizard only toasts. After a scan result named SSID_PREFIX plus
        // 4321 and fast(6), the wizard offers that network and keeps only the text after the
        // prefix as the serial.
        shadowOf(act).clickMenuItem(R.id.wifiwiz);
        assertEquals("No WiFi Found. Please Wait a few minutes", ShadowToast.getTextOfLatestToast());
        WifiManager wm = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        ScanResult r = new ScanResult();
        r.SSID = MainActivity.SSID_PREFIX + "4321";
        List<ScanResult> results = new ArrayList<>();
        results.add(r);
        shadowOf(wm).setScanResults(results);
        fast(6);
        shadowOf(act).clickMenuItem(R.id.wifiwiz);
        answer(null, AlertDialog.BUTTON_POSITIVE);
        assertEquals("4321", vars().mSSIDSerial);
    }

    @Test
    public void resetThenSaveWritesPrefsAndFilesThatARestartReads() throws Exception {
        MainActivity act = AppRun.launch(true);
        GlobalVariables v = vars();
        v.mRateWiz[1] = 3;
        v.mSens[1] = 9;
        v.mLpMaxRate[1] = 40;
        // banner14 resets loop 2 after the confirm: rate factor 1, sensitivity 1 and max rate 0.
        act.findViewById(R.id.banner14).performClick();
        answer(null, AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, v.mRateWiz[1], 0);
        assertEquals(1, v.mSens[1]);
        assertEquals(0, v.mLpMaxRate[1], 0);
        v.mRunVariance = 33;
        v.mProdName[4] = "Canola";
        // banner11 writes SaveValues.csv as a header row and a value row with the same column
        // count, and writes product names to ProdStored.csv.
        act.findViewById(R.id.banner11).performClick();
        assertEquals("You have Saved your Settings!", ShadowToast.getTextOfLatestToast());
        String[] saved = read(working("SaveValues.csv")).split("\r\n");
        assertTrue(saved[0].startsWith("SENS1,SENS2,TESTSPEED"));
        assertEquals(saved[0].split(",").length, saved[1].split(",").length);  // a value under each column
        assertTrue(read(working("ProdStored.csv")).contains("Canola,"));
        v.mRunVariance = 0;
        v.mProdName[4] = null;
        v.mSens[1] = 5;
        // Reading back restores the saved 33, Canola and sensitivity 1 over the values changed
        // after saving.
        new SaveDataHelper(act, MainActivity.PREFS_NAME).ReadData();       // as a restart does
        assertEquals(33, v.mRunVariance);
        assertEquals("Canola", v.mProdName[4]);
        assertEquals(1, v.mSens[1]);
        assertEquals("default", v.mProdName[0]);                             // DataCheck's first product
        assertEquals(10, v.mSeedDelay[0]);                                   // DataCheck's delay range
    }

    @Test
    public void sensorExportWritesARowPerSensor() throws Exception {
        MainActivity act = demo();
        shadowOf(act).clickMenuItem(R.id.snrdatamsg);
        String[] rows = read(working("SensorData.csv")).split("\r\n");
        assertTrue(rows[0].startsWith("Loop,Sensor,Seedrate"));
        // The file holds a header plus 60 rows for each of loops 1 and 2, 121 in all, so loop 2's
        // first sensor is row 61.
        assertEquals(1 + 60 + 60, rows.length);
        assertTrue(rows[1].startsWith("1,1,"));
        assertTrue(rows[61].startsWith("2,1,"));
    }

    // ---- 16, 17, 18: message lists, manual and FAQ, exit ----

    @Test
    public void messageListsShowClearAndSave() throws Exception {
        MainActivity act = AppRun.launch(true);
        GlobalVariables v = vars();
        v.mWirelessArrayAdapter.add("Connection: one");
        shadowOf(act).clickMenuItem(R.id.wirelessmsg);
        Intent intent = started();
        // The menu passes the list name as the arrayadapter extra. The list activity is built from
        // that same intent, so it shows the shared adapter with the added item last.
        assertEquals("Wireless", intent.getStringExtra("arrayadapter"));
        ActivityController<ListMessagesActivity> list = Robolectric.buildActivity(ListMessagesActivity.class, intent).setup();
        ListView view = list.get().findViewById(R.id.ListMessages);
        assertEquals("Connection: one", view.getItemAtPosition(view.getCount() - 1));
        // savemsg writes Wireless.txt as a header and one CRLF-ended line per item. clrscr then
        // empties the shown list.
        shadowOf(list.get()).clickMenuItem(R.id.savemsg);
        String saved = read(working("Wireless.txt"));
        assertTrue(saved.startsWith("Logging Data to file at "));
        assertTrue(saved.contains("Connection: one\r\n"));
        shadowOf(list.get()).clickMenuItem(R.id.clrscr);
        assertEquals(0, view.getCount());
        // Each row pairs a menu id name, the adapter name the intent must carry and the file its
        // save writes. getIdentifier resolves the id from that name at run time.
        String[][] menus = { { "LoopErrmsg", "LoopErr", "LoopErr.txt" }, { "eyestrmsg", "EyeStr", "EyeStr.txt" },
                { "seedcountmsg", "SeedCount", "SeedCount.csv" } };
        for (String[] m : menus) {
            shadowOf(act).clickMenuItem(act.getResources().getIdentifier(m[0], "id", act.getPackageName()));
            Intent i = started();
            assertEquals(m[1], i.getStringExtra("arrayadapter"));
            shadowOf(Robolectric.buildActivity(ListMessagesActivity.class, i).setup().get()).clickMenuItem(R.id.savemsg);
            assertTrue(working(m[2]).exists());
        }
    }

    @Test
    public void manualIsCopiedAndHandedToAViewerOrToasts() throws Exception {
        MainActivity act = AppRun.launch(true);
        shadowOf(act).clickMenuItem(R.id.openmanual);
        // The manual is copied into the working folder before it is handed on. %PDF is the
        // standard start of a PDF file.
        assertTrue(read(working("manual.pdf")).startsWith("%PDF"));
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The file goes out as a content URI under the app's provider authority with a read grant,
        // so the viewer reads it through that grant.
        assertEquals("content", view.getData().getScheme());
        assertEquals("lanvobex.st530_legend_wifi.provider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // checkActivities(true) makes startActivity throw when nothing resolves the intent. The
        // app answers with a toast after the FAQ has still been copied.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);   // no viewer installed
        shadowOf(act).clickMenuItem(R.id.openfaq);
        assertTrue(working("faq.pdf").exists());
        assertEquals("No Application Available to View File", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitZipsTheWorkingFolderOrJustEnds() throws Exception {
        MainActivity act = AppRun.launch(true);
        // Back asks whether to exit. No keeps the screen; Yes then asks whether to package the
        // error files.
        act.onBackPressed();
        answer(null, AlertDialog.BUTTON_NEGATIVE);                           // not sure: stays
        assertFalse(act.isFinishing());
        act.onBackPressed();
        answer(null, AlertDialog.BUTTON_POSITIVE);
        answer(null, AlertDialog.BUTTON_NEGATIVE);                           // no package
        assertTrue(act.isFinishing());
        // Zips are written two folders above the working folder, so that is where they are
        // counted.
        File parent = working("").getParentFile().getParentFile();
        assertEquals(0, parent.list((d, n) -> n.endsWith(".zip")).length);
        shadowOf(act).resetIsFinishing();
        act.onBackPressed();
        answer(null, AlertDialog.BUTTON_POSITIVE);
        answer(null, AlertDialog.BUTTON_POSITIVE);                           // package the error files
        assertTrue(act.isFinishing());
        // Only the zip from this exit matches the ST530_Error_ name with its version, and it must
        // hold the startup log.
        File[] zips = parent.listFiles((d, n) -> n.startsWith("ST530_Error_v2.1.3_") && n.endsWith(".zip"));
        assertEquals(1, zips.length);
        try (ZipFile zip = new ZipFile(zips[0])) {
            assertNotNull(zip.getEntry("AutoErrLogg.csv"));
        }
    }

    // ---- 19: GPS ----

    @Test
    public void nmeaSentencesReachTheGpsScreen() {
        // Location is granted before launch, so the GPS service exists after the first second.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppRun.launch(true);
        fast(1);
        GlobalVariables v = vars();
        assertNotNull(v.mGpsService);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // In GPRMC, speed 022.4 knots × 1.852 ≈ 41.5 and heading is 084.4. GGA's 08 is satellites
        // used and GSV's 08 is satellites in view, which is why both screen counts read 08.
        shadowOf(lm).simulateNmeaMessage("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A", 0);
        shadowOf(lm).simulateNmeaMessage("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47", 0);
        shadowOf(lm).simulateNmeaMessage("$GPGSV,2,1,08,01,40,083,46,02,17,308,41,12,07,344,39,14,22,228,45*75", 0);
        // The GPS screen shows these values only with mGpsEnable set.
        v.mGpsEnable = true;
        GpssetupActivity gps = Robolectric.buildActivity(GpssetupActivity.class).setup().get();
        fast(1.1);
        assertEquals("41.5", ((TextView) gps.findViewById(R.id.gpsSpeed)).getText().toString());
        assertEquals("084.4", ((TextView) gps.findViewById(R.id.gpsHeading)).getText().toString());
        assertEquals("4807.038N , 01131.000E", ((TextView) gps.findViewById(R.id.gpsLocation)).getText().toString());
        assertEquals("08", ((TextView) gps.findViewById(R.id.gpsFixed)).getText().toString());
        assertEquals("08", ((TextView) gps.findViewById(R.id.gpsView)).getText().toString());
    }

    @Test
    public void tabletGpsSpeedWithNoSatellitesAlerts() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        AppRun.launch(true);
        GlobalVariables v = vars();
        // Speed source 4 with no satellite data raises the Tablet GPS Speed alert within two
        // seconds.
        v.mSpdInstalled = 4;
        fast(2);
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("You have selected Tablet GPS Speed"));
    }

    // ---- rules the main screen rests on ----

    @Test
    public void decodeNmeaCutsFields() {
        GpsService gps = new GpsService();
        // Fields are counted from 0 at "$GPGSV", so field 1 is "2" and field 3 is "08". An empty
        // field reads "0" and a field past the end reads as an empty string.
        String s = "$GPGSV,2,1,08,01";
        assertEquals("2", gps.decode_Nmea(s, 1));
        assertEquals("08", gps.decode_Nmea(s, 3));
        assertEquals("0", gps.decode_Nmea(s, 4));                            // the last field has no comma
        assertEquals("", gps.decode_Nmea(s, 6));                             // past the end
        assertEquals("0", gps.decode_Nmea("$GPRMC,,A", 1));                  // an empty field
    }

    @Test
    public void historyBufferKeepsTheNewestRowsInOrder() {
        // Capacity is 3 rows of 2. The fourth add drops row 1, peek(0) is the oldest, peek(2) the
        // newest and peek(3) null. remove takes the oldest (2), and adding 5 leaves 3, 4, 5.
        SnrFifoBufferHelper fifo = new SnrFifoBufferHelper(3, 2);
        for (int i = 1; i <= 4; i++) fifo.add(new int[] { i, i * 10 });
        assertEquals(3, fifo.size());
        assertArrayEquals(new int[] { 2, 20 }, fifo.peek(0));
        assertArrayEquals(new int[] { 4, 40 }, fifo.peek(2));
        assertNull(fifo.peek(3));
        assertArrayEquals(new int[] { 2, 20 }, fifo.remove());
        fifo.add(new int[] { 5, 50 });
        assertArrayEquals(new int[] { 5, 50 }, fifo.peek(2));
        assertArrayEquals(new int[] { 4, 40 }, fifo.peek(1));
        fifo.clear();
        assertTrue(fifo.isEmpty());
    }

    @Test
    public void autoSetRateAndSensFollowTheSensorRates() {
        MainActivity act = AppRun.launch(true);
        AppRun.towers(act, 4);
        GlobalVariables v = ecuData(4);
        float[] rates = { 10, 20, 30, 40 };
        for (int i = 0; i < 4; i++) v.mSeedRate[0][i] = v.mVarSeedRate[0][i] = rates[i];
        // Rates of 10, 20, 30 and 40 give max 40, min 10 and a normal band of 1.1 and 0.9 times
        // their mean of 25. The factor is the entered 1000 over their sum 100 divided by
        // mMyHaPerSec 0.5, so 1000 / 200 = 5.
        v.mRunVariance = 20;
        v.mMyHaPerSec = 0.5f;
        lanvobex.st530_legend_wifi.helper.WizardPopupsHelper wiz = new lanvobex.st530_legend_wifi.helper.WizardPopupsHelper(act, 0);
        float factor = wiz.autoSetRate(0, 1000);
        assertEquals(40, v.mLpMaxRate[0], 0);
        assertEquals(10, v.mLpMinRate[0], 0);
        assertEquals(25 * 1.1f, v.mNormMaxRate[0], 0.001);
        assertEquals(25 * 0.9f, v.mNormMinRate[0], 0.001);
        assertEquals(1000 / (100 / 0.5f), factor, 0.01);                     // normalised total 100 seeds/s
        assertEquals(1.0f, wiz.autoSetRate(0, 0), 0);                         // no rate: factor 1, limits cleared
        assertEquals(0, v.mLpMaxRate[0], 0);
        act.findViewById(R.id.loop1sensimg).performClick();                  // the sensitivity wizard
        answer(null, AlertDialog.BUTTON_POSITIVE);                            // several products: yes
        answer(null, AlertDialog.BUTTON_NEUTRAL);                             // Wizard
        assertEquals(7, v.mSens[0]);                                          // 0.75 x 10 >= table[7]
        // With no sensors on the loop, autoSetSens falls back to 1.
        v.mSnrCnt[0] = 0;
        assertEquals(1, wiz.autoSetSens(0));
        v.mSnrCnt[0] = 4;
        // Four rates of 25 still sum to 100, so the factor is again 5. After a second, the
        // variable rate of sensor 1 follows to 25.
        for (int i = 0; i < 4; i++) v.mSeedRate[0][i] = 25;                  // equal rates: no spread
        assertEquals(1000 / (100 / 0.5f), wiz.autoSetRate(0, 1000), 0.01);
        fast(1);
        assertEquals(25, v.mVarSeedRate[0][0], 0.01);
    }
}
