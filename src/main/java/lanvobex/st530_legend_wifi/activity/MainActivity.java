/*
 * Runs the main dashboard for the three seeder loops wired up in onCreate, keeping all live data
 * and settings in the shared GlobalVariables object MyVar. onCreate loads settings, creates
 * services, popups and click handlers, then starts four timers on one main-thread Handler that
 * re-post themselves every 0.5 s, 1 s, 1 min and 5 min. The one-second tick drives the
 * firmware-update popups from mFileService.mIAPflag, keeps the network connection (or fabricates
 * test data), raises system alarms, works out ground speed and calls ProcessLoopStatus for each
 * loop. ProcessLoopStatus turns every sensor's rate into an SNR_* state in MyVar.mSnrState, which
 * the half-second tick paints as bar images; it rebuilds the section views through
 * UpdateSectGraphic only when the layout checksum changes. The one-minute tick rolls the error
 * counters and stores each sensor's worst state for that minute, and the five-minute tick
 * auto-tunes rate and sensitivity and saves settings.
 */
package lanvobex.st530_legend_wifi.activity;

import lanvobex.st530_legend_wifi.R;
import lanvobex.st530_legend_wifi.helper.AlarmHelper;
import lanvobex.st530_legend_wifi.helper.DisplaySizeHelper;
import lanvobex.st530_legend_wifi.helper.GlobalVariables;
import lanvobex.st530_legend_wifi.helper.SaveDataHelper;
import lanvobex.st530_legend_wifi.helper.SnrFifoBufferHelper;
import lanvobex.st530_legend_wifi.helper.WizardPopupsHelper;
import lanvobex.st530_legend_wifi.service.AudioService;
import lanvobex.st530_legend_wifi.service.FileService;
import lanvobex.st530_legend_wifi.service.GpsService;
import lanvobex.st530_legend_wifi.service.UsbAccessoryService;
import lanvobex.st530_legend_wifi.service.WifiService;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * The activity owns every timer and view shown here; onDestroy ends the whole process, so none of
 * this state outlives it.
 */
public class MainActivity extends Activity {
    /**
     * Shared application object, cast from the application context in onCreate; every timer,
     * dialog and handler here reads and writes loop data, settings and services through it.
     */
    protected GlobalVariables MyVar;
    /**
     * Name handed to SaveDataHelper in onCreate; ReadData, WriteData and the periodic saves all
     * use the store chosen by this name.
     */
    public static final String PREFS_NAME = "ST530v2.1.3";
    /**
     * The one-second tick joins this prefix to mSSIDSerial to get the network to join, and
     * wifi_wiz strips it from mBestSSID to get the serial back; serial "123" gives the prefix
     * followed by "123".
     */
    public static final String SSID_PREFIX = "LEGEND_SCT_AP_";
    /**
     * Passed as snrerr to loopsim for all three simulated loops; 0 builds full, error-free loops,
     * while a value N blanks sensors N+1 through count-N and fakes a loop break.
     */
    public int COMM_ERR = 0;
    /**
     * True while the location dialog is up and after the user rejects it; while true, the
     * one-second tick does not call checkLocationPermission again.
     */
    private boolean mLocationAlertFlag;
    /**
     * Set once the user confirms the single-product warning; later taps on the rate or sensitivity
     * fields open the wizard directly.
     */
    private boolean mSingleAlertFlag;
    /**
     * Popup shown while mIAPflag is 1 and the ECU reports a version above
     * GlobalVariables.ECU_VERSION.
     */
    private PopupWindow OldVersionPopupWin;
    private TextView mOldVersionCont;
    private TextView mOldVersionCanc;
    /**
     * Popup shown while mIAPflag is 1 and the ECU version is not above ECU_VERSION; its accept
     * button leads to the password dialog.
     */
    private PopupWindow ReprogPopupWin;
    private TextView mReprogCont;
    private TextView mReprogCanc;
    /**
     * One popup reused for the compile, reboot, progress, done and fail messages; only the text
     * changes between update methods.
     */
    private PopupWindow StringPopupWin;
    private TextView mStringPopupText;
    private static final String TAG = "ST530";
    private static final String VERSION = "v2.1.3";
    /**
     * One wizard per loop, built in onCreate with the loop index; the banner buttons,
     * singleshoot_alert and the five-minute tick pick the wizard by loop number.
     */
    private WizardPopupsHelper[] Wiz = new WizardPopupsHelper[GlobalVariables.MAX_LOOP];
    /**
     * Checksum from CalculateTowerCRC32 at the last rebuild of each loop's section views; starts
     * at 0, so the first ProcessLoopStatus call for a loop rebuilds its graphic unless the
     * checksum happens to be 0.
     */
    private long mCrcTowerLoop[] = new long[GlobalVariables.MAX_LOOP];
    private static final int TEST_SEEDRATE = 200;
    /**
     * Base rate per simulated sensor, drawn once in onCreate from 100 to 300 inclusive, so each
     * fake sensor keeps a steady level from tick to tick.
     */
    private int mRandSdRate[][] = new int[GlobalVariables.MAX_LOOP][GlobalVariables.MAX_SENSOR];
    /**
     * mTcp_alive seen on the last connected tick; a value of 1 starts the grace period before the
     * loops are hidden after a drop.
     */
    private int mLastWiFiState;
    /**
     * Seconds spent in that grace period; reset to 0 on every connected tick.
     */
    private int mLastWiFiStateCnt;
    /**
     * Minutes since the error counters were last shifted; compared with MyVar.mErrHist in the
     * one-minute tick.
     */
    private int mErrHistoryCount;
    /**
     * Containers datalp1 to datalp3; shown while a loop is on and connected, hidden otherwise.
     */
    LinearLayout looplayout[] = new LinearLayout[GlobalVariables.MAX_LOOP];
    /**
     * Bar image per loop and row index, created by UpdateSectGraphic; null until the first
     * rebuild, which is why the half-second tick checks for null.
     */
    private ImageView snrimg[][] = new ImageView[GlobalVariables.MAX_LOOP][GlobalVariables.MAX_SENSOR];
    /**
     * Section variance text per loop and section number; like the next three arrays it is filled
     * by UpdateSectGraphic and stays null for sections not yet built.
     */
    private TextView sectvar[][] = new TextView[GlobalVariables.MAX_LOOP][GlobalVariables.MAX_TOWER];
    private ImageView secterrimg[][] = new ImageView[GlobalVariables.MAX_LOOP][GlobalVariables.MAX_TOWER];
    private TextView secterrtxt[][] = new TextView[GlobalVariables.MAX_LOOP][GlobalVariables.MAX_TOWER];
    private LinearLayout sectlayout[][] = new LinearLayout[GlobalVariables.MAX_LOOP][GlobalVariables.MAX_TOWER];
    /**
     * Per section, the number of sensors this tick that are not section-off, ignored or blocked;
     * zero means prediction treats the section as switched off.
     */
    private int predictivesctflag[][] = new int[GlobalVariables.MAX_LOOP][GlobalVariables.MAX_TOWER];
    /**
     * Loop seed-rate text, also tapped to open the rate wizard; ProcessLoopStatus writes the
     * population, "Loop Error" or "0".
     */
    public TextView mLoop_sdrate[] = new TextView[GlobalVariables.MAX_LOOP];
    private ImageView mLoop_sdrateimg[] = new ImageView[GlobalVariables.MAX_LOOP];
    /**
     * Loop sensitivity text; the one-second tick writes the current MyVar.mSens value or "OFF" for
     * 0.
     */
    private TextView mLoop_sens[] = new TextView[GlobalVariables.MAX_LOOP];
    private ImageView mLoop_sensimg[] = new ImageView[GlobalVariables.MAX_LOOP];
    /**
     * The button strip and the alarm strip take turns: the half-second tick shows the alarm strip
     * whenever any alarm message exists.
     */
    private LinearLayout buttonbanner, alarmbanner;
    private TextView malarmmsg;
    private ImageView malarmack;
    private ImageView malarmgoto;
    /**
     * Slot index of the alarm on screen, set by the half-second tick and passed to AlarmAck and
     * AlarmGoto when the strip is tapped.
     */
    private int malarmidx;
    /**
     * Set while the no-satellite GPS dialog has been shown; the one-second tick clears it once
     * satellites are seen, so the dialog can appear again on a later loss.
     */
    private boolean mGpsAlertFlag;
    /**
     * Seeds per unit area for each loop from the last ProcessLoopStatus run, or 0 when speed is
     * 0.5 or less; handed to the seed-rate wizard.
     */
    private int mPopSec[] = new int[GlobalVariables.MAX_LOOP];
    /**
     * Per loop and row, the largest SNR_* value reached during the current minute; the `<` checks
     * in ProcessLoopStatus only raise it, and the one-minute tick stores and clears it.
     */
    private int mSnrAlrmState[][] = new int[GlobalVariables.MAX_LOOP][GlobalVariables.MAX_SENSOR];
    private ImageView MakeLogg;
    /**
     * Shared by randInt and created in onCreate, so randInt must not run before onCreate.
     */
    private static Random rand;
    /**
     * Green-bar animation frame, 0 to 6, shared by all sensors so every green bar moves in step.
     */
    private int counter;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setting the layout right after super is needed because every findViewById below depends
        // on it.
        super.onCreate(savedInstanceState);
        Log.e(TAG, "+++ ON CREATE +++");

        setContentView(R.layout.newloop);
        // Volume keys on this screen adjust the music stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set Global Context
        MyVar = ((GlobalVariables) getApplicationContext());
        // Publishes this activity in shared state and records the screen sizes that the popup
        // sizes below are computed from.
        MyVar.mMainAct = this;
        MyVar.Display_width = DisplaySizeHelper.GetScreenWidth(this);
        MyVar.Display_height = DisplaySizeHelper.GetScreenHeight(this);
        MyVar.ActionBar_height = DisplaySizeHelper.GetActionBarHeight(this);

        // The generator must exist before randInt; the loop gives each loop/sensor pair its own
        // fixed base rate for the simulation.
        rand = new Random();
        for (int i = 0; i < GlobalVariables.MAX_LOOP; i++) {
            for (int j = 0; j < GlobalVariables.MAX_SENSOR; j++) {
                mRandSdRate[i][j] = randInt(100, 300);
            }
        }

        // ArrayAdapters to keep record of incoming Data
        MyVar.mWirelessArrayAdapter = new ArrayAdapter<String>(this, R.layout.message);
        MyVar.mLoopErrorArrayAdapter = new ArrayAdapter<String>(this, R.layout.message);
        MyVar.mEyeStrArrayAdapter = new ArrayAdapter<String>(this, R.layout.message);
        MyVar.mSeedCountArrayAdapter = new ArrayAdapter<String>(this, R.layout.message);

        // Settings are read here, before anything below or in the timers reads mSens, mSSIDSerial
        // or other saved values.
        MyVar.SaveVar = new SaveDataHelper(this, PREFS_NAME);
        MyVar.SaveVar.ReadData();

        // The Wi-Fi service is created only when none exists, and its message list is cleared
        // first.
        if (MyVar.mWifiService == null) {
            MyVar.mWirelessArrayAdapter.clear();
            MyVar.mWifiService = new WifiService(this);
        }

        // checkStoragePermission creates mFileService when it is missing, so it has to run before
        // the write_logg calls that follow.
        checkStoragePermission();

        // Starts the automatic error log with a CSV header, then a startup row; the header call
        // passes false for both FileService flags and the event row passes true.
        MyVar.mFileService.write_logg("Event,Loop,Var1,Var2,Date/Time Stamp", "AutoErrLogg.csv", false, false);
        MyVar.mFileService.write_logg("Startup,System, , ,", "AutoErrLogg.csv", true, true);
        MyVar.mAudioService = new AudioService(this);
        MyVar.mAudioService.playAudio(R.raw.beep1);
        // The USB accessory service is created only once; onResume and onDestroy call into it.
        if (MyVar.mUsbAccessoryService == null) {
            MyVar.mUsbAccessoryService = new UsbAccessoryService(this);
        }
        // Each loop gets a history buffer built with 60 and MAX_SENSOR; the one-minute tick adds
        // that minute's worst sensor states to it.
        for (int idx = 0; idx < GlobalVariables.MAX_LOOP; idx++) {
            MyVar.SnrHistoryLoop[idx] = new SnrFifoBufferHelper(60, GlobalVariables.MAX_SENSOR);
        }

        Wiz[0] = new WizardPopupsHelper(this, 0);
        Wiz[1] = new WizardPopupsHelper(this, 1);
        Wiz[2] = new WizardPopupsHelper(this, 2);
        // The alarm helper must exist before the timers start, since both the half-second and
        // one-second ticks use it.
        MyVar.AlarmSnr = new AlarmHelper(this);
        buttonbanner = (LinearLayout) findViewById(R.id.keybanner);
        alarmbanner = (LinearLayout) findViewById(R.id.alarmbanner);
        malarmmsg = (TextView) findViewById(R.id.alarmmsg);
        malarmack = (ImageView) findViewById(R.id.alarmack);
        // Acknowledges whichever alarm the half-second tick last put on the banner.
        malarmack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MyVar.AlarmSnr.AlarmAck(malarmidx);
            }
        });
        malarmgoto = (ImageView) findViewById(R.id.alarmgoto);
        // AlarmGoto gives the screen for the displayed alarm; a null result means no screen and
        // the tap does nothing.
        malarmgoto.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Class<?> GotoAct = MyVar.AlarmSnr.AlarmGoto(malarmidx);
                if (GotoAct != null) {
                    Intent intent = new Intent(MainActivity.this, GotoAct);
                    startActivity(intent);
                }
            }
        });
        looplayout[0] = (LinearLayout) findViewById(R.id.datalp1);
        looplayout[1] = (LinearLayout) findViewById(R.id.datalp2);
        looplayout[2] = (LinearLayout) findViewById(R.id.datalp3);

        // Speed and GPS use start from zero; the one-second tick sets them again from the chosen
        // speed source.
        MyVar.mSatSpeed = 0;
        MyVar.mMySpeed = 0;
        MyVar.mGpsEnable = false;

        // Tapping a loop's sensitivity field or icon calls singleshoot_alert with mode 1
        // (sensitivity wizard); the rate field and icon use mode 0 (seed-rate wizard); the last
        // argument is the loop index.
        mLoop_sens[0] = (TextView) findViewById(R.id.loop1sens);
        mLoop_sens[0].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                singleshoot_alert(MainActivity.this, 1, 0);
            }
        });
        mLoop_sensimg[0] = (ImageView) findViewById(R.id.loop1sensimg);
        mLoop_sensimg[0].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                singleshoot_alert(MainActivity.this, 1, 0);
            }
        });
        mLoop_sdrate[0] = (TextView) findViewById(R.id.loop1rate);
        mLoop_sdrate[0].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                singleshoot_alert(MainActivity.this, 0, 0);
            }
        });
        mLoop_sdrateimg[0] = (ImageView) findViewById(R.id.loop1rateimg);
        mLoop_sdrateimg[0].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                singleshoot_alert(MainActivity.this, 0, 0);
            }
        });

        mLoop_sens[1] = (TextView) findViewById(R.id.loop2sens);
        mLoop_sens[1].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                singleshoot_alert(MainActivity.this, 1, 1);
            }
        });
        mLoop_sensimg[1] = (ImageView) findViewById(R.id.loop2sensimg);
        mLoop_sensimg[1].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                singleshoot_alert(MainActivity.this, 1, 1);
            }
        });
        mLoop_sdrate[1] = (TextView) findViewById(R.id.loop2rate);
        mLoop_sdrate[1].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                singleshoot_alert(MainActivity.this, 0, 1);
            }
        });
        mLoop_sdrateimg[1] = (ImageView) findViewById(R.id.loop2rateimg);
        mLoop_sdrateimg[1].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                singleshoot_alert(MainActivity.this, 0, 1);
            }
        });

        mLoop_sens[2] = (TextView) findViewById(R.id.loop3sens);
        mLoop_sens[2].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                singleshoot_alert(MainActivity.this, 1, 2);
            }
        });
        mLoop_sensimg[2] = (ImageView) findViewById(R.id.loop3sensimg);
        mLoop_sensimg[2].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                singleshoot_alert(MainActivity.this, 1, 2);
            }
        });
        mLoop_sdrate[2] = (TextView) findViewById(R.id.loop3rate);
        mLoop_sdrate[2].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                singleshoot_alert(MainActivity.this, 0, 2);
            }
        });
        mLoop_sdrateimg[2] = (ImageView) findViewById(R.id.loop3rateimg);
        mLoop_sdrateimg[2].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                singleshoot_alert(MainActivity.this, 0, 2);
            }
        });

        ImageView ButtonImg;

        // Banner buttons open the setup and status screens; banners 7 to 9 open the seed-rate
        // wizard for loops 1 to 3 without the single-product warning.
        ButtonImg = (ImageView) findViewById(R.id.banner2);
        ButtonImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, EcuInfoActivity.class);
                startActivity(intent);
            }
        });

        ButtonImg = (ImageView) findViewById(R.id.banner3);
        ButtonImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SeedersetupActivity.class);
                startActivity(intent);
            }
        });

        ButtonImg = (ImageView) findViewById(R.id.banner4);
        ButtonImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tower setup screen is always opened for loop 0 from this button.
                Intent intent = new Intent(MainActivity.this, TowersetupActivity.class);
                intent.putExtra("loop", 0);
                startActivity(intent);
            }
        });

        ButtonImg = (ImageView) findViewById(R.id.banner5);
        ButtonImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, GpssetupActivity.class);
                startActivity(intent);
            }
        });

        ButtonImg = (ImageView) findViewById(R.id.banner6);
        ButtonImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, HistoryMapActivity.class);
                startActivity(intent);
            }
        });

        ButtonImg = (ImageView) findViewById(R.id.banner7);
        ButtonImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the loop's latest population from ProcessLoopStatus so the wizard starts
                // from the live value.
                Wiz[0].seedratewiz(MainActivity.this, mPopSec[0]);
            }
        });

        ButtonImg = (ImageView) findViewById(R.id.banner8);
        ButtonImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Wiz[1].seedratewiz(MainActivity.this, mPopSec[1]);
            }
        });

        ButtonImg = (ImageView) findViewById(R.id.banner9);
        ButtonImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Wiz[2].seedratewiz(MainActivity.this, mPopSec[2]);
            }
        });

        ButtonImg = (ImageView) findViewById(R.id.banner10);
        ButtonImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SeederstatusActivity.class);
                startActivity(intent);
            }
        });
        ButtonImg = (ImageView) findViewById(R.id.banner11);
        ButtonImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = MainActivity.this;
                CharSequence text = "You have Saved your Settings!";
                int duration = Toast.LENGTH_LONG;

                Toast toast = Toast.makeText(context, text, duration);
                toast.show();
                // Settings are written when the button is pressed, not only at the five-minute
                // backup or onStop.
                MyVar.SaveVar.WriteData();

            }
        });

        ButtonImg = (ImageView) findViewById(R.id.banner14);
        ButtonImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                default_alert(MainActivity.this);
            }
        });

        // OLD VERSION Popup in UI
        LayoutInflater oldversion_inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // 80% of screen width by 60% of the height below the action bar; a 1000 x 800 screen with
        // a 100 px bar gives 1000/10*8 = 800 by (800-100)*6/10 = 420.
        OldVersionPopupWin = new PopupWindow(
                oldversion_inflater.inflate(R.layout.oldversion_popup, null, false),
                MyVar.Display_width / 10 * 8, (MyVar.Display_height - MyVar.ActionBar_height) * 6 / 10, true);

        mOldVersionCont = (TextView) OldVersionPopupWin.getContentView().findViewById(R.id.accept);
        mOldVersionCont.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reprogramming needs storage access; without it the tap asks for permission with
                // request code 1 and the user must tap again after granting.
                if (MyVar.mFileService.mPermission) {
                    checkiappassword();
                } else {
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
                }
            }
        });
        mOldVersionCanc = (TextView) OldVersionPopupWin.getContentView().findViewById(R.id.cancel);
        mOldVersionCanc.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting mIAPflag to 0 is what stops the one-second tick from opening the popup
                // again.
                MyVar.mFileService.mIAPflag = 0;
                OldVersionPopupWin.dismiss();
            }
        });

        // Reprogram LoopBoard Popup in UI
        LayoutInflater reprog_inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        ReprogPopupWin = new PopupWindow(
                reprog_inflater.inflate(R.layout.reprogram_popup, null, false),
                MyVar.Display_width / 10 * 8, (MyVar.Display_height - MyVar.ActionBar_height) * 6 / 10, true);

        mReprogCont = (TextView) ReprogPopupWin.getContentView().findViewById(R.id.accept);
        mReprogCont.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MyVar.mFileService.mPermission) {
                    checkiappassword();
                } else {
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
                }
            }
        });
        mReprogCanc = (TextView) ReprogPopupWin.getContentView().findViewById(R.id.cancel);
        mReprogCanc.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MyVar.mFileService.mIAPflag = 0;
                ReprogPopupWin.dismiss();
            }
        });

        // String Display Popup in UI
        LayoutInflater string_inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // 60% of the width by 20% of the usable height; the same window carries every progress and
        // result message.
        StringPopupWin = new PopupWindow(string_inflater.inflate(R.layout.string_popup, null, false),
                MyVar.Display_width / 10 * 6, (MyVar.Display_height - MyVar.ActionBar_height) * 2 / 10, true);

        mStringPopupText = (TextView) StringPopupWin.getContentView().findViewById(R.id.stringpopuptext);

        mGpsAlertFlag = false;
        mSingleAlertFlag = false;
        mLocationAlertFlag = false;

        // Timers start only after every view and helper above is ready, because their first runs
        // touch them; all four share mTimerHandler on the main thread.
        startSecTimer();
        startMinTimer();
        startFiveMinTimer();
        startHalfSecTimer();

        // A saved sensitivity above the table length falls back to 1; with a table length of 10, a
        // saved 12 becomes 1.
        if (MyVar.mSens[0] > MyVar.mSensTbl.length) {
            MyVar.mSens[0] = 1;
        }
        if (MyVar.mSens[1] > MyVar.mSensTbl.length) {
            MyVar.mSens[1] = 1;
        }
        if (MyVar.mSens[2] > MyVar.mSensTbl.length) {
            MyVar.mSens[2] = 1;
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "++ ON START ++");
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        Log.e(TAG, "+ ON RESUME +");
        // Reconnects the USB accessory each time the screen returns; the visibility flag tells the
        // one-second tick to keep GPS running.
        MyVar.mUsbAccessoryService.ResumeAccessory();
        MyVar.mMyAppVisible = true;
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        Log.e(TAG, "- ON PAUSE -");
        // With the app hidden, the next one-second tick removes the GPS listeners and drops the
        // GPS service.
        MyVar.mMyAppVisible = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG, "-- ON STOP --");
        // Persists settings whenever the screen leaves view.
        MyVar.SaveVar.WriteData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The accessory is shut down before the process is killed, which also ends all timers and
        // shared state.
        MyVar.mUsbAccessoryService.DestroyAccessory();
        Process.killProcess(Process.myPid());
    }

    @Override
    public void onBackPressed() {
        // Back refreshes the storage permission state first, then shows the exit dialog with the
        // tag/version strings.
        checkStoragePermission();
        WizardPopupsHelper.exit_alert(TAG + "/" + VERSION, TAG + "_Error_" + VERSION, this);
    }

    /**
     * Checksums the sensor and row counts and each sensor's row and section for every loop, not
     * only the given one, so a layout change in any loop makes each loop rebuild once against its
     * own stored value; CRC32.update(int) uses only the low eight bits of each value.
     */
    private long CalculateTowerCRC32(int loop) {
        Checksum checksum = new CRC32();
        for (int i = 0; i < GlobalVariables.MAX_LOOP; i++) {
            checksum.update(MyVar.mSnrCnt[i]);
            checksum.update(MyVar.mRowCnt[i]);
            for (int j = 0; j < GlobalVariables.MAX_SENSOR; j++) {
                checksum.update(MyVar.snrrun[i][j]);
                checksum.update(MyVar.snrsct[i][j]);
            }
        }
        return checksum.getValue();
    }

    /**
     * Inclusive on both ends: randInt(85, 92) is nextInt(8) + 85, giving 85 to 92.
     */
    private static int randInt(int min, int max) {
        return rand.nextInt((max - min) + 1) + min;
    }

    /**
     * Paints each bar from its sensor state every half second; runs on the main thread through
     * mTimerHandler.
     */
    private Runnable halfsecupdate = new Runnable() {
        public void run() {

            for (int i = 0; i < GlobalVariables.MAX_LOOP; i++) {
                // Only rows up to mRowCnt are drawn, and a row's image stays null until
                // UpdateSectGraphic has built it.
                for (int j = 0; j < MyVar.mRowCnt[i]; j++) {
                    if (snrimg[i][j] != null) {
                        // Blank for no data, orange for every communication state, red for
                        // section-good, clean and block, black for ignored; every other state,
                        // such as SNR_GOOD, SNR_HIGH, SNR_LOW or SNR_SCT_FAIL, gets the green
                        // animation.
                        switch (MyVar.mSnrState[i][j]) {
                            case GlobalVariables.SNR_NODATA:
                                // BLANK
                                snrimg[i][j].setImageResource(R.drawable.blankbar);
                                break;
                            case GlobalVariables.SNR_GOOD_COMM:
                                snrimg[i][j].setImageResource(R.drawable.orangebar);
                                break;
                            case GlobalVariables.SNR_SCT_GOOD:
                                snrimg[i][j].setImageResource(R.drawable.redbar);
                                break;
                            case GlobalVariables.SNR_SCT_GOOD_COMM:
                                snrimg[i][j].setImageResource(R.drawable.orangebar);
                                break;
                            case GlobalVariables.SNR_CLEAN:
                                snrimg[i][j].setImageResource(R.drawable.redbar);
                                break;
                            case GlobalVariables.SNR_CLEAN_COMM:
                                snrimg[i][j].setImageResource(R.drawable.orangebar);
                                break;
                            case GlobalVariables.SNR_BLOCK:
                                snrimg[i][j].setImageResource(R.drawable.redbar);
                                break;
                            case GlobalVariables.SNR_BLOCK_COMM:
                                snrimg[i][j].setImageResource(R.drawable.orangebar);
                                break;
                            case GlobalVariables.SNR_SCT_FAIL_COMM:
                                snrimg[i][j].setImageResource(R.drawable.orangebar);
                                break;
                            case GlobalVariables.SNR_HIGH_COMM:
                                snrimg[i][j].setImageResource(R.drawable.orangebar);
                                break;
                            case GlobalVariables.SNR_LOW_COMM:
                                snrimg[i][j].setImageResource(R.drawable.orangebar);
                                break;
                            case GlobalVariables.SNR_COMM:
                                snrimg[i][j].setImageResource(R.drawable.orangebar);
                                break;
                            case GlobalVariables.SNR_IGNORE:
                                // Not Present
                                snrimg[i][j].setImageResource(R.drawable.blackbar);
                                break;
                            default:
                                // Other states cycle through the green bar animation
                                switch (counter) {
                                    case 0:
                                        snrimg[i][j].setImageResource(R.drawable.greenbar7);
                                        break;
                                    case 1:
                                        snrimg[i][j].setImageResource(R.drawable.greenbar6);
                                        break;
                                    case 2:
                                        snrimg[i][j].setImageResource(R.drawable.greenbar5);
                                        break;
                                    case 3:
                                        snrimg[i][j].setImageResource(R.drawable.greenbar4);
                                        break;
                                    case 4:
                                        snrimg[i][j].setImageResource(R.drawable.greenbar3);
                                        break;
                                    case 5:
                                        snrimg[i][j].setImageResource(R.drawable.greenbar2);
                                        break;
                                    case 6:
                                        snrimg[i][j].setImageResource(R.drawable.greenbar1);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                        }
                    }
                }
            }

            // Advancing once per tick, not per sensor, keeps all green bars on the same frame; the
            // counter wraps from 7 to 0.
            counter++;
            if (counter > 6) {
                counter = 0;
            }

            int alrmloop;
            // Scans the alarm slots from 0; the first non-empty message goes on the alarm strip
            // and its slot is kept for ack and goto, and only when every slot is empty does the
            // button strip stay in view.
            for (alrmloop = 0; alrmloop < AlarmHelper.MAX_ALARM_MSG; alrmloop++) {
                if (MyVar.AlarmSnr.AlarmMsg[alrmloop] == null) {
                    buttonbanner.setVisibility(View.VISIBLE);
                    alarmbanner.setVisibility(View.INVISIBLE);
                } else {
                    buttonbanner.setVisibility(View.INVISIBLE);
                    malarmmsg.setText(MyVar.AlarmSnr.AlarmMsg[alrmloop]);
                    alarmbanner.setVisibility(View.VISIBLE);
                    malarmidx = alrmloop;
                    break;
                }
            }

            // Re-posting at the end makes the tick periodic; startHalfSecTimer posts the first
            // run.
            mTimerHandler.postDelayed(halfsecupdate, 500);
        }
    };

    public void OldVersionPopupWindowUpdate() {
        // Each popup update shows its window centred over the main layout; the one-second tick
        // calls these for as long as mIAPflag holds the matching value.
        OldVersionPopupWin.showAtLocation((View) findViewById(R.id.main), Gravity.CENTER, 0, 0);
    }

    public void NoticePopupWindowUpdate() {
        ReprogPopupWin.showAtLocation((View) findViewById(R.id.main), Gravity.CENTER, 0, 0);
    }

    public void CompilePopupWindowUpdate() {
        StringPopupWin.showAtLocation((View) findViewById(R.id.main), Gravity.CENTER, 0, 0);
        // Shows which line of the update file is being compiled; the line number is refreshed on
        // every tick.
        mStringPopupText.setText(String.format("Compiling IAP File - Line %d", MyVar.mFileService.mIAPidx));
    }

    public void RebootPopupWindowUpdate() {
        StringPopupWin.showAtLocation((View) findViewById(R.id.main), Gravity.CENTER, 0, 0);
        mStringPopupText.setText("Waiting for ECU to REBOOT into Program Mode");
    }

    public void ProgPopupWindowUpdate() {
        StringPopupWin.showAtLocation((View) findViewById(R.id.main), Gravity.CENTER, 0, 0);
        // Progress is mIAPidx as a share of mIAPendidx; 250 of 1000 shows "25.00 % Complete".
        mStringPopupText.setText(String.format("Programming ECU- %.2f %% Complete",
                (float) (MyVar.mFileService.mIAPidx * 100) / (float) (MyVar.mFileService.mIAPendidx))); // Convert
                                                                                                        // into
                                                                                                        // Percentage.
    }

    public void DonePopupWindowUpdate() {
        StringPopupWin.showAtLocation((View) findViewById(R.id.main), Gravity.CENTER, 0, 0);
        mStringPopupText.setText(String.format("Programming ECU Complete!!!!\r\nCycle ECU power to continue",
                (float) (MyVar.mFileService.mIAPidx * 100) / (float) (MyVar.mFileService.mIAPendidx))); // Convert
                                                                                                        // into
                                                                                                        // Percentage.

    }

    public void FailPopupWindowUpdate() {
        StringPopupWin.showAtLocation((View) findViewById(R.id.main), Gravity.CENTER, 0, 0);
        mStringPopupText.setText(String.format("Programming ECU Failed....\r\nCycle Ecu power to try again",
                (float) (MyVar.mFileService.mIAPidx * 100) / (float) (MyVar.mFileService.mIAPendidx))); // Convert into
                                                                                                        // Percentage.

    }

    /***
     * This Timer updates all the UI data once per second
     */
    private Runnable onesecupdate = new Runnable() {
        // Runs once per second: update popups, connection, alarms, speed, loop processing, input
        // logic and diagnostics, in that order.
        public void run() {

            // Run from IAP Service if Active
            if (MyVar.mFileService.mIAPflag == 1) {
                if (MyVar.mLpVersion[0] > GlobalVariables.ECU_VERSION) {
                    OldVersionPopupWindowUpdate();
                } else {
                    // Rebooting or Ready to Reprogram
                    NoticePopupWindowUpdate();
                }
            } else if (MyVar.mFileService.mIAPflag == 2) {
                CompilePopupWindowUpdate();
            } else if (MyVar.mFileService.mIAPflag == 3) {
                RebootPopupWindowUpdate();
            } else if (MyVar.mFileService.mIAPflag == 4) {
                ProgPopupWindowUpdate();
            } else if (MyVar.mFileService.mIAPflag == 5) {
                DonePopupWindowUpdate();
            } else if (MyVar.mFileService.mIAPflag == 6) {
                FailPopupWindowUpdate();
            } else {
                StringPopupWin.dismiss();
            }

            /** Check For LEGEND WiFi only every 1 Second **/
            if (MyVar.mSSIDSerial.equals("911")) {
                // Set Test Loop Values
                setuploop();
            } else if (!MyVar.mWifiService.current_ssid.equals(SSID_PREFIX + MyVar.mSSIDSerial)) {
                MyVar.mWifiService.switchconnect(SSID_PREFIX + MyVar.mSSIDSerial);
            }

            // DC Input Voltage Alarm Logic. 10 - 15.75V allowed.
            if (((MyVar.mEcuInVolt) <= 15750) && ((MyVar.mEcuInVolt) >= 10000)) {

                MyVar.AlarmSnr.AlarmClear(AlarmHelper.ALARM_SYS_VOLTAGE, 1);
            } else {

                MyVar.AlarmSnr.AlarmUpdate(AlarmHelper.ALARM_SYS_VOLTAGE, MyVar.mEcuInVolt, 2);
            }

            // Neither TCP nor USB is talking to the ECU; right after a drop the loops stay on
            // screen, unchanged, while the counter climbs to 61, then the stored state takes the
            // dead value and the next tick hides the loops and raises the no-Wi-Fi alarm, about a
            // minute in all.
            if ((MyVar.mWifiService.mTcp_alive != 1) && (!MyVar.mUsbAccessoryService.EcuComm)) {
                if (mLastWiFiState == 1) {
                    if (mLastWiFiStateCnt > 60) {
                        mLastWiFiState = MyVar.mWifiService.mTcp_alive;
                    } else {
                        mLastWiFiStateCnt++;
                    }
                } else {
                    looplayout[0].setVisibility(View.INVISIBLE);
                    looplayout[1].setVisibility(View.INVISIBLE);
                    looplayout[2].setVisibility(View.INVISIBLE);
                    MyVar.AlarmSnr.AlarmUpdate(AlarmHelper.ALARM_SYS_NO_WIFI, 0, 2);
                }
            } else {
                // Connected by TCP or USB: the alarm clears and all three loops are processed; a
                // line goes into the wireless log only on the tick where TCP becomes alive after
                // not being alive.
                MyVar.AlarmSnr.AlarmClear(AlarmHelper.ALARM_SYS_NO_WIFI, 1);
                // UPDATE Seederloop GRAPHICS, from newer messages.
                ProcessLoopStatus(0);
                ProcessLoopStatus(1);
                ProcessLoopStatus(2);
                if ((mLastWiFiState != 1) && (MyVar.mWifiService.mTcp_alive == 1)) {
                    // "hh" is the 12-hour clock, so the logged time has no AM/PM marker.
                    CharSequence currentTime = DateFormat.format("hh:mm:ss @ dd-MM-yyyy", new Date().getTime());
                    MyVar.mWirelessArrayAdapter.add("New Connection  \t" + "date:" + currentTime);
                }
                mLastWiFiStateCnt = 0;
                mLastWiFiState = MyVar.mWifiService.mTcp_alive;
            }

            // KEEP UPDATING LOOP @ 1 SECOND RATE
            if (MyVar.mSens[0] == 0) mLoop_sens[0].setText("OFF");
            else mLoop_sens[0].setText(Integer.toString(MyVar.mSens[0]));
            if (MyVar.mSens[1] == 0) mLoop_sens[1].setText("OFF");
            else mLoop_sens[1].setText(Integer.toString(MyVar.mSens[1]));
            if (MyVar.mSens[2] == 0) mLoop_sens[2].setText("OFF");
            else mLoop_sens[2].setText(Integer.toString(MyVar.mSens[2]));

            // With the external work input on, input 8 and mPolarity decide the work state;
            // mPolarity true treats a high input as not working, false treats it as working, and
            // each change of mWsOn reloads all three work delays from mSeedDelay.
            if (MyVar.mExtWorkEn) {
                if (MyVar.mPolarity) {
                    if (MyVar.mSnrLogic[8] > 0) {
                        // Inactive Off
                        if (MyVar.mWsOn != true) {
                            MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
                            MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];
                            MyVar.mWorkDelay[2] = MyVar.mSeedDelay[2];
                        }
                        MyVar.mWsOn = true;
                    } else {
                        // Work ON (New state)
                        if (MyVar.mWsOn) {
                            MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
                            MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];
                            MyVar.mWorkDelay[2] = MyVar.mSeedDelay[2];
                        }
                        MyVar.mWsOn = false;
                    }
                } else {
                    if (MyVar.mSnrLogic[8] > 0) {
                        // Work ON (New state)
                        if (MyVar.mWsOn) {
                            MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
                            MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];
                            MyVar.mWorkDelay[2] = MyVar.mSeedDelay[2];
                        }
                        MyVar.mWsOn = false;
                    } else {
                        // Inactive Off
                        if (MyVar.mWsOn != true) {
                            MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
                            MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];
                            MyVar.mWorkDelay[2] = MyVar.mSeedDelay[2];
                        }
                        MyVar.mWsOn = true;
                    }
                }
            } else {
                // Without the work input the loop always counts as working and the delays are not
                // reloaded here.
                MyVar.mWsOn = true;
            }

            // Test speed is stored in hundredths, so 250 becomes "2.50"; Locale.US keeps the
            // decimal point that Float.valueOf expects.
            MyVar.mSeederTestSpeed = String.format(Locale.US, "%.2f", (double) (MyVar.mTestSpeed) / (100));

            // Any test speed above zero overrides every installed speed source.
            if ((MyVar.mSeederTestSpeed.length() > 0) && (Float.valueOf(MyVar.mSeederTestSpeed)) > 0) {
                MyVar.mMySpeed = Float.valueOf(MyVar.mSeederTestSpeed);
            } else if (MyVar.mSpdInstalled == 1) {
                // Source 1 scales sensor 9's rpm by mSpdCal, divides by 10^10 and multiplies by
                // 60; rpm 1000 with mSpdCal 5,000,000 gives 5e9 / 1e10 * 60 = 30.
                MyVar.mSnrSpeed = MyVar.mSnrRpm[9] * MyVar.mSpdCal;
                MyVar.mSnrSpeed = (float) (((MyVar.mSnrSpeed) / 10000000000.0));
                MyVar.mSnrSpeed = (float) (((MyVar.mSnrSpeed) * 60.0));
                MyVar.mMySpeed = MyVar.mSnrSpeed;
            } else if (MyVar.mSpdInstalled == 2) {
                MyVar.mMySpeed = MyVar.mGndSpeed;

            } else if (MyVar.mSpdInstalled == 3) {
                MyVar.mMySpeed = MyVar.mWheelSpeed;
            } else if (MyVar.mSpdInstalled == 4) {
                MyVar.mMySpeed = MyVar.mSatSpeed;
                if ((MyVar.mViewedSat != null)
                        && (Integer.valueOf(MyVar.mViewedSat) == 0)) {
                    MyVar.mGpsEnable = true;
                    if (!mGpsAlertFlag) {
                        gps_alert(MainActivity.this);
                    }
                } else {
                    mGpsAlertFlag = false;
                }
            } else {
                MyVar.mMySpeed = 0;
            }
            // Area rate from speed: speed * 100000 / 3600 * 1828.8 / 10^8, so a speed of 10 gives
            // 277.78 * 1828.8 / 10^8 = 0.00508 per second.
            MyVar.mMyHaPerSec = (float) ((float) ((float) (MyVar.mMySpeed * 100000.0) / 3600.0) * 1828.8);
            MyVar.mMyHaPerSec = (float) (MyVar.mMyHaPerSec / (100000000 * 1.0));

            // Each work delay counts down one per second to 0; while above 0, ProcessLoopStatus
            // leaves every sensor's state alone.
            if (MyVar.mWorkDelay[0] > 0) {
                MyVar.mWorkDelay[0]--;
            }
            if (MyVar.mWorkDelay[1] > 0) {
                MyVar.mWorkDelay[1]--;
            }
            if (MyVar.mWorkDelay[2] > 0) {
                MyVar.mWorkDelay[2]--;
            }

            // Each pressure flag equals (input > 0) XOR its mPsiLogic setting, for inputs 12 to
            // 15; input 1 with mPsiLogic false, or input 0 with mPsiLogic true, makes the flag
            // true.
            if (MyVar.mSnrLogic[12] > 0) {
                MyVar.mPsi[0] = (!MyVar.mPsiLogic[0]);
            } else {
                MyVar.mPsi[0] = MyVar.mPsiLogic[0];
            }

            if (MyVar.mSnrLogic[13] > 0) {
                MyVar.mPsi[1] = (!MyVar.mPsiLogic[1]);
            } else {
                MyVar.mPsi[1] = MyVar.mPsiLogic[1];
            }

            if (MyVar.mSnrLogic[14] > 0) {
                MyVar.mPsi[2] = (!MyVar.mPsiLogic[2]);
            } else {
                MyVar.mPsi[2] = MyVar.mPsiLogic[2];
            }

            if (MyVar.mSnrLogic[15] > 0) {
                MyVar.mPsi[3] = (!MyVar.mPsiLogic[3]);
            } else {
                MyVar.mPsi[3] = MyVar.mPsiLogic[3];
            }

            // A pressure alarm is raised only when that input is enabled and its flag is true,
            // otherwise it is cleared.
            if (MyVar.mPsiEnable[0] & MyVar.mPsi[0]) {
                MyVar.AlarmSnr.AlarmUpdate(AlarmHelper.ALARM_SNR_PSI1_ERR, MyVar.mSnrLogic[12], 30);
            } else {
                MyVar.AlarmSnr.AlarmClear(AlarmHelper.ALARM_SNR_PSI1_ERR, 2);
            }
            if (MyVar.mPsiEnable[1] & MyVar.mPsi[1]) {
                MyVar.AlarmSnr.AlarmUpdate(AlarmHelper.ALARM_SNR_PSI2_ERR, MyVar.mSnrLogic[13], 30);
            } else {
                MyVar.AlarmSnr.AlarmClear(AlarmHelper.ALARM_SNR_PSI2_ERR, 2);
            }
            if (MyVar.mPsiEnable[2] & MyVar.mPsi[2]) {
                MyVar.AlarmSnr.AlarmUpdate(AlarmHelper.ALARM_SNR_PSI3_ERR, MyVar.mSnrLogic[14], 30);
            } else {
                MyVar.AlarmSnr.AlarmClear(AlarmHelper.ALARM_SNR_PSI3_ERR, 2);
            }
            if (MyVar.mPsiEnable[3] & MyVar.mPsi[3]) {
                MyVar.AlarmSnr.AlarmUpdate(AlarmHelper.ALARM_SNR_PSI4_ERR, MyVar.mSnrLogic[15], 30);
            } else {
                MyVar.AlarmSnr.AlarmClear(AlarmHelper.ALARM_SNR_PSI4_ERR, 2);
            }

            // Initialize Location Data if Perms Enabled;
            if ((MyVar.mMyAppVisible != true) && (MyVar.mGpsService != null)) {
                // From API 24 on, a different NMEA listener field of GpsService is removed than on
                // older versions.
                if (Build.VERSION.SDK_INT >= 24) {
                    // SDK Nougat & Greater Use different Methods
                    MyVar.mGpsService.mLocationManager.removeNmeaListener(MyVar.mGpsService.mOnListener);
                    MyVar.mGpsService.mLocationManager.removeUpdates(MyVar.mGpsService.mLocationListener);
                } else {
                    MyVar.mGpsService.mLocationManager.removeNmeaListener(MyVar.mGpsService.mListener);
                    MyVar.mGpsService.mLocationManager.removeUpdates(MyVar.mGpsService.mLocationListener);
                }
                MyVar.mGpsService = null;
            } else if ((MyVar.mGpsService == null) && (mLocationAlertFlag != true)) {
                checkLocationPermission();
            }

            // Update Diagnostics Counts
            if (MyVar.mSeedCountArrayEnable) {
                String QryStr = "";
                for (int i = 0; i < MyVar.mSnrCnt[0]; i++) {
                    QryStr += String
                            .format("%d,", (int) (MyVar.mSeedCnt[0][i] * MyVar.mNormRatio[0][i]));
                }
                MyVar.mSeedCountArrayAdapter.add(QryStr);
            }

            mTimerHandler.postDelayed(onesecupdate, 1000);
        }
    };

    /***
     * This Timer updates all the UI data about once a minute
     */
    private Runnable oneminupdate = new Runnable() {
        // Runs once per minute: rolls the error counters, stores each sensor's worst state and
        // lets the alarm helper process its alarms.
        public void run() {

            // The shift happens every mErrHist+1 minutes; with mErrHist 5, minutes 1 to 5 raise
            // the count from 0 to 5 and minute 6 shifts, and a value of 0 or less shifts every
            // minute.
            if (mErrHistoryCount >= MyVar.mErrHist) {
                mErrHistoryCount = 0;
                // Loop 1- Shift history count and clear latest
                MyVar.mFwdTx[0][1] = MyVar.mFwdTx[0][0];
                MyVar.mFwdTx[0][0] = 0;
                MyVar.mRevTx[0][1] = MyVar.mRevTx[0][0];
                MyVar.mRevTx[0][0] = 0;
                MyVar.mFwdRx[0][1] = MyVar.mFwdRx[0][0];
                MyVar.mFwdRx[0][0] = 0;
                MyVar.mRevRx[0][1] = MyVar.mRevRx[0][0];
                MyVar.mRevRx[0][0] = 0;
                MyVar.mCrcErr[0][1] = MyVar.mCrcErr[0][0];
                MyVar.mCrcErr[0][0] = 0;
                // Loop 2- Shift history count and clear latest
                MyVar.mFwdTx[1][1] = MyVar.mFwdTx[1][0];
                MyVar.mFwdTx[1][0] = 0;
                MyVar.mRevTx[1][1] = MyVar.mRevTx[1][0];
                MyVar.mRevTx[1][0] = 0;
                MyVar.mFwdRx[1][1] = MyVar.mFwdRx[1][0];
                MyVar.mFwdRx[1][0] = 0;
                MyVar.mRevRx[1][1] = MyVar.mRevRx[1][0];
                MyVar.mRevRx[1][0] = 0;
                MyVar.mCrcErr[1][1] = MyVar.mCrcErr[1][0];
                MyVar.mCrcErr[1][0] = 0;
                // Loop 3- Shift history count and clear latest
                MyVar.mFwdTx[2][1] = MyVar.mFwdTx[2][0];
                MyVar.mFwdTx[2][0] = 0;
                MyVar.mRevTx[2][1] = MyVar.mRevTx[2][0];
                MyVar.mRevTx[2][0] = 0;
                MyVar.mFwdRx[2][1] = MyVar.mFwdRx[2][0];
                MyVar.mFwdRx[2][0] = 0;
                MyVar.mRevRx[2][1] = MyVar.mRevRx[2][0];
                MyVar.mRevRx[2][0] = 0;
                MyVar.mCrcErr[2][1] = MyVar.mCrcErr[2][0];
                MyVar.mCrcErr[2][0] = 0;
            } else {
                mErrHistoryCount++;
            }

            // This minute's worst states go into the loop's history before being reset to 0 for
            // the next minute.
            for (int i = 0; i < GlobalVariables.MAX_LOOP; i++) {
                MyVar.SnrHistoryLoop[i].add(mSnrAlrmState[i]);
                for (int j = 0; j < GlobalVariables.MAX_SENSOR; j++) {
                    mSnrAlrmState[i][j] = 0;
                }
            }

            MyVar.AlarmSnr.AlarmProcess();

            mTimerHandler.postDelayed(oneminupdate, 60000);
        }
    };

    /***
     * This Timer runs every five minutes, updates the wizard values and saves settings
     */
    private Runnable fiveminupdate = new Runnable() {
        // Runs every five minutes: optional auto-tuning of rate and sensitivity, then a settings
        // backup.
        public void run() {

            // Auto Recalculate Seed Rate every five minutes
            if (MyVar.mSMART) {

                if ((MyVar.mBadRun[0] == 0) && (MyVar.mLpCalRate[0] > 0) && (MyVar.mSens[0] > 0)) {
                    MyVar.mRateWiz[0] = Wiz[0].autoSetRate(0, MyVar.mLpCalRate[0]);
                    MyVar.mSens[0] = Wiz[0].autoSetSens(0);
                }
                if ((MyVar.mBadRun[1] == 0) && (MyVar.mLpCalRate[1] > 0) && (MyVar.mSens[1] > 0)) {
                    MyVar.mRateWiz[1] = Wiz[1].autoSetRate(1, MyVar.mLpCalRate[1]);
                    MyVar.mSens[1] = Wiz[1].autoSetSens(1);
                }
                if ((MyVar.mBadRun[2] == 0) && (MyVar.mLpCalRate[2] > 0) && (MyVar.mSens[2] > 0)) {
                    MyVar.mRateWiz[2] = Wiz[2].autoSetRate(2, MyVar.mLpCalRate[2]);
                    MyVar.mSens[2] = Wiz[2].autoSetSens(2);
                }
            }

            // Backup Global Variables every 5 minutes
            MyVar.SaveVar.WriteData();

            // Constantly updating
            mTimerHandler.postDelayed(fiveminupdate, 300000);
        }
    };

    /**
     * Removing pending callbacks first means a second call restarts the timer instead of running
     * it twice.
     */
    private void startHalfSecTimer() {
        mTimerHandler.removeCallbacks(halfsecupdate);
        mTimerHandler.postDelayed(halfsecupdate, 500);
    }

    private void startSecTimer() {
        mTimerHandler.removeCallbacks(onesecupdate);
        mTimerHandler.postDelayed(onesecupdate, 1000);
    }

    private void startMinTimer() {
        mTimerHandler.removeCallbacks(oneminupdate);
        mTimerHandler.postDelayed(oneminupdate, 60000);
    }

    private void startFiveMinTimer() {
        mTimerHandler.removeCallbacks(fiveminupdate);
        mTimerHandler.postDelayed(fiveminupdate, 300000);
    }

    /**
     * Created when the activity is constructed, on the main thread, so the Handler posts every
     * runnable to the main looper; the runnables above only use it when they run.
     */
    private final Handler mTimerHandler = new Handler();

    /**
     * Computes one loop's sensor states, section values, population and alarms from MyVar each
     * second; returns at once for a loop that is off, apart from hiding it.
     */
    private void ProcessLoopStatus(int loop) {

        if (MyVar.mSens[loop] > 0) {
            // Loop totals and the shared blk, hi and lo counters start at 0 on each call, so after
            // the call they describe only this loop.
            MyVar.mLoopSeedPerSec[loop] = 0;
            MyVar.mVarLoopSeedPerSec[loop] = 0;
            float mLoopSection[] = new float[GlobalVariables.MAX_TOWER];
            MyVar.blk = 0;
            MyVar.hi = 0;
            MyVar.lo = 0;
            looplayout[loop].setVisibility(View.VISIBLE);

            // Rebuilds the section views when the layout checksum differs from the one stored for
            // this loop.
            if (mCrcTowerLoop[loop] != CalculateTowerCRC32(loop)) {
                UpdateSectGraphic(loop);
            }

            // Mark rows without an assigned sensor as not present
            for (int j = 0; j < GlobalVariables.MAX_SENSOR; j++) {
                boolean found = false;
                for (int i = 0; i < MyVar.mSnrCnt[loop]; i++) {
                    if (MyVar.snrrun[loop][i] == j + 1) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    MyVar.mSnrState[loop][j] = GlobalVariables.SNR_IGNORE;
                }
            }

            // A reported ECU version other than ECU_VERSION raises the version alarm and skips
            // everything else for the loop, including its display and alarms; version 0 is treated
            // as matching.
            if ((MyVar.mLpVersion[0] != GlobalVariables.ECU_VERSION) && (MyVar.mLpVersion[0] != 0)) {
                MyVar.AlarmSnr.AlarmUpdate(AlarmHelper.ALARM_SYS_VERSION, MyVar.mLpVersion[0], 2);
            } else {
                MyVar.AlarmSnr.AlarmClear(AlarmHelper.ALARM_SYS_VERSION, 1);
                if ((MyVar.mLpMaxRate[loop] > 0) && (MyVar.mLpMinRate[loop] > 0)) {
                    // Run variance is held within 5 to 100 before use.
                    if (MyVar.mRunVariance > 100) // Reject outer limits
                        MyVar.mRunVariance = 100; // Clamp to upper limit
                    else if (MyVar.mRunVariance < 5) // Reject outer limits
                        MyVar.mRunVariance = 5; // Clamp to lower limit

                    // Normalized band is the midpoint of min and max rate, plus or minus half the
                    // variance; min 200, max 300, variance 20 gives 250 * 1.1 = 275 and 250 * 0.9
                    // = 225.
                    float mAvg = MyVar.mLpMinRate[loop] + (MyVar.mLpMaxRate[loop] - MyVar.mLpMinRate[loop]) / 2;
                    float mVarMax = (1 + ((float) MyVar.mRunVariance / 200));
                    float mVarMin = (1 - ((float) MyVar.mRunVariance / 200));

                    MyVar.mNormMaxRate[loop] = mAvg * mVarMax;
                    MyVar.mNormMinRate[loop] = mAvg * mVarMin;
                }
                // High and low thresholds are the per-sensor calibrated rate scaled by mRateHi or
                // mRateLo percent, by area rate and by 1/mRateWiz; 60000 over 60 sensors gives
                // 1000, mRateHi 20 gives 1200, times 0.00508 gives 6.096 seeds per second.
                float loopCalRatePerSec = MyVar.mLpCalRate[loop] / MyVar.mSnrCnt[loop];
                float calibratedRatePerSec = loopCalRatePerSec
                        * (float) ((100.0 + MyVar.mRateHi[loop]) / 100.0);
                float calibratedMHAPerSec = calibratedRatePerSec * MyVar.mMyHaPerSec;
                float thresholdHiRate = calibratedMHAPerSec / MyVar.mRateWiz[loop];
                
                float calibratedRatePerSec2 = loopCalRatePerSec
                        * (float) ((100.0 - MyVar.mRateLo[loop]) / 100.0);
                calibratedMHAPerSec = calibratedRatePerSec2 * MyVar.mMyHaPerSec;
                float thresholdLoRate = calibratedMHAPerSec / MyVar.mRateWiz[loop];

                // Only sensors mapped to a row (snrrun > 0) are processed.
                for (int i = 0; i < MyVar.mSnrCnt[loop]; i++) {

                    if (MyVar.snrrun[loop][i] > 0) {

                        // Calculate Normalized Output Rate
                        if ((MyVar.mLpMaxRate[loop] > 0)
                                && (MyVar.mLpMinRate[loop] > 0)
                                && (MyVar.mLpMaxRate[loop] > MyVar.mLpMinRate[loop])
                                && (MyVar.mSeedRate[loop][i] > (MyVar.mLpMinRate[loop] / 2))) {
                            MyVar.mVarSeedRate[loop][i] = ((MyVar.mSeedRate[loop][i] - MyVar.mLpMinRate[loop]) / (MyVar.mLpMaxRate[loop] - MyVar.mLpMinRate[loop]))
                                    * (MyVar.mNormMaxRate[loop] - MyVar.mNormMinRate[loop]) + MyVar.mNormMinRate[loop];
                        } else {
                            MyVar.mVarSeedRate[loop][i] = MyVar.mSeedRate[loop][i];
                        }

                        // Ratio of normalized to raw rate, 255 / 260 = 0.981 in the example; the
                        // seed-count diagnostics multiply counts by it.
                        MyVar.mNormRatio[loop][i] = MyVar.mVarSeedRate[loop][i] / MyVar.mSeedRate[loop][i];

                        MyVar.mVarLoopSeedPerSec[loop] += MyVar.mVarSeedRate[loop][i];
                        MyVar.mLoopSeedPerSec[loop] += MyVar.mSeedRate[loop][i];
                        mLoopSection[MyVar.snrsct[loop][i]] += MyVar.mVarSeedRate[loop][i];

                        // Order of tests: no data yet, then the mSnrIgnore flag (only sensors with
                        // it true go on), then a rate below the sensitivity table entry, then
                        // high, then low, then recovery; the rate tests run only once the work
                        // delay has reached 0.
                        if ((MyVar.mType[loop][i] == 0) && (MyVar.mSnrTime[loop][i] == 0)) {
                            // Type 00 and New Seeder - No Output
                            MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] = GlobalVariables.SNR_NODATA;
                        } else if (MyVar.mSnrIgnore[loop][i] != true) {
                            // Seeder is DISABLED no mater what
                            MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] = GlobalVariables.SNR_IGNORE;
                        } else {
                            // Status code if Eye error
                            if ((MyVar.mWorkDelay[loop] == 0) && (MyVar.mVarSeedRate[loop][i] < MyVar.mSensTbl[MyVar.mSens[loop]])) {
                                // A low rate with an eye reading above ATD_HIGH, LED level at
                                // least 8 and that eye's level at least 6 is marked SNR_CLEAN and
                                // counted as blocked.
                                if (((MyVar.mSnrAtd1[loop][i] > GlobalVariables.ATD_HIGH) && (MyVar.mLedLevel[loop][i] >= 8) && (MyVar.mEye1Level[loop][i] >= 6))
                                        || ((MyVar.mSnrAtd2[loop][i] > GlobalVariables.ATD_HIGH) && (MyVar.mLedLevel[loop][i] >= 8) && (MyVar.mEye2Level[loop][i] >= 6))) {
                                    MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] = GlobalVariables.SNR_CLEAN;
                                    MyVar.blk++;
                                    MyVar.mSnrDelay[loop][i] = 0;

                                } else if (MyVar.mSct[loop][MyVar.snrsct[loop][i]] == 1) {
                                    // Section disabled, rate low
                                    MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] = GlobalVariables.SNR_SCT_GOOD;
                                    MyVar.mSnrDelay[loop][i] = 0;
                                } else {
                                    // Section running, rate low
                                    MyVar.blk++;
                                    MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] = GlobalVariables.SNR_BLOCK;
                                    MyVar.mSnrDelay[loop][i] = 0;
                                }
                                // UPDATE SNRALRM ARRAY W/ TYPE
                                if (mSnrAlrmState[loop][MyVar.snrrun[loop][i] - 1] < GlobalVariables.SNR_BLOCK) {
                                    mSnrAlrmState[loop][MyVar.snrrun[loop][i] - 1] = GlobalVariables.SNR_BLOCK;
                                }

                            } else if ((MyVar.mWorkDelay[loop] == 0) && (MyVar.mMySpeed > 0.5) && (MyVar.mRateHi[loop] > 0)
                                    && (MyVar.mLpCalRate[loop] > 0) && (MyVar.mVarSeedRate[loop][i] > thresholdHiRate)) {

                                MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] = GlobalVariables.SNR_HIGH;
                                MyVar.hi++;
                                MyVar.mSnrDelay[loop][i] = 0;
                                // UPDATE SNRALRM ARRAY W/ TYPE
                                if (mSnrAlrmState[loop][MyVar.snrrun[loop][i] - 1] < GlobalVariables.SNR_HIGH) {
                                    mSnrAlrmState[loop][MyVar.snrrun[loop][i] - 1] = GlobalVariables.SNR_HIGH;
                                }

                            } else if ((MyVar.mWorkDelay[loop] == 0) && (MyVar.mMySpeed > 0.5) && (MyVar.mRateLo[loop] > 0)
                                    && (MyVar.mLpCalRate[loop] > 0) && (MyVar.mVarSeedRate[loop][i] < thresholdLoRate)) {

                                MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] = GlobalVariables.SNR_LOW;
                                MyVar.lo++;
                                MyVar.mSnrDelay[loop][i] = 0;
                                // UPDATE SNRALRM ARRAY W/ TYPE
                                if (mSnrAlrmState[loop][MyVar.snrrun[loop][i] - 1] < GlobalVariables.SNR_LOW) {
                                    mSnrAlrmState[loop][MyVar.snrrun[loop][i] - 1] = GlobalVariables.SNR_LOW;
                                }

                            } else if (MyVar.mWorkDelay[loop] == 0) {
                                if (MyVar.mSnrDelay[loop][i] > MyVar.mErrBuff) {
                                    if (MyVar.mSct[loop][MyVar.snrsct[loop][i]] == 1) {
                                        MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] = GlobalVariables.SNR_SCT_FAIL;
                                        // UPDATE SNRALRM ARRAY W/ TYPE
                                        if (mSnrAlrmState[loop][MyVar.snrrun[loop][i] - 1] < GlobalVariables.SNR_SCT_FAIL) {
                                            mSnrAlrmState[loop][MyVar.snrrun[loop][i] - 1] = GlobalVariables.SNR_SCT_FAIL;
                                        }
                                    } else {
                                        MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] = GlobalVariables.SNR_GOOD;
                                        // UPDATE SNRALRM ARRAY W/ TYPE
                                        if (mSnrAlrmState[loop][MyVar.snrrun[loop][i] - 1] < GlobalVariables.SNR_GOOD) {
                                            mSnrAlrmState[loop][MyVar.snrrun[loop][i] - 1] = GlobalVariables.SNR_GOOD;
                                        }
                                    }
                                } else {
                                    MyVar.mSnrDelay[loop][i]++;
                                    if ((MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] == GlobalVariables.SNR_CLEAN)
                                            || (MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] == GlobalVariables.SNR_BLOCK)) {
                                        MyVar.blk++;
                                    } else if (MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] == GlobalVariables.SNR_HIGH) {
                                        MyVar.hi++;
                                    } else if (MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] == GlobalVariables.SNR_LOW) {
                                        MyVar.lo++;
                                    }
                                }
                            }
                        }

                        // Status in General For each run
                        if (MyVar.mLpDataCnt[loop] == 0) {
                            if (((i == 0) && (MyVar.mLpFwdLast[loop] == 0)) || (MyVar.mLpFwdLast[loop] == (i + 1))) {
                                // Download Fwd
                                if (MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] == GlobalVariables.SNR_GOOD) {
                                    MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] = GlobalVariables.SNR_GOOD_COMM;
                                } else if (MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] == GlobalVariables.SNR_SCT_GOOD) {
                                    MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] = GlobalVariables.SNR_SCT_GOOD_COMM;
                                } else if (MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] == GlobalVariables.SNR_CLEAN) {
                                    MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] = GlobalVariables.SNR_CLEAN_COMM;
                                } else if (MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] == GlobalVariables.SNR_BLOCK) {
                                    MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] = GlobalVariables.SNR_BLOCK_COMM;
                                } else if (MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] == GlobalVariables.SNR_SCT_FAIL) {
                                    MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] = GlobalVariables.SNR_SCT_FAIL_COMM;
                                } else if (MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] == GlobalVariables.SNR_HIGH) {
                                    MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] = GlobalVariables.SNR_HIGH_COMM;
                                } else if (MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] == GlobalVariables.SNR_LOW) {
                                    MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] = GlobalVariables.SNR_LOW_COMM;
                                } else {
                                    MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] = GlobalVariables.SNR_COMM;
                                }

                            } else if (((i == (MyVar.mSnrCnt[loop] - 1)) && (MyVar.mLpRevLast[loop] == 0))
                                    || (MyVar.mLpRevLast[loop] == (MyVar.mSnrCnt[loop] - i))) {

                                // Download Rev
                                if (MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] == GlobalVariables.SNR_GOOD) {
                                    MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] = GlobalVariables.SNR_GOOD_COMM;
                                } else if (MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] == GlobalVariables.SNR_SCT_GOOD) {
                                    MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] = GlobalVariables.SNR_SCT_GOOD_COMM;
                                } else if (MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] == GlobalVariables.SNR_CLEAN) {
                                    MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] = GlobalVariables.SNR_CLEAN_COMM;
                                } else if (MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] == GlobalVariables.SNR_BLOCK) {
                                    MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] = GlobalVariables.SNR_BLOCK_COMM;
                                } else if (MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] == GlobalVariables.SNR_SCT_FAIL) {
                                    MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] = GlobalVariables.SNR_SCT_FAIL_COMM;
                                } else if (MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] == GlobalVariables.SNR_HIGH) {
                                    MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] = GlobalVariables.SNR_HIGH_COMM;
                                } else if (MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] == GlobalVariables.SNR_LOW) {
                                    MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] = GlobalVariables.SNR_LOW_COMM;
                                } else {
                                    MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] = GlobalVariables.SNR_COMM;
                                }

                            } else if ((i > MyVar.mLpFwdLast[loop]) &&
                                    (i < ((MyVar.mSnrCnt[loop] - MyVar.mLpRevLast[loop]) - 1))) {
                                // Set Shorted to LED off
                                MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] = GlobalVariables.SNR_NODATA;
                            }
                        }
                    }
                }

                // Section sums and prediction counts start from zero each second.
                for (int i = 0; i < GlobalVariables.MAX_TOWER; i++) {
                    MyVar.mSctDif[loop][i] = 0;
                    predictivesctflag[loop][i] = 0;
                }

                // Go through the array of Seeders
                for (int i = 0; i < MyVar.mSnrCnt[loop]; i++) {
                    // Each sensor's deviation from the loop mean in percent: a total of 600 over
                    // 60 sensors gives a mean of 10, so a sensor at 11 shows 10%; a loop total of
                    // 0.25 or less sets every deviation to 0.
                    if (MyVar.mVarLoopSeedPerSec[loop] > 0.25) {
                        float rateRatio = (MyVar.mVarSeedRate[loop][i] / (MyVar.mVarLoopSeedPerSec[loop] / MyVar.mSnrCnt[loop]));
                        MyVar.mSnrDif[loop][i] = (rateRatio * 100) - 100;
                    } else {
                        // Too little total flow, clear diff data
                        MyVar.mSnrDif[loop][i] = 0;
                    }
                    // A section's value is the sum of its sensors' deviations, not their average.
                    MyVar.mSctDif[loop][MyVar.snrsct[loop][i]] += MyVar.mSnrDif[loop][i];

                    if ((MyVar.snrrun[loop][i] > 0)
                            && (MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] != GlobalVariables.SNR_SCT_GOOD_COMM)
                            && (MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] != GlobalVariables.SNR_SCT_GOOD)
                            && (MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] != GlobalVariables.SNR_IGNORE)
                            && (MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] != GlobalVariables.SNR_BLOCK_COMM)
                            && (MyVar.mSnrState[loop][MyVar.snrrun[loop][i] - 1] != GlobalVariables.SNR_BLOCK)) {
                        predictivesctflag[loop][MyVar.snrsct[loop][i]]++;
                    }
                }

                // mSectType 0 marks every section on, 1 marks a section off when no sensor in it
                // was counted as running, and any other type leaves mSct as it was; sections
                // marked off get a grey overlay, the others a clear one.
                for (int i = 0; i < GlobalVariables.MAX_TOWER; i++) {
                    if (MyVar.mSectType == 0) { // Don't Predict
                        MyVar.mSct[loop][i] = 0;
                    } else if (MyVar.mSectType == 1) { // Prediction
                        if (predictivesctflag[loop][i] > 0) {
                            MyVar.mSct[loop][i] = 0;
                        } else {
                            MyVar.mSct[loop][i] = 1;
                        }
                    }
                    if (sectvar[loop][i] != null) {
                        if (MyVar.mSct[loop][i] == 1) {
                            sectlayout[loop][i].setBackgroundColor(0xAAAAAAAA);
                        } else {
                            sectlayout[loop][i].setBackgroundColor(0x00AAAAAA);
                        }
                        sectvar[loop][i].setText(String.format("%.1f%%", MyVar.mSctDif[loop][i]));
                    }
                }

                // Calculate popsec after all the program values are gathered.
                if (MyVar.mMySpeed > 0.5) { // With ground speed, find population per hectare
                    mPopSec[loop] = (int) (MyVar.mVarLoopSeedPerSec[loop] / MyVar.mMyHaPerSec);
                } else {
                    mPopSec[loop] = 0;
                }

                // The wizard factor scales the shown figure; after a reset it is 1, which shows
                // the raw population.
                float displayPop = mPopSec[loop] * MyVar.mRateWiz[loop];

                // Set Overall loop seed rate
                if (!MyVar.mSysunit) { // Metric
                    mLoop_sdrate[loop].setText(Integer.toString(Math.round(displayPop)));
                } else { // English
                    // Metric to English units for display
                    mLoop_sdrate[loop].setText(Integer.toString((int) (Math.round(displayPop * 0.892179))));
                }

                // The three branches differ only in their alarm IDs and mBadRun index; an overload
                // replaces the rate text set above with "Loop Error".
                if (loop == 0) { // Params for Loop 1
                    if (MyVar.mLpOverld[loop] > 0) {
                        MyVar.AlarmSnr.AlarmUpdate(AlarmHelper.ALARM_1_OVER_ERR, 1, 1);
                        mLoop_sdrate[loop].setText("Loop Error");
                    } else {
                        MyVar.AlarmSnr.AlarmClear(AlarmHelper.ALARM_1_OVER_ERR, 2);
                    }

                    // A comm alarm fires when no sensor reports data and the forward and reverse
                    // chain lengths do not add up to the input count; 60 inputs with 30 + 30 is
                    // fine, 20 + 30 raises it with 20.
                    if ((MyVar.mLpDataCnt[loop] == 0) && ((MyVar.mLpFwdLast[loop] + MyVar.mLpRevLast[loop]) != MyVar.mLpInpCnt[loop])) {
                        MyVar.AlarmSnr.AlarmUpdate(AlarmHelper.ALARM_1_COMM_ERR, MyVar.mLpFwdLast[loop], 5);
                    } else {
                        MyVar.AlarmSnr.AlarmClear(AlarmHelper.ALARM_1_COMM_ERR, 2);
                    }

                    // A blockage sets mBadRun, which keeps the five-minute auto-tuning away from
                    // this loop.
                    if (MyVar.blk > 0) {
                        MyVar.AlarmSnr.AlarmUpdate(AlarmHelper.ALARM_1_BLK_ERR, MyVar.blk, 5);
                        MyVar.mBadRun[0] = 1;
                    } else {
                        MyVar.AlarmSnr.AlarmClear(AlarmHelper.ALARM_1_BLK_ERR, 2);
                        MyVar.mBadRun[0] = 0;
                    }

                    if (MyVar.lo > 0) {
                        MyVar.AlarmSnr.AlarmUpdate(AlarmHelper.ALARM_1_LOW_ERR, MyVar.lo, 5);
                    } else {
                        MyVar.AlarmSnr.AlarmClear(AlarmHelper.ALARM_1_LOW_ERR, 2);
                    }
                    if (MyVar.hi > 0) {
                        MyVar.AlarmSnr.AlarmUpdate(AlarmHelper.ALARM_1_HIGH_ERR, MyVar.hi, 5);
                    } else {
                        MyVar.AlarmSnr.AlarmClear(AlarmHelper.ALARM_1_HIGH_ERR, 2);
                    }
                } else if (loop == 1) { // Params for Loop 2
                    if (MyVar.mLpOverld[loop] > 0) {
                        MyVar.AlarmSnr.AlarmUpdate(AlarmHelper.ALARM_2_OVER_ERR, 1, 1);
                        mLoop_sdrate[loop].setText("Loop Error");
                    } else {
                        MyVar.AlarmSnr.AlarmClear(AlarmHelper.ALARM_2_OVER_ERR, 2);
                    }

                    if ((MyVar.mLpDataCnt[loop] == 0) && ((MyVar.mLpFwdLast[loop] + MyVar.mLpRevLast[loop]) != MyVar.mLpInpCnt[loop])) {
                        MyVar.AlarmSnr.AlarmUpdate(AlarmHelper.ALARM_2_COMM_ERR, MyVar.mLpFwdLast[loop], 5);
                    } else {
                        MyVar.AlarmSnr.AlarmClear(AlarmHelper.ALARM_2_COMM_ERR, 2);
                    }

                    if (MyVar.blk > 0) {
                        MyVar.AlarmSnr.AlarmUpdate(AlarmHelper.ALARM_2_BLK_ERR, MyVar.blk, 5);
                        MyVar.mBadRun[1] = 1;
                    } else {
                        MyVar.AlarmSnr.AlarmClear(AlarmHelper.ALARM_2_BLK_ERR, 2);
                        MyVar.mBadRun[1] = 0;
                    }

                    if (MyVar.lo > 0) {
                        MyVar.AlarmSnr.AlarmUpdate(AlarmHelper.ALARM_2_LOW_ERR, MyVar.lo, 5);
                    } else {
                        MyVar.AlarmSnr.AlarmClear(AlarmHelper.ALARM_2_LOW_ERR, 2);
                    }
                    if (MyVar.hi > 0) {
                        MyVar.AlarmSnr.AlarmUpdate(AlarmHelper.ALARM_2_HIGH_ERR, MyVar.hi, 5);
                    } else {
                        MyVar.AlarmSnr.AlarmClear(AlarmHelper.ALARM_2_HIGH_ERR, 2);
                    }
                } else if (loop == 2) { // Params for Loop 3
                    if (MyVar.mLpOverld[loop] > 0) {
                        MyVar.AlarmSnr.AlarmUpdate(AlarmHelper.ALARM_3_OVER_ERR, 1, 1);
                        mLoop_sdrate[loop].setText("Loop Error");
                    } else {
                        MyVar.AlarmSnr.AlarmClear(AlarmHelper.ALARM_3_OVER_ERR, 2);
                    }

                    if ((MyVar.mLpDataCnt[loop] == 0) && ((MyVar.mLpFwdLast[loop] + MyVar.mLpRevLast[loop]) != MyVar.mLpInpCnt[loop])) {
                        MyVar.AlarmSnr.AlarmUpdate(AlarmHelper.ALARM_3_COMM_ERR, MyVar.mLpFwdLast[loop], 5);
                    } else {
                        MyVar.AlarmSnr.AlarmClear(AlarmHelper.ALARM_3_COMM_ERR, 2);
                    }

                    if (MyVar.blk > 0) {
                        MyVar.AlarmSnr.AlarmUpdate(AlarmHelper.ALARM_3_BLK_ERR, MyVar.blk, 5);
                        MyVar.mBadRun[2] = 1;
                    } else {
                        MyVar.AlarmSnr.AlarmClear(AlarmHelper.ALARM_3_BLK_ERR, 2);
                        MyVar.mBadRun[2] = 0;
                    }

                    if (MyVar.lo > 0) {
                        MyVar.AlarmSnr.AlarmUpdate(AlarmHelper.ALARM_3_LOW_ERR, MyVar.lo, 5);
                    } else {
                        MyVar.AlarmSnr.AlarmClear(AlarmHelper.ALARM_3_LOW_ERR, 2);
                    }
                    if (MyVar.hi > 0) {
                        MyVar.AlarmSnr.AlarmUpdate(AlarmHelper.ALARM_3_HIGH_ERR, MyVar.hi, 5);
                    } else {
                        MyVar.AlarmSnr.AlarmClear(AlarmHelper.ALARM_3_HIGH_ERR, 2);
                    }
                }

                // Update Every Second
                int mSectErr[] = new int[GlobalVariables.MAX_TOWER];
                for (int j = 0; j < MyVar.mSnrCnt[loop]; j++) {
                    if (MyVar.snrrun[loop][j] > 0) {
                        if (MyVar.mSnrState[loop][MyVar.snrrun[loop][j] - 1] != GlobalVariables.SNR_GOOD) {
                            mSectErr[MyVar.snrsct[loop][j]] += 1;
                        }
                    }
                }
                for (int sect = 0; sect < GlobalVariables.MAX_TOWER; sect++) {
                    if (secterrtxt[loop][sect] != null) {
                        if (mSectErr[sect] > 0) {
                            secterrimg[loop][sect].setVisibility(View.VISIBLE);
                            secterrtxt[loop][sect].setVisibility(View.VISIBLE);
                            // The error timer counts seconds while a section has errors and shows
                            // them as hh:mm:ss, so 3725 shows 01:02:05; it returns to 0 once the
                            // section is clear.
                            MyVar.mErrTimer[loop][sect]++;
                            secterrtxt[loop][sect].setText(String.format("%02d:%02d:%02d",
                                    (MyVar.mErrTimer[loop][sect] / (60 * 60)),
                                    (MyVar.mErrTimer[loop][sect] / 60 % 60), (MyVar.mErrTimer[loop][sect] % 60)));
                        } else {
                            secterrimg[loop][sect].setVisibility(View.INVISIBLE);
                            secterrtxt[loop][sect].setVisibility(View.INVISIBLE);
                            MyVar.mErrTimer[loop][sect] = 0;
                        }
                    }
                }
                // With GPS logging on, each loop appends one row per second to its own file,
                // GPSLoggLoop1.csv to GPSLoggLoop3.csv.
                if (MyVar.mLogGPSEn) {
                    String fileName = String.format("GPSLoggLoop%d.csv", (loop + 1));
                    WriteGPSLogg(loop, fileName);
                }
            }

            // DETERMINE IF THE LOOP SHOULD BE TURNOFF DUE TO DELAY AND 100% ALARM
            if (MyVar.blk >= MyVar.mSnrCnt[loop]) {
                MyVar.mLoopSleep[loop]++;
            } else {
                MyVar.mLoopSleep[loop] = 0;
            }

            // Auto turn-off needs a delay of at least 15; with 15 the loop switches off after 900
            // seconds fully blocked, by setting its sensitivity to 0.
            if ((MyVar.mTurnOffDelay >= 15) && (MyVar.mLoopSleep[loop] >= (MyVar.mTurnOffDelay * 60))) {
                MyVar.mSens[loop] = 0;
            }

        } else { // LOOP is TURNED OFF
            // An off loop is hidden, its rate shows 0, and its sleep count starts over.
            MyVar.mLoopSleep[loop] = 0;
            looplayout[loop].setVisibility(View.INVISIBLE);
            mLoop_sdrate[loop].setText("0");
        }
    }

    /**
     * Sets one section's overlay colour for the current mSectType; types 2 and 3 both follow mSct,
     * grey when it is 1 and clear otherwise.
     */
    void UpdateSectOverlay(int loop, int i) {
        if (MyVar.mSectType == 0) { // Don't Predict
            sectlayout[loop][i].setBackgroundColor(0x00AAAAAA);
        } else if (MyVar.mSectType == 1) { // Prediction
            if (predictivesctflag[loop][i] > 0) {
                sectlayout[loop][i].setBackgroundColor(0x00AAAAAA);
            } else {
                sectlayout[loop][i].setBackgroundColor(0xAAAAAAAA);
            }
        } else if (MyVar.mSectType == 2) { // Force On
            if (MyVar.mSct[loop][i] == 1) {
                sectlayout[loop][i].setBackgroundColor(0xAAAAAAAA);
            } else {
                sectlayout[loop][i].setBackgroundColor(0x00AAAAAA);
            }
        } else if (MyVar.mSectType == 3) { // Force Off
            if (MyVar.mSct[loop][i] == 1) {
                sectlayout[loop][i].setBackgroundColor(0xAAAAAAAA);
            } else {
                sectlayout[loop][i].setBackgroundColor(0x00AAAAAA);
            }
        }
    }

    /**
     * Rebuilds a loop's section views from its row-to-sensor map and refreshes every view
     * reference held in the arrays above.
     */
    void UpdateSectGraphic(int currentloop) {
        LinearLayout mProgramSection;
        int currentsect;
        LinearLayout.LayoutParams mSectParms;
        // Storing the checksum first stops ProcessLoopStatus from rebuilding again on the next
        // tick.
        mCrcTowerLoop[currentloop] = CalculateTowerCRC32(currentloop);

        // Rows without a matching sensor keep the section of the last match
        int lastsect = 0;
        // For each row, slot 0 gets the 1-based index of the last sensor mapped to it (0 if none)
        // and slot 1 gets its section, or the section of the previous mapped row; snrrun {1, 2, 4}
        // with sections {0, 0, 1} and 4 rows gives [1,0], [2,0], [0,0], [3,1].
        for (int i = 1; i <= MyVar.mRowCnt[currentloop]; i++) {
            MyVar.sctrow[currentloop][i - 1][0] = 0;
            MyVar.sctrow[currentloop][i - 1][1] = 0;
            for (int j = 0; j < GlobalVariables.MAX_SENSOR; j++) {
                if (MyVar.snrrun[currentloop][j] == i) {
                    lastsect = MyVar.snrsct[currentloop][j];
                    MyVar.sctrow[currentloop][i - 1][0] = j + 1;
                }
            }
            MyVar.sctrow[currentloop][i - 1][1] = lastsect;
        }

        // Finds datalp1 to datalp3 by name, the same containers as looplayout, and empties them
        // before rebuilding.
        mProgramSection = (LinearLayout) findViewById(getResources().getIdentifier("datalp"
                + (currentloop + 1), "id", getPackageName()));
        mProgramSection.removeAllViews();
        int j = 0;
        // Each pass builds one frame for a run of consecutive rows in the same section, so the
        // example above gives one frame of three rows for section 0 and one of one row for section
        // 1; a section that shows up again later replaces the view references stored for it.
        while (j < MyVar.mRowCnt[currentloop]) {

            currentsect = MyVar.sctrow[currentloop][j][1];

            // Set Frame to Stack Text on Top of Colored Bar
            FrameLayout mFrame = new FrameLayout(this);
            // Create Section LinearLayout Outer Frame to hold Sensor Bars and Errors
            LinearLayout mSect = new LinearLayout(this);
            // This layout becomes the section's overlay; it is added to the frame last, so it
            // draws on top and receives the taps.
            sectlayout[currentloop][currentsect] = mSect;
            // Set Orientation of section to be vertical
            sectlayout[currentloop][currentsect].setOrientation(LinearLayout.VERTICAL);
            // Set Background Color
            sectlayout[currentloop][currentsect].setBackgroundColor(0xAAAAAAAA);

            // Section overlay fills the whole frame
            sectlayout[currentloop][currentsect].setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            // The zoom screen gets the first row of the group and the loop number.
            final int currentsnr = j;
            sectlayout[currentloop][currentsect].setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, ZoomViewActivity.class);
                    intent.putExtra("sensor", currentsnr);
                    intent.putExtra("loop", currentloop);
                    startActivity(intent);
                }
            });

            LinearLayout mBox = new LinearLayout(this);
            mBox.setOrientation(LinearLayout.VERTICAL);

            // Weights 1, 1, 3 and 1 for the number, variance, bar strip and error rows give the
            // bars half the section height.
            LinearLayout.LayoutParams mTextParms = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
            mTextParms.setMargins(0, 0, 0, 2);

            // Section Number UI Block
            TextView mSectInfo = new TextView(this);
            mSectInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.text_xsmall));
            mSectInfo.setText(Integer.toString(currentsect + 1));
            mSectInfo.setTextColor(Color.WHITE);
            mSectInfo.setTypeface(mSectInfo.getTypeface(), Typeface.BOLD);
            mSectInfo.setBackgroundColor(0xFF179445);
            mSectInfo.setGravity(Gravity.CENTER);
            mSectInfo.setLayoutParams(mTextParms);
            mBox.addView(mSectInfo);

            // Section Variance UI Block
            mTextParms = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);

            TextView mSectVar = new TextView(this);
            sectvar[currentloop][currentsect] = mSectVar;
            mSectVar.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.text_xsmall));
            mSectVar.setText("0%");
            mSectVar.setTextColor(Color.WHITE);
            mSectVar.setTypeface(mSectVar.getTypeface(), Typeface.BOLD);
            mSectVar.setBackgroundColor(0xFF699BD0);
            mSectVar.setGravity(Gravity.CENTER);
            mSectVar.setLayoutParams(mTextParms);
            mBox.addView(mSectVar);

            // SENSOR BAR BLOCK- In middle of sect
            mTextParms = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 3);
            // Section Color Bar Options. Linear Layout will hold Seed Rate Sensor Color Bars.
            LinearLayout mSnr = new LinearLayout(this);
            mSnr.setBackgroundColor(0xFF999999); // Gray in Background
            mSnr.setLayoutParams(mTextParms);

            // Counts the section's rows; used below as the frame weight so each section's width
            // matches its row count.
            MyVar.sctsize[currentloop][currentsect] = 0;
            do {
                ImageView mImg = new ImageView(this);
                mSectParms = new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.MATCH_PARENT, 1);
                // Each row gets an image, and its state is reset to SNR_GOOD if a sensor is mapped
                // or SNR_NODATA if not, so a rebuild clears earlier states.
                snrimg[currentloop][j] = mImg;
                if (MyVar.sctrow[currentloop][j][0] > 0) {
                    MyVar.mSnrState[currentloop][j] = GlobalVariables.SNR_GOOD;
                } else {
                    MyVar.mSnrState[currentloop][j] = GlobalVariables.SNR_NODATA;
                }
                mImg.setPadding(1, 0, 1, 0);
                mImg.setAdjustViewBounds(true);
                mImg.setScaleType(ImageView.ScaleType.FIT_XY);
                mImg.setLayoutParams(mSectParms);
                mSnr.addView(mImg);
                j++;
                MyVar.sctsize[currentloop][currentsect]++;
            } while ((j < MyVar.mRowCnt[currentloop]) && (currentsect == MyVar.sctrow[currentloop][j][1]));

            // set Width Based on Number of Rows in this Section
            mSectParms = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,
                    MyVar.sctsize[currentloop][currentsect]);
            mSectParms.setMargins(2, 2, 2, 2);
            mFrame.setLayoutParams(mSectParms);

            mBox.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            mBox.addView(mSnr);

            // SECT ERROR BLOCK - At Bottom of sect
            LinearLayout mSectErr = new LinearLayout(this);
            mSectParms = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
            mSectErr.setBackgroundColor(0xFF699BD0);
            mSectErr.setVisibility(View.VISIBLE);
            mSectErr.setLayoutParams(mSectParms);

            ImageView mImg = new ImageView(this);
            // Error icon and timer text split the bottom strip 2 to 7.
            mSectParms = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT, 2);
            secterrimg[currentloop][currentsect] = mImg;
            mImg.setImageResource(R.drawable.iconx);
            mImg.setAdjustViewBounds(true);
            mImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mImg.setLayoutParams(mSectParms);
            mSectErr.addView(mImg);

            TextView mSectErrorTimer = new TextView(this);
            mSectParms = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT, 7);
            secterrtxt[currentloop][currentsect] = mSectErrorTimer;
            mSectErrorTimer.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.text_xsmall));
            // Placeholder until the next ProcessLoopStatus run sets the real time or hides the
            // text.
            mSectErrorTimer.setText("23:59:59");
            mSectErrorTimer.setTextColor(Color.WHITE);
            mSectErrorTimer.setGravity(Gravity.CENTER);
            mSectErrorTimer.setLayoutParams(mSectParms);
            mSectErr.addView(mSectErrorTimer);
            mBox.addView(mSectErr);
            // Content goes in first and the overlay second, so the grey overlay covers the bars
            // when a section is marked off.
            mFrame.addView(mBox);
            mFrame.addView(mSect);
            mProgramSection.addView(mFrame);
        }
    }

    /**
     * Writes the location then each sensor's normalized rate to three decimals, comma-terminated,
     * then CRLF, for example "loc,255.000,248.500,\r\n".
     */
    private void WriteGPSLogg(int loop, String logg_filename) {
        String tmp = "";

        tmp += MyVar.mLocation + ",";

        for (int i = 0; i < MyVar.mSnrCnt[loop]; i++) {
            tmp += String.format("%.3f", MyVar.mVarSeedRate[loop][i]) + ",";
        }
        tmp += "\r\n";

        MyVar.mFileService.write_var(tmp, logg_filename);
    }

    /**
     * Fakes a live ECU for the one-second tick: TCP alive, voltage 12000 to 12500 (inside the
     * alarm band), three 60-sensor loops and fixed pressure inputs.
     */
    private void setuploop() {
        MyVar.mWifiService.rssi_percentage = randInt(85, 92);
        MyVar.mWifiService.mTcp_alive = 1;
        MyVar.mEcuInVolt = randInt(12000, 12500);
        MyVar.mEcuRegVolt = randInt(3100, 3300);
        MyVar.mEcuTemp = 45;
        MyVar.mWifiTx++;
        MyVar.mWifiTXMark = 0;
        MyVar.mWifiRx++;
        loopsim(0, 60, COMM_ERR, 50);
        loopsim(1, 60, COMM_ERR, 50);
        loopsim(2, 60, COMM_ERR, 50);
        // Pressure inputs 12 to 14 are set to 1 and 15 to 0.
        MyVar.mSnrLogic[13] = MyVar.mSnrLogic[14] = 1;
        MyVar.mSnrLogic[12] = 1;
        MyVar.mSnrLogic[15] = 0;
    }

    /**
     * Fills one loop with simulated sensors; the load value uses the full count, which is halved
     * when mLpType is 1 (60 becomes 30).
     */
    private void loopsim(int loop, int snrcnt, int snrerr, int mTol) {
        // SetupSim
        MyVar.mLpVersion[loop] = GlobalVariables.ECU_VERSION;
        MyVar.mLpAmp[loop] = 85 * snrcnt;
        if (MyVar.mLpType[loop] == 1) {
            snrcnt = snrcnt / 2;
        }

        // With snrerr > 0 no sensor reports data and both chains stop at snrerr, so
        // ProcessLoopStatus shows a break; otherwise every count equals snrcnt and no break
        // appears.
        if (snrerr > 0) {
            // LOOP ERROR TEST
            MyVar.mSnrCnt[loop] = snrcnt;
            MyVar.mLpSnrCnt[loop] = snrcnt;
            MyVar.mLpInpCnt[loop] = snrcnt;
            MyVar.mLpDataCnt[loop] = 0;
            MyVar.mLpFwdLast[loop] = snrerr;
            MyVar.mLpRevLast[loop] = snrerr;
        } else {
            MyVar.mLpRevLast[loop] = MyVar.mLpFwdLast[loop] = MyVar.mLpDataCnt[loop] = MyVar.mSnrCnt[loop] = MyVar.mLpSnrCnt[loop] = MyVar.mLpInpCnt[loop] = snrcnt;
        }

        for (int i = 0; i < snrcnt; i++) {
            // Sensors numbered above snrerr and up to snrcnt-snrerr get no data; snrcnt 60 with
            // snrerr 5 blanks sensors 6 to 55.
            if ((snrerr > 0) && (((i + 1) > snrerr) && ((i + 1) <= (snrcnt - snrerr)))) {
                // Seed Misses and LOOP ERROR
                MyVar.mType[loop][i] = 0;
                MyVar.mSnrTime[loop][i] = 0;
            } else {
                // INITIAL SEED RATE
                MyVar.mSeedRate[loop][i] = randInt(mRandSdRate[loop][i],
                        mRandSdRate[loop][i] + (mRandSdRate[loop][i] / (100 / mTol)));
                // SIMULATED SEED RATE
                MyVar.mType[loop][i] = 1;
                MyVar.mSnrSw[loop][i] = 9;
                MyVar.mSnrHw[loop][i] = 3;
                // Seed counts and run time keep growing by one tick's worth each second.
                MyVar.mSeedCnt[loop][i] += MyVar.mSeedRate[loop][i];
                MyVar.mSnrVin[loop][i] = 125 - i;
                MyVar.mSnrTemp[loop][i] = 45;
                MyVar.mSnrVreg[loop][i] = 33;
                MyVar.mSnrTime[loop][i]++;
                // EYE LEVEL SETTINGS
                MyVar.mSnrAtd1[loop][i] = 3750;
                MyVar.mSnrAtd2[loop][i] = 4750;
                MyVar.mLedLevel[loop][i] = 3;
                MyVar.mEye1Level[loop][i] = 3;
                MyVar.mEye2Level[loop][i] = 4;
                MyVar.mSnrSerial[loop][i] = (i * 100) + 100000;
            }
        }
    }

    /**
     * Explains location use before asking; Agree clears the flag and requests fine location with
     * code 2, answered in onRequestPermissionsResult.
     */
    public void location_alert(Context act) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setMessage("This app collects location data to enable ground speed monitoring even when the app is closed or not in use.");
        builder.setCancelable(false);
        builder.setPositiveButton("Agree", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mLocationAlertFlag = false; // Reset this anyway on action
                ActivityCompat.requestPermissions((Activity) act,
                        new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION }, 2);
            }
        });
        builder.setNegativeButton("Reject", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // mLocationAlertFlag stays set: a refusal stands, and the timer asks no more
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        // The flag is set before showing so the next one-second tick does not open a second
        // dialog.
        mLocationAlertFlag = true; // Set while the dialog is showing, and kept after Reject
        alert.show();
    }

    /**
     * Mode 0 opens the seed-rate wizard with the loop's current population and mode 1 the
     * sensitivity wizard; the warning appears until the user answers Yes once, and No leaves it
     * armed.
     */
    public void singleshoot_alert(final Context activity, final int mode, final int index) {
        if (mSingleAlertFlag != true) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage("This automated setup feature will not work correctly\n"
                    + " If multiple products are present in a single airstream.\n"
                    + " Are you sure you want to continue?");
            builder.setCancelable(false);
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    mSingleAlertFlag = true; // Set Flag, and don't
                    // show this again
                    if (mode == 0) {
                        Wiz[index].seedratewiz(activity, mPopSec[index]);
                    } else if (mode == 1) {
                        Wiz[index].senswiz(activity);
                    }
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            if (mode == 0) {
                Wiz[index].seedratewiz(activity, mPopSec[index]);
            } else if (mode == 1) {
                Wiz[index].senswiz(activity);
            }
        }
    }

    /**
     * Yes takes the serial from the strongest network by cutting off the prefix, and the next
     * one-second tick connects to it; mBestSSID must be at least as long as the prefix.
     */
    private void wifi_wiz(Context activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("Would you like to automatically connect to a Legend Ecu?");
        builder.setCancelable(false);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                MyVar.mSSIDSerial = MyVar.mBestSSID.substring(SSID_PREFIX.length());
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The flag is set as soon as the dialog is built so the one-second tick shows it only once per
     * loss of satellites; Continue checks the location permission again.
     */
    private void gps_alert(Context activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        mGpsAlertFlag = true;
        builder.setMessage("You have selected Tablet GPS Speed but have no GPS Signal \n"
                + " Check if the Location Service is enabled");
        builder.setCancelable(false);
        builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                checkLocationPermission();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Yes resets each loop's wizard factor and sensitivity to 1 and zeroes min and max rate, which
     * turns off rate normalization until they are set again; nothing is saved until the next
     * WriteData.
     */
    private void default_alert(Context activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("Are you sure you want to Reset these settings?");
        builder.setCancelable(false);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Reset Default Settings
                for (int i = 0; i < GlobalVariables.MAX_LOOP; i++) {
                    MyVar.mRateWiz[i] = 1;
                    MyVar.mSens[i] = 1;
                    MyVar.mLpMaxRate[i] = MyVar.mLpMinRate[i] = 0;
                }
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Inflates the menu whose items onOptionsItemSelected handles.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_actions, menu);
        return true;
    }

    /**
     * Handles menu picks; each handled item returns true and unknown items return false.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.wifiwiz:
            // mBestSSID is null until a scan has found a matching network, so a toast is shown
            // instead.
            if (MyVar.mBestSSID != null) {
                wifi_wiz(MainActivity.this);
            } else {
                CharSequence text = "No WiFi Found. Please Wait a few minutes";
                int duration = Toast.LENGTH_SHORT;

                Toast toast = Toast.makeText(MainActivity.this, text, duration);
                toast.show();
            }
            return true;
        case R.id.setupwiz:
            Wiz[0].setupwiz(1, 0, 0);
            return true;
        case R.id.snrdatamsg:
            // Writes a header row to SensorData.csv, then one row per sensor for loops 1 and 2
            // only; input and regulator voltage are divided by 10 (125 gives 12.5) and run time by
            // 10000 (36000 gives 3.6000).
            MyVar.mFileService.write_logg(
                    "Loop,Sensor,Seedrate,Seedcount,Eye1ATD,Eye2ATD,LedCal,Eye1Cal,"
                            + "Eye2Cal,Software,Hardware,Type,InputVolt,RegulatorVolt,Temperature,"
                            + "RunTime", "SensorData.csv", false, false);
            for (int i = 0; i < MyVar.mSnrCnt[0]; i++) {
                MyVar.mFileService.write_logg(
                        String.format("1,%d,%.3f,%d,%d,%d,%d,%d,%d,%d,%d,%d,%.1f,%.1f,%d,%.4f", (i + 1),
                                MyVar.mVarSeedRate[0][i], MyVar.mSeedCnt[0][i],
                                MyVar.mSnrAtd1[0][i], MyVar.mSnrAtd2[0][i], MyVar.mLedLevel[0][i],
                                MyVar.mEye1Level[0][i], MyVar.mEye2Level[0][i],
                                MyVar.mSnrSw[0][i], MyVar.mSnrHw[0][i], MyVar.mType[0][i],
                                (float) (MyVar.mSnrVin[0][i] / 10.0), (float) (MyVar.mSnrVreg[0][i] / 10.0),
                                MyVar.mSnrTemp[0][i], (float) (MyVar.mSnrTime[0][i] / 10000.0)),
                        "SensorData.csv", true, false);
            }
            for (int i = 0; i < MyVar.mSnrCnt[1]; i++) {
                MyVar.mFileService.write_logg(
                        String.format("2,%d,%.3f,%d,%d,%d,%d,%d,%d,%d,%d,%d,%.1f,%.1f,%d,%.4f", (i + 1),
                                MyVar.mVarSeedRate[1][i], MyVar.mSeedCnt[1][i],
                                MyVar.mSnrAtd1[1][i], MyVar.mSnrAtd2[1][i], MyVar.mLedLevel[1][i],
                                MyVar.mEye1Level[1][i], MyVar.mEye2Level[1][i],
                                MyVar.mSnrSw[1][i], MyVar.mSnrHw[1][i], MyVar.mType[1][i],
                                (float) (MyVar.mSnrVin[1][i] / 10.0), (float) (MyVar.mSnrVreg[1][i] / 10.0),
                                MyVar.mSnrTemp[1][i], (float) (MyVar.mSnrTime[1][i] / 10000.0)),
                        "SensorData.csv", true, false);
            }
            return true;
        case R.id.seedersetup:
            Intent intent = new Intent(this, SeedersetupActivity.class);
            startActivity(intent);
            return true;
        case R.id.ecusetup:
            Intent ecuintent = new Intent(this, EcuInfoActivity.class);
            startActivity(ecuintent);
            return true;
        case R.id.gpssetup:
            Intent gpsintent = new Intent(this, GpssetupActivity.class);
            startActivity(gpsintent);
            return true;
        case R.id.history1:
            Intent hist1intent = new Intent(this, HistoryMapActivity.class);
            hist1intent.putExtra("Loop", 0);
            startActivity(hist1intent);
            return true;
        case R.id.history2:
            Intent hist2intent = new Intent(this, HistoryMapActivity.class);
            hist2intent.putExtra("Loop", 1);
            startActivity(hist2intent);
            return true;
        case R.id.history3:
            Intent hist3intent = new Intent(this, HistoryMapActivity.class);
            hist3intent.putExtra("Loop", 2);
            startActivity(hist3intent);
            return true;
        case R.id.ecuiap:
            if (MyVar.mFileService.mPermission) {
                // Setting the flag to 1 makes the next one-second tick show the update popup;
                // without storage access only the permission request runs.
                MyVar.mFileService.mIAPflag = 1;

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
            }
            return true;
        case R.id.openmanual:
            MyVar.mFileService.open_file("application/pdf", "manual.pdf");
            return true;
        case R.id.openfaq:
            MyVar.mFileService.open_file("application/pdf", "faq.pdf");
            return true;
        case R.id.wirelessmsg:
            Intent wifiintent = new Intent(this, ListMessagesActivity.class);
            wifiintent.putExtra("arrayadapter", "Wireless");
            startActivity(wifiintent);
            return true;
        case R.id.LoopErrmsg:
            Intent loopintent = new Intent(this, ListMessagesActivity.class);
            loopintent.putExtra("arrayadapter", "LoopErr");
            startActivity(loopintent);
            return true;
        case R.id.eyestrmsg:
            // The eye list is rebuilt from scratch on each opening, for loops 1 and 2.
            MyVar.mEyeStrArrayAdapter.clear();
            for (int i = 0; i < MyVar.mSnrCnt[0]; i++)
                MyVar.mEyeStrArrayAdapter.add("Loop 1  -  Sensor -" + (i + 1) + "  -Eye 1  -"
                        + MyVar.mSnrAtd1[0][i] + "  -Eye 2  -" + MyVar.mSnrAtd2[0][i]);
            for (int i = 0; i < MyVar.mSnrCnt[1]; i++)
                MyVar.mEyeStrArrayAdapter.add("Loop 2  -  Sensor -" + (i + 1) + "  -Eye 1  -"
                        + MyVar.mSnrAtd1[1][i] + "  -Eye 2  -" + MyVar.mSnrAtd2[1][i]);
            Intent eyeintent = new Intent(this, ListMessagesActivity.class);
            eyeintent.putExtra("arrayadapter", "EyeStr");
            startActivity(eyeintent);
            return true;
        case R.id.seedcountmsg:
            // The seed-count list is cleared on opening; the one-second tick then adds a row each
            // second while mSeedCountArrayEnable is set.
            MyVar.mSeedCountArrayAdapter.clear();
            Intent SeedCountintent = new Intent(this, ListMessagesActivity.class);
            SeedCountintent.putExtra("arrayadapter", "SeedCount");
            startActivity(SeedCountintent);
            return true;
        default:
            return false;
        }
    }

    /**
     * From API 24 on, a missing location permission shows the explanation dialog, otherwise the
     * GPS service is created if absent; older versions create it straight away.
     */
    public void checkLocationPermission() {
        if (Build.VERSION.SDK_INT >= 24) { // Android SDK N Check
            if (ContextCompat.checkSelfPermission(MainActivity.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Pop up to ask permissions
                location_alert(MainActivity.this);
            } else {
                // Permission granted, Start Service
                if (MyVar.mGpsService == null) {
                    MyVar.mGpsService = new GpsService(this);
                }
            }
        } else { // SDK pre-N: GpsService checks the permission itself
            if (MyVar.mGpsService == null) {
                MyVar.mGpsService = new GpsService(this);
            }
        }
    }

    /**
     * Both branches make sure FileService exists; from API 23 on, mPermission follows the current
     * grant and a missing grant is requested with code 1, while older versions grant storage at
     * install and set it to true.
     */
    public void checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= 23) { // Android SDK M Check
            if (MyVar.mFileService == null) {
                MyVar.mFileService = new FileService(MainActivity.this,
                        TAG + "/" + VERSION);
            }
            if (ContextCompat.checkSelfPermission(MainActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                MyVar.mFileService.mPermission = false;
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
            } else {
                MyVar.mFileService.mPermission = true;
            }
        } else {
            if (MyVar.mFileService == null) {
                MyVar.mFileService = new FileService(MainActivity.this, TAG + "/" + VERSION);
            }
            MyVar.mFileService.mPermission = true;
        }
    }

    /**
     * Request code 1 is storage and 2 is location; an empty result array, as when the request is
     * cancelled, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
        switch (requestCode) {
        case 1: { // Permission for File Write complete
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                MyVar.mFileService.mPermission = true;
            } else {
                // Disable functions that need file read/write access
                MyVar.mFileService.mPermission = false;
            }
            break;
        }
        case 2: { // Permission for Location Data Complete
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // Permission granted, Start Service
                if ((MyVar.mGpsService == null) && (Build.VERSION.SDK_INT >= 24)) {
                    MyVar.mGpsService = new GpsService(this);
                }
            }
            break;
        }
        }
    }

    /**
     * Asks for the update password; an entry of 1 to 15 characters equal to mSSIDSerial or a
     * built-in alternative moves mIAPflag to 2, swaps to the compile popup and starts reading the
     * hex file.
     */
    public void checkiappassword() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Settings Password Protection");
        alert.setMessage("Please Enter Correct Password");
        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        alert.setView(input);
        input.setText("");
        input.setSelection(input.getText().length());

        getCurrentFocus();
        alert.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                // A wrong or empty entry just closes the dialog; mIAPflag stays at 1, so the
                // one-second tick shows the update popup again.
                if ((input.getText().length() > 0) && (input.getText().length() < 16)) {
                    String pass = input.getText().toString();
                    if (pass.equals(MyVar.mSSIDSerial) || (pass.equals("legend"))) {
                        MyVar.mFileService.mIAPflag = 2;
                        ReprogPopupWin.dismiss();
                        CompilePopupWindowUpdate();
                        MyVar.mFileService.ReadHexFile();
                    }
                }
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancel returns mIAPflag to 0, which stops the update popups.
                MyVar.mFileService.mIAPflag = 0;
                ReprogPopupWin.dismiss();
            }
        });

        AlertDialog dialog = alert.create();
        // The dialog is centred on the screen before it is shown.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);
        dialog.show();
    }
}
