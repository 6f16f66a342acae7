/*
 * Opens each setup and status screen the way a user reaches it, mostly by tapping a main screen
 * banner and building the activity from the intent the app started. The tests then check that
 * edits reach the shared GlobalVariables and that the screens show those globals after fast.
 * Dialogs are answered through AppRun.answer and text fields are set directly. Closing a screen
 * runs its pause, stop and destroy. The Wi-Fi service is stopped after each test.
 */
package lanvobex.st530_legend_wifi;

import static lanvobex.st530_legend_wifi.AppRun.answer;
import static lanvobex.st530_legend_wifi.AppRun.fast;
import static lanvobex.st530_legend_wifi.AppRun.vars;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import lanvobex.st530_legend_wifi.activity.EcuInfoActivity;
import lanvobex.st530_legend_wifi.activity.ErrsetupActivity;
import lanvobex.st530_legend_wifi.activity.GpssetupActivity;
import lanvobex.st530_legend_wifi.activity.HistoryMapActivity;
import lanvobex.st530_legend_wifi.activity.MainActivity;
import lanvobex.st530_legend_wifi.activity.ProductSaveActivity;
import lanvobex.st530_legend_wifi.activity.SeedersetupActivity;
import lanvobex.st530_legend_wifi.activity.SeederstatusActivity;
import lanvobex.st530_legend_wifi.activity.TowersetupActivity;
import lanvobex.st530_legend_wifi.activity.ZoomViewActivity;
import lanvobex.st530_legend_wifi.helper.GlobalVariables;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The setup and status screens, each opened from where a user opens it. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * JUnit runs this after every test, passed or failed, so no Wi-Fi service outlives its test.
     */
    @After
    public void stop() throws Exception {
        AppRun.stopWifi();
    }

    /** Taps the view and opens the activity the app asked for, as the system would. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> open(View tap, Class<T> expected) {
        // The intent is taken from the app's own startActivity call and reused, so the extras the
        // app set reach the built activity. A wrong target class fails the assert here.
        tap.performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Sets the field as typing would. The screens read it on a later update, which is why the
     * tests call fast before asserting.
     */
    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /**
     * Runs the closing lifecycle, so whatever a screen keeps on pause, stop or destroy is in place
     * for the asserts that follow it.
     */
    private static void finish(ActivityController<?> c) {
        c.pause().stop().destroy();
    }

    @Test
    public void ecuInfoFollowsTheEcuAndSetsSerialUnitsSmart() {
        MainActivity main = AppRun.launch(true);
        GlobalVariables v = vars();
        ActivityController<EcuInfoActivity> c = open(main.findViewById(R.id.banner2), EcuInfoActivity.class);
        EcuInfoActivity info = c.get();
        // 12600 thousandths show as 12.6 volts, and loop 2's current (index 1) shows as 170.
        v.mEcuInVolt = 12600;
        v.mLpAmp[1] = 170;
        // The typed serial reaches mSSIDSerial within a second. By the next second the Wi-Fi
        // service targets SSID_PREFIX plus that serial.
        type(info, R.id.ecuserial, "1234");
        fast(1);
        assertEquals("12.6", text(info, R.id.ecuinvolt));
        assertEquals("170", text(info, R.id.loopamp2));
        assertEquals("1234", v.mSSIDSerial);
        fast(1);                                                          // the next connection: that ECU's network
        assertEquals(MainActivity.SSID_PREFIX + "1234", v.mWifiService.current_ssid);
        // One tap each flips units to metric (mSysunit false) and SMART on.
        info.findViewById(R.id.sysunits).performClick();
        info.findViewById(R.id.smart).performClick();
        assertFalse(v.mSysunit);
        assertTrue(v.mSMART);
        info.findViewById(R.id.banner11).performClick();
        assertEquals("You have Saved your Settings!", ShadowToast.getTextOfLatestToast());
        // Saving writes SMART to the shared preferences under PREFS_NAME.
        assertTrue(info.getSharedPreferences(MainActivity.PREFS_NAME, 0).getBoolean("SMART", false));
        v.mWifiTx = 40;
        v.mWifiRx = 30;
        // banner13 resets after the confirm. The Wi-Fi tx and rx counters read 0, mSysunit returns
        // to true and the SMART toggle is off.
        info.findViewById(R.id.banner13).performClick();
        answer(null, AlertDialog.BUTTON_POSITIVE);
        fast(1);
        assertEquals("0", text(info, R.id.wifitxcnt));
        assertEquals("0", text(info, R.id.wifirxcnt));
        assertTrue(v.mSysunit);
        assertFalse(((ToggleButton) info.findViewById(R.id.smart)).isChecked());
    }

    @Test
    public void seederSetupFieldsReachTheirGlobalsAndConvertUnits() {
        MainActivity main = AppRun.launch(true);
        GlobalVariables v = vars();
        v.mSysunit = false;
        v.mTestSpeed = 250;
        // The default locale is German for this test, yet test speed 250 shows as "2.50" with a
        // point and "0.5" is accepted. The process-wide default goes back to US before the final
        // asserts.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);              // a comma for the decimal point
        ActivityController<SeedersetupActivity> c = open(main.findViewById(R.id.banner3), SeedersetupActivity.class);
        SeedersetupActivity s = c.get();
        fast(1);
        assertEquals("2.50", text(s, R.id.input5));
        assertEquals(250, v.mTestSpeed);
        // Sets one field each for loop 1 high rate, loop 3 low rate, loop 2 delay, variance,
        // turn-off delay, test speed and speed calibration, all read after fast(1.1).
        type(s, R.id.input3, "12");
        type(s, R.id.loop3lo, "7");
        type(s, R.id.delay2, "4");
        type(s, R.id.runvariance, "30");
        type(s, R.id.turnoffdelay, "5");
        type(s, R.id.input5, "8");
        type(s, R.id.input12, "0.5");
        fast(1.1);
        assertEquals(12, v.mRateHi[0]);
        assertEquals(7, v.mRateLo[2]);
        assertEquals(4, v.mSeedDelay[1]);
        assertEquals(30, v.mRunVariance);
        assertEquals(15, v.mTurnOffDelay);                                   // 1-14 becomes 15
        assertEquals(800, v.mTestSpeed);                                     // km/h x 100
        // In metric, 8 becomes 800 and 0.5 becomes 50, both kept in hundredths.
        assertEquals(50, v.mSpdCal, 0.01);
        type(s, R.id.input5, "");                                            // cleared fields keep their values
        type(s, R.id.delay2, "");
        fast(1);
        assertEquals(800, v.mTestSpeed);
        assertEquals(4, v.mSeedDelay[1]);
        v.mSysunit = true;                                                   // English: mph and inches
        type(s, R.id.input5, "5");
        type(s, R.id.input12, "1");
        fast(1);
        // In English units, 5 becomes 804 and 1 becomes 254, the metric hundredths of 8.04 and
        // 2.54.
        assertEquals(804, v.mTestSpeed);
        assertEquals(254, v.mSpdCal, 0.01);
        String[] names = new String[5];
        // The label is read before each tap, so five taps list all five speed sources and the
        // cycle ends back on DISABLED.
        for (int i = 0; i < 5; i++) {
            names[i] = text(s, R.id.speedenable);
            s.findViewById(R.id.speedenable).performClick();
            fast(1);
        }
        assertEquals("DISABLED,TANK SENSOR,ISO GROUND,ISO WHEEL,TABLET GPS", String.join(",", names));
        assertEquals("DISABLED", text(s, R.id.speedenable));
        // Two taps bring the section type to VALVE LOGIC. One tap each turns on section logic, the
        // external work input and its polarity.
        s.findViewById(R.id.loop2type).performClick();
        s.findViewById(R.id.sectiontype).performClick();
        s.findViewById(R.id.sectiontype).performClick();
        s.findViewById(R.id.sectionlogic).performClick();
        s.findViewById(R.id.workenable).performClick();
        s.findViewById(R.id.workpol).performClick();
        fast(1);
        assertEquals("REFLECTIVE PAIR", text(s, R.id.loop2type));
        assertEquals("VALVE LOGIC", text(s, R.id.sectiontype));
        assertEquals(1, v.mSectLogic);
        assertTrue(v.mExtWorkEn);
        assertTrue(v.mPolarity);
        // After a confirmed Defaults and closing the screen, the turn-off delay is 60, variance
        // 25, rows 120 and the types and toggles are back to 0 or false. The speed field was left
        // empty, so test speed stays at 804.
        s.findViewById(R.id.banner13).performClick();                         // Defaults, after asking
        answer(null, AlertDialog.BUTTON_POSITIVE);
        type(s, R.id.input5, "");
        finish(c);
        java.util.Locale.setDefault(java.util.Locale.US);
        assertEquals(60, v.mTurnOffDelay);
        assertEquals(25, v.mRunVariance);
        assertEquals(120, v.mRowCnt[0]);
        assertEquals(0, v.mSectType);
        assertEquals(0, v.mLpType[1]);
        assertEquals(804, v.mTestSpeed);                                     // "5.0" mph
        assertEquals(0, v.mSectLogic);                                       // the toggles' globals too
        assertFalse(v.mExtWorkEn);
        assertFalse(v.mPolarity);
    }

    /** The run and section spinners of the tower screen, in page order. */
    private static List<Spinner> spinners(View v, List<Spinner> out) {
        // The walk is depth first in child order, so each sensor row adds its run spinner and then
        // its section spinner. Sensor n's run spinner sits at 2 × (n − 1).
        if (v instanceof Spinner) out.add((Spinner) v);
        else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) spinners(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    @Test
    public void towerSetupSetsRunsAndSectionsPagesAndProfiles() {
        MainActivity main = AppRun.launch(true);
        GlobalVariables v = vars();
        v.mSnrCnt[0] = 40;
        v.mRowCnt[0] = 40;
        v.mSnrCnt[1] = 2;
        ActivityController<TowersetupActivity> c = open(main.findViewById(R.id.banner4), TowersetupActivity.class);
        TowersetupActivity t = c.get();
        assertEquals("Loop 1  Configuration of 40 sensors on 40 runs", text(t, R.id.configtitle));
        // A confirmed section reset puts sensor n on run n, so the last of 40 is on run 40.
        t.findViewById(R.id.banner6).performClick();                          // section reset: runs 1..40
        answer(null, AlertDialog.BUTTON_POSITIVE);
        assertEquals(40, v.snrrun[0][39]);
        List<Spinner> s = spinners(t.findViewById(R.id.snrlayout), new ArrayList<>());
        assertEquals(60, s.size());                                            // 30 sensors a page, run and section
        s.get(2 * 4).setSelection(9);                                          // sensor 5 on run 9
        s.get(2 * 4 + 1).setSelection(2);                                      // sensor 5 in section 3
        // Spinner position 9 stores run 9 and position 2 stores section value 2. The section
        // choice also spreads to later sensors but not earlier ones.
        fast(0.1);
        assertEquals(9, v.snrrun[0][4]);
        assertEquals(2, v.snrsct[0][4]);
        assertEquals(2, v.snrsct[0][39]);                                       // carried to the sensors after it
        assertEquals(0, v.snrsct[0][3]);
        // Profile 1 saves the layout. After a run reset clears sensor 5's run, recall brings back
        // run 9 and the spread section.
        t.findViewById(R.id.banner8).performClick();                           // profile 1: save
        answer(null, AlertDialog.BUTTON_POSITIVE);
        t.findViewById(R.id.banner13).performClick();                          // run reset
        answer(null, AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, v.snrrun[0][4]);
        t.findViewById(R.id.banner8).performClick();                           // profile 1: recall
        answer(null, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(9, v.snrrun[0][4]);
        assertEquals(2, v.snrsct[0][39]);
        // Page 2 starts at sensor 31, so its first spinner writes index 30.
        t.findViewById(R.id.banner14).performClick();                          // next page: sensors 31 on
        fast(0.1);
        assertTrue(((ViewGroup) t.findViewById(R.id.snrlayout)).getChildCount() > 0);
        s = spinners(t.findViewById(R.id.snrlayout), new ArrayList<>());
        s.get(0).setSelection(3);
        fast(0.1);
        assertEquals(3, v.snrrun[0][30]);
        // Section reset also returns to page 1. Its first spinner writes sensor 1 again, and
        // sensor 31 is back on run 31.
        t.findViewById(R.id.banner6).performClick();                          // section reset: back on page 1
        answer(null, AlertDialog.BUTTON_POSITIVE);
        spinners(t.findViewById(R.id.snrlayout), new ArrayList<>()).get(0).setSelection(7);
        fast(0.1);
        assertEquals(7, v.snrrun[0][0]);
        assertEquals(31, v.snrrun[0][30]);
        // banner4 switches the screen to loop 2, whose title shows its 2 sensors on 0 runs.
        t.findViewById(R.id.banner4).performClick();                           // loop 2
        assertEquals("Loop 2  Configuration of 2 sensors on 0 runs", text(t, R.id.configtitle));
    }

    @Test
    public void gpsSetupToggleAndReset() {
        MainActivity main = AppRun.launch(true);
        GlobalVariables v = vars();
        v.mSatSpeed = 12.34f;
        ActivityController<GpssetupActivity> c = open(main.findViewById(R.id.banner5), GpssetupActivity.class);
        GpssetupActivity g = c.get();
        fast(1);
        // While GPS is disabled the speed reads No Data. Once enabled, mSatSpeed 12.34 shows with
        // one decimal as 12.3.
        assertEquals("No Data", text(g, R.id.gpsSpeed));
        g.findViewById(R.id.gpsenable).performClick();
        fast(1);
        assertTrue(v.mGpsEnable);
        assertEquals("12.3", text(g, R.id.gpsSpeed));
        // A confirmed reset turns GPS off, unchecks the toggle and shows No Lock.
        g.findViewById(R.id.banner13).performClick();
        answer(null, AlertDialog.BUTTON_POSITIVE);
        fast(1);
        assertFalse(v.mGpsEnable);
        assertFalse(((ToggleButton) g.findViewById(R.id.gpsenable)).isChecked());
        assertEquals("No Lock", text(g, R.id.gpsFixed));
    }

    @Test
    public void historyMapShowsARowPerMinuteSwitchesLoopsAndClears() {
        MainActivity main = AppRun.launch(true);
        GlobalVariables v = vars();
        AppRun.towers(main, 6);
        // After fast(120) the map holds two rows, one per minute, each with a cell for each of the
        // six runs.
        fast(120);
        ActivityController<HistoryMapActivity> c = open(main.findViewById(R.id.banner6), HistoryMapActivity.class);
        HistoryMapActivity h = c.get();
        fast(1);
        LinearLayout rows = h.findViewById(R.id.Time0_ll);
        assertEquals(2, rows.getChildCount());
        assertEquals(6, ((LinearLayout) rows.getChildAt(0)).getChildCount());
        // banner4 moves to loop 2, which the title names together with the one-minute interval.
        h.findViewById(R.id.banner4).performClick();
        fast(1);
        assertEquals("Loop 2 @ 1 Minute Update Interval", text(h, R.id.Title));
        // banner3 is tapped before the confirmed clear. The clear empties the row layout fetched
        // earlier and loop 1's history buffer.
        h.findViewById(R.id.banner3).performClick();
        h.findViewById(R.id.banner13).performClick();
        answer(null, AlertDialog.BUTTON_POSITIVE);
        fast(1);
        assertEquals(0, rows.getChildCount());
        assertEquals(0, v.SnrHistoryLoop[0].size());
    }

    @Test
    public void seederStatusShowsSpeedWorkAndPressureAlarm() {
        MainActivity main = AppRun.launch(true);
        GlobalVariables v = vars();
        // Test speed 1000 shows as 10.00 Kph in metric and as 10 / 1.60934 ≈ 6.21 Mph once
        // mSysunit is set.
        v.mTestSpeed = 1000;
        v.mSysunit = false;
        v.mSSIDSerial = "911";                                               // demo data: tank 1 signal active
        fast(1);
        ActivityController<SeederstatusActivity> c = open(main.findViewById(R.id.banner10), SeederstatusActivity.class);
        SeederstatusActivity s = c.get();
        fast(1);
        assertEquals("10.00 Kph", text(s, R.id.spd));
        assertEquals("RUN", text(s, R.id.wrk));
        assertEquals("NOT INSTALLED", text(s, R.id.press1));
        // Enabling tank 1's pressure input with demo data shows LOW PRESSURE and raises alarm slot
        // 24, which this screen also shows. Goto reopens this same screen.
        s.findViewById(R.id.pressEn1).performClick();
        assertTrue(v.mPsiEnable[0]);
        fast(2);
        assertEquals("LOW PRESSURE", text(s, R.id.press1));
        assertEquals("Tank 1 Pressure Low", v.AlarmSnr.AlarmMsg[24]);
        assertEquals("Tank 1 Pressure Low", text(s, R.id.alarmmsg));
        s.findViewById(R.id.alarmgoto).performClick();
        assertEquals(SeederstatusActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        s.findViewById(R.id.pressSig1).performClick();                        // signal inverted: pressure OK
        assertTrue(v.mPsiLogic[0]);
        fast(1);
        assertEquals("OK", text(s, R.id.press1));
        v.mSysunit = true;
        fast(1);
        assertEquals(String.format("%.2f Mph", 10 / 1.60934), text(s, R.id.spd));
    }

    @Test
    public void zoomViewShowsTheTappedSectionsSensors() {
        MainActivity main = AppRun.launch(true);
        GlobalVariables v = vars();
        v.mSSIDSerial = "911";                                               // demo data, 60 sensors
        v.mTestSpeed = 800;
        shadowOf(main).clickMenuItem(R.id.setupwiz);
        // Towers of 12 and 13 sensors make two sections, the second holding sensors 13 to 25. Run
        // 15 is then left without a sensor.
        answer("12", AlertDialog.BUTTON_POSITIVE);                            // tower 1: sensors 1-12
        answer("13", AlertDialog.BUTTON_NEUTRAL);                             // tower 2: sensors 13-25
        answer("0", AlertDialog.BUTTON_NEUTRAL);
        answer("0", AlertDialog.BUTTON_NEUTRAL);
        v.snrrun[0][14] = 0;                                                  // run 15 has no sensor
        fast(2);
        // Child 1 of datalp1 is the second section's frame. Tapping its child 1 opens the zoom
        // view for that section.
        ViewGroup frame = (ViewGroup) ((LinearLayout) main.findViewById(R.id.datalp1)).getChildAt(1);
        ActivityController<ZoomViewActivity> c = open(frame.getChildAt(1), ZoomViewActivity.class);
        ZoomViewActivity z = c.get();
        fast(1);
        ViewGroup page = (ViewGroup) ((LinearLayout) z.findViewById(R.id.datalp1)).getChildAt(0);
        assertEquals("Section 2", ((TextView) page.getChildAt(0)).getText().toString());
        assertEquals(String.valueOf(v.mSnrSerial[0][12]), text(z, R.id.serialnum)); // first sensor of the section
        // The zoom view's loop rate repeats the main screen's text.
        assertEquals(main.mLoop_sdrate[0].getText().toString(), text(z, R.id.loop1rate));
        ViewGroup sensors = (ViewGroup) page.getChildAt(1);
        ((ViewGroup) ((ViewGroup) sensors.getChildAt(2)).getChildAt(0)).getChildAt(0).performClick();   // run 15
        fast(0.5);
        assertEquals("N/I", text(z, R.id.serialnum));
        // The next page starts at the section's 11th sensor, labelled 11, which is index 12 + 10 =
        // 22.
        z.findViewById(R.id.banner14).performClick();                          // next page: the section's 11th on
        fast(0.5);
        page = (ViewGroup) ((LinearLayout) z.findViewById(R.id.datalp1)).getChildAt(0);
        assertEquals("11", ((TextView) ((ViewGroup) ((ViewGroup) ((ViewGroup) page.getChildAt(1)).getChildAt(0))
                .getChildAt(0)).getChildAt(1)).getText().toString());
        assertEquals(String.valueOf(v.mSnrSerial[0][22]), text(z, R.id.serialnum));
        z.findViewById(R.id.banner1).performClick();                           // back a page
        fast(0.5);
        assertEquals(String.valueOf(v.mSnrSerial[0][12]), text(z, R.id.serialnum));
        finish(c);                                                             // closed: its views update no more
        v.mSens[0] = 9;
        fast(1);
        // A closed screen keeps its old text, so the sensitivity field must not have become 9.
        assertFalse("9".equals(text(z, R.id.loop1sens)));
    }

    /**
     * Taps preset row `row` of the product list and answers its dialog with the given name and
     * button.
     */
    private static void preset(ProductSaveActivity p, int row, String name, int button) {
        ((ViewGroup) p.findViewById(R.id.ProdCont)).getChildAt(row).performClick();
        answer(name, button);
    }

    @Test
    public void productPresetsSaveRecallAndIgnoreAnEmptyName() {
        MainActivity main = AppRun.launch(true);
        GlobalVariables v = vars();
        v.mSSIDSerial = "911";
        v.mTestSpeed = 800;
        AppRun.towers(main, 10);
        fast(2);
        main.findViewById(R.id.banner7).performClick();                      // seed rate wizard, Product
        answer(null, AlertDialog.BUTTON_NEUTRAL);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ProductSaveActivity p = Robolectric.buildActivity(ProductSaveActivity.class, intent).setup().get();
        assertEquals(10, ((ViewGroup) p.findViewById(R.id.ProdCont)).getChildCount());
        v.mSens[0] = 12;
        v.mRateHi[0] = 30;
        v.mLpCalRate[0] = 45000;
        RuntimeEnvironment.setQualifiers("+xhdpi");                          // two pixels a point: sizes stay in pixels
        p = Robolectric.buildActivity(ProductSaveActivity.class, intent).setup().get();
        TextView name = (TextView) ((ViewGroup) ((ViewGroup) ((ViewGroup) p.findViewById(R.id.ProdCont))
                .getChildAt(0)).getChildAt(0)).getChildAt(0);
        // At xhdpi the density is 2, yet the name's text size equals (Display_height −
        // ActionBar_height − 20) / 30 with no density factor applied.
        assertEquals((v.Display_height - v.ActionBar_height - 20) / 30, name.getTextSize(), 0);
        // Saving preset 3 as Wheat copies loop 1's sensitivity 12, high rate 30 and rate 45000,
        // and names loop 1's product.
        preset(p, 3, "Wheat", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Wheat", v.mProdName[3]);
        assertEquals(12, v.mProdSens[3]);
        assertEquals(30, v.mProdHigh[3]);
        assertEquals(45000, v.mProdRate[3], 0);
        assertEquals("Wheat", v.mName[0]);
        // Each preset action gets a fresh activity built from the same intent.
        p = Robolectric.buildActivity(ProductSaveActivity.class, intent).setup().get();
        preset(p, 4, "", AlertDialog.BUTTON_POSITIVE);                         // empty name: nothing saved
        assertEquals("0", v.mProdName[4]);
        assertEquals(0, v.mProdSens[4]);
        v.mSens[0] = 2;
        p = Robolectric.buildActivity(ProductSaveActivity.class, intent).setup().get();
        // Recall writes preset 3's sensitivity and rate back onto loop 1 and finishes the list.
        preset(p, 3, null, AlertDialog.BUTTON_NEUTRAL);                        // recall
        assertEquals(12, v.mSens[0]);
        assertEquals(45000, v.mLpCalRate[0], 0);
        assertTrue(p.isFinishing());
    }

    @Test
    public void loopDiagnosticsStartedByItsIntent() {
        AppRun.launch(true);
        GlobalVariables v = vars();
        v.mFwdTx[1][0] = 5;
        v.mFwdTx[1][1] = 2;
        v.mCrcErr[1][0] = 1;
        // The Loop extra is zero-based, so 1 opens loop 2. Its forward transmit count shows the
        // sum 5 + 2 = 7.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErrsetupActivity.class).putExtra("Loop", 1);
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0).size() > 0);                     // registered in the manifest
        ActivityController<ErrsetupActivity> c = Robolectric.buildActivity(ErrsetupActivity.class, intent).setup();
        ErrsetupActivity e = c.get();
        assertEquals("Loop 2 Diagnostic Settings", text(e, R.id.Title));
        assertEquals("7", text(e, R.id.fwdtxcnt));
        assertEquals("1", text(e, R.id.fwdcrc));
        ((Button) e.findViewById(R.id.diagreset)).performClick();
        // diagreset zeroes the counters, both on screen and in mFwdTx.
        fast(1);
        assertEquals("0", text(e, R.id.fwdtxcnt));
        assertEquals(0, v.mFwdTx[1][1]);
        // Buffer 8 and history 3 are taken. Clearing the buffer field keeps 8, and both values
        // hold after the screen closes.
        type(e, R.id.commbuff, "8");
        type(e, R.id.commhist, "3");
        fast(1);
        type(e, R.id.commbuff, "");                                          // cleared: keeps its value
        fast(1);
        finish(c);
        assertEquals(8, v.mErrBuff);
        assertEquals(3, v.mErrHist);
    }
}
