/*
 * Shows a live status screen for vehicle speed, a work switch and four pressure sensors,
 * refreshing once per second from the shared application object. onCreate binds the views and
 * wires toggles that write the sensor enable and logic flags back into that shared object. A
 * Handler-driven Runnable reads speed, work state, pressure flags and alarm messages and rewrites
 * the labels. onStart begins the refresh loop and onDestroy removes it, while the ack and goto
 * buttons act on whichever alarm slot the last refresh displayed.
 */
package lanvobex.st530_legend_wifi.activity;

import lanvobex.st530_legend_wifi.R;
import lanvobex.st530_legend_wifi.helper.AlarmHelper;
import lanvobex.st530_legend_wifi.helper.GlobalVariables;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

public class SeederstatusActivity extends Activity {
    private static final String TAG = "Seederstatus";
    protected GlobalVariables MyVar;
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread and
     * may touch views directly.
     */
    private final Handler mHandler = new Handler();
    private TextView mSpeed, mWork, mPres1, mPres2, mPres3, mPres4;
    private ToggleButton mPresEn1, mPresEn2, mPresEn3, mPresEn4, mPresSig1, mPresSig2, mPresSig3, mPresSig4;
    private LinearLayout buttonbanner, alarmbanner;
    private TextView malarmmsg;
    private ImageView malarmgoto, malarmack;
    /**
     * Index of the alarm slot last shown in the banner; the ack and goto buttons pass it to
     * AlarmSnr.
     */
    private int malarmidx;

    /**
     * Refresh pass that reschedules itself at its end, forming a one-second loop until its pending
     * callbacks are removed.
     */
    private Runnable update = new Runnable() {
        @Override
        public void run() {
            // mSysunit selects the imperial label, and the stored speed is then divided by
            // 1.60934, so 16.0934 shows as "10.00 Mph"; the metric branch prints the value
            // unchanged.
            if (!MyVar.mSysunit)
                mSpeed.setText(String.format("%.2f Kph", MyVar.mMySpeed / 1.0));
            else
                mSpeed.setText(String.format("%.2f Mph", MyVar.mMySpeed / 1.60934));

            if (!MyVar.mWsOn)
                mWork.setText("HOLD");
            else
                mWork.setText("RUN");

            // The enable flag takes priority: a disabled sensor reads NOT INSTALLED whatever its
            // pressure flag, and an enabled one shows LOW PRESSURE when its flag is true. The same
            // pattern repeats for the other three sensors.
            if(MyVar.mPsiEnable[0]){
                if (MyVar.mPsi[0]==true) mPres1.setText("LOW PRESSURE");
                else mPres1.setText("OK");
            }
            else mPres1.setText("NOT INSTALLED");

            if(MyVar.mPsiEnable[1]){
                if (MyVar.mPsi[1]==true) mPres2.setText("LOW PRESSURE");
                else mPres2.setText("OK");
            }
            else mPres2.setText("NOT INSTALLED");

            if(MyVar.mPsiEnable[2]){
                if (MyVar.mPsi[2]==true) mPres3.setText("LOW PRESSURE");
                else mPres3.setText("OK");
            }
            else mPres3.setText("NOT INSTALLED");

            if(MyVar.mPsiEnable[3]){
                if (MyVar.mPsi[3]==true) mPres4.setText("LOW PRESSURE");
                else mPres4.setText("OK");
            }
            else mPres4.setText("NOT INSTALLED");

            // Scans alarm slots from index 0 and stops at the first non-null message, so the
            // lowest-numbered pending alarm is displayed. For example, with slot 0 empty and slot
            // 2 set, the first iteration shows the button banner, then slot 2 replaces it with the
            // alarm banner. If every slot is empty the button banner stays visible and malarmidx
            // keeps its earlier value.
            for (int i=0;i<AlarmHelper.MAX_ALARM_MSG;i++) {
                if (MyVar.AlarmSnr.AlarmMsg[i] == null) {
                    buttonbanner.setVisibility(View.VISIBLE);
                    alarmbanner.setVisibility(View.INVISIBLE);
                } else {
                    buttonbanner.setVisibility(View.INVISIBLE);
                    malarmmsg.setText(MyVar.AlarmSnr.AlarmMsg[i]);
                    alarmbanner.setVisibility(View.VISIBLE);
                    malarmidx = i;
                    break;
                }
            }

            // Rescheduling here keeps the loop alive; without this line the screen would update
            // only once after startTimer.
            mHandler.postDelayed(update, 1000); // 1 sec.
        }
    };

    // ===========================================================
    // Called when the activity is first created.
    // ===========================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "+++ ON CREATE +++");

        // Set up the window layout
        setContentView(R.layout.sensor_status);

        // Get a handle to the Application object
        MyVar = (GlobalVariables) getApplicationContext();

        // Close this screen when the banner is tapped
        ImageView b2 = findViewById(R.id.banner2);
        b2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        // Bind to display elements for speed, work switch and pressure sensors
        mSpeed = findViewById(R.id.spd);
        mWork = findViewById(R.id.wrk);
        mPres1 = findViewById(R.id.press1);
        mPres2 = findViewById(R.id.press2);
        mPres3 = findViewById(R.id.press3);
        mPres4 = findViewById(R.id.press4);
        mPresEn1 = findViewById(R.id.pressEn1);
        mPresEn2 = findViewById(R.id.pressEn2);
        mPresEn3 = findViewById(R.id.pressEn3);
        mPresEn4 = findViewById(R.id.pressEn4);
        mPresSig1 = findViewById(R.id.pressSig1);
        mPresSig2 = findViewById(R.id.pressSig2);
        mPresSig3 = findViewById(R.id.pressSig3);
        mPresSig4 = findViewById(R.id.pressSig4);

        // Each enable toggle mirrors one slot of mPsiEnable; a tap writes its new checked state
        // back, and the next refresh pass shows that sensor as installed or NOT INSTALLED
        // accordingly.
        mPresEn1.setChecked(MyVar.mPsiEnable[0]) ;
        mPresEn2.setChecked(MyVar.mPsiEnable[1]) ;
        mPresEn3.setChecked(MyVar.mPsiEnable[2]) ;
        mPresEn4.setChecked(MyVar.mPsiEnable[3]) ;
        mPresEn1.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                MyVar.mPsiEnable[0]=mPresEn1.isChecked();
            }
        });
        mPresEn2.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                MyVar.mPsiEnable[1]=mPresEn2.isChecked();
            }
        });
        mPresEn3.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                MyVar.mPsiEnable[2]=mPresEn3.isChecked();
            }
        });
        mPresEn4.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                MyVar.mPsiEnable[3]=mPresEn4.isChecked();
            }
        });

        // Logic toggles mirror mPsiLogic the same way; this screen only stores these flags and
        // does not read them during refresh.
        mPresSig1.setChecked(MyVar.mPsiLogic[0]);
        mPresSig2.setChecked(MyVar.mPsiLogic[1]);
        mPresSig3.setChecked(MyVar.mPsiLogic[2]);
        mPresSig4.setChecked(MyVar.mPsiLogic[3]);

        mPresSig1.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                MyVar.mPsiLogic[0]=mPresSig1.isChecked();
            }
        });
        mPresSig2.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                MyVar.mPsiLogic[1]=mPresSig2.isChecked();
            }
        });
        mPresSig3.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                MyVar.mPsiLogic[2]=mPresSig3.isChecked();
            }
        });
        mPresSig4.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                MyVar.mPsiLogic[3]=mPresSig4.isChecked();
            }
        });

        buttonbanner = findViewById(R.id.keybanner);
        alarmbanner = findViewById(R.id.alarmbanner);
        malarmmsg = findViewById(R.id.alarmmsg);


        malarmack = findViewById(R.id.alarmack);

        malarmack.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Acknowledges the alarm at the index last displayed; the banner itself changes
                // only on the next refresh pass.
                MyVar.AlarmSnr.AlarmAck(malarmidx);
            }
        });

        malarmgoto = findViewById(R.id.alarmgoto);

        malarmgoto.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // AlarmGoto maps the alarm to a screen class; null means there is no target, so
                // nothing is started.
                Class clazz = MyVar.AlarmSnr.AlarmGoto(malarmidx);
                if (clazz == null) return;
                Intent gotoAct = new Intent(SeederstatusActivity.this, clazz);
                startActivity(gotoAct);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "++ ON START ++");

        // startTimer runs on every start, so the refresh loop resumes when the activity comes back
        // to the foreground.
        startTimer();
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
        Log.e(TAG, "+ ON RESUME +");

        // Marks the app as visible in the shared object while this screen is in the foreground;
        // onPause clears the flag again.
        MyVar.mMyAppVisible = true;
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
        Log.e(TAG, "- ON PAUSE -");

        MyVar.mMyAppVisible = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e(TAG, "-- ON STOP --");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "--- ON DESTROY ---");
        // Removing pending callbacks stops the self-rescheduling loop so it does not keep posting
        // updates for a destroyed activity.
        mHandler.removeCallbacks(update);
    }

    private void startTimer() {
        // Clearing any pending pass first keeps a second onStart from starting a parallel loop;
        // the 1 ms delay runs the first refresh almost at once.
        mHandler.removeCallbacks(update);
        mHandler.postDelayed(update, 1);
    }
}
