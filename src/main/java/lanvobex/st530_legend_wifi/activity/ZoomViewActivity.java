/*
 * Shows a zoomed view of one section of sensors on a chosen loop, ten sensor columns at a time,
 * with status bars, per-sensor variation percentages and a detail panel for one selected sensor.
 * onCreate reads the loop and sensor row from the launching intent, looks up the section in the
 * shared row table of GlobalVariables, builds the columns with UpdateSectGraphic and starts a
 * handler runnable that refreshes the views every half second. The banner buttons page within a
 * section or step to a neighbouring section by changing loop, sensor, section and snridx and then
 * rebuilding. Each rebuild replaces the snrimg and sectvar views that the next tick writes into.
 * While any alarm message is present, it replaces the button banner.
 */
package lanvobex.st530_legend_wifi.activity;

import lanvobex.st530_legend_wifi.R;
import lanvobex.st530_legend_wifi.helper.AlarmHelper;
import lanvobex.st530_legend_wifi.helper.GlobalVariables;
import lanvobex.st530_legend_wifi.helper.SaveDataHelper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Activity for the zoomed section view; all its state lives in the fields below and is read and
 * written only on the UI thread, by click handlers and by the timer runnable.
 */
public class ZoomViewActivity extends Activity
{

    /**
     * Log tag for the lifecycle trace messages.
     */
    private static final String TAG = "ZOOMVIEW";

    /**
     * Number of sensor columns shown per page; paging steps snridx by this amount and sectvar
     * holds one entry per column.
     */
    private static final int MAXSNRZOOM = 10;

	protected GlobalVariables MyVar;  // Reference to common application data
	
    protected SaveDataHelper SaveVar; // Reference to common save data

    /**
     * Loop shown, taken from the intent extra "loop" and used as the first index into every
     * per-loop table of MyVar.
     */
    private int loop;
    /**
     * Row offset of the shown section in MyVar.sctrow; sensor plus an in-section index gives the
     * row of one sensor.
     */
    private int sensor;
    /**
     * Section number read from column 1 of the sctrow entry; it selects the size in MyVar.sctsize
     * and is shown 1-based in the title.
     */
    private int section;
    /**
     * In-section index of the first column on the current page: 0, 10, 20 and so on.
     */
    private int snridx;
    /**
     * In-section index of the sensor whose details fill the lower panel and whose bar is outlined
     * in blue; a tap on a bar sets it, and paging resets it to the page start.
     */
    private int activesnr;
    /**
     * One past the last in-section index built by UpdateSectGraphic; the timer walks snrimg from 0
     * up to this bound.
     */
    private int snrcnt;
    /**
     * Per-column state set while building the section: SNR_GOOD when the row has a data index,
     * else SNR_NODATA.
     */
    private int[] snrstate = new int[GlobalVariables.MAX_SENSOR];
    /**
     * Bar image views indexed by in-section sensor index rather than by column, so page two of a
     * section fills slots 10 to 19.
     */
    private ImageView[] snrimg = new ImageView[GlobalVariables.MAX_SENSOR];
    /**
     * Variation text views indexed by column on the current page (0 to 9); slots past the end of a
     * short section keep whatever an earlier build put there, and null slots are skipped.
     */
    private TextView[] sectvar = new TextView[MAXSNRZOOM];
    /**
     * Per-loop container layouts; only the one for the shown loop is made visible.
     */
    private LinearLayout[] snrlayout = new LinearLayout[GlobalVariables.MAX_LOOP];
    
    private TextView[] mLoop_sens = new TextView[GlobalVariables.MAX_LOOP];
    private ImageView[] mLoop_sensimg = new ImageView[GlobalVariables.MAX_LOOP];
    private TextView[] mLoop_sdrate = new TextView[GlobalVariables.MAX_LOOP];
    private ImageView[] mLoop_sdrateimg = new ImageView[GlobalVariables.MAX_LOOP];
    
    private TextView mSerial;
    private TextView mRate;
    private TextView mCount;
    private TextView mATD1;
    private TextView mATD2;
    private TextView mSoftware;
    private TextView mHardware;
    private TextView mATDLed;
    private TextView mATDEye1;
    private TextView mATDEye2;
    private TextView mType;
    private TextView mBatVolt;
    private TextView mRegVolt;
    private TextView mTemp;
    private TextView mTime;
    
    private LinearLayout buttonbanner;
    private LinearLayout alarmbanner;
    private TextView malarmmsg;
    private ImageView malarmack;
    private ImageView malarmgoto;

    /**
     * Index into MyVar.AlarmSnr.AlarmMsg of the message on display, used by the acknowledge and
     * goto buttons.
     */
    private int malarmidx;
    /**
     * Animation phase for healthy sensors, cycling 0 to 6 once per tick to pick one of seven green
     * bar images.
     */
    private int counter;
    
    /**
     * Handler bound to the UI thread that schedules halfsecupdate.
     */
    private final Handler mTimerHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The listeners set up below read loop, section and sensor, which are only assigned near
        // the end of this method; this works because no click can arrive before onCreate returns.
        super.onCreate(savedInstanceState);
        // Start a trace using the Logs container

        Log.e(TAG, "+++ ON CREATE +++");

        // Set the window layout
        
        setContentView(R.layout.zoomview);

        // Update global link to application data
        
        MyVar = ((GlobalVariables)getApplicationContext());
        
        // Left banner: go back one page, or to the previous section when already on the first
        // page.
        ImageView banner = (ImageView)findViewById(R.id.banner1);
        
        banner.setOnClickListener( new View.OnClickListener() {
          public void onClick(View v) {
            // Paging back within the section: from snridx 20 the page goes to 10, and the
            // selection follows to the page start.
            if (snridx >= MAXSNRZOOM)
            {
              snridx = snridx - MAXSNRZOOM;
              activesnr = snridx;
              UpdateSectGraphic(loop,section,snridx);
            }
            else
            {
              // On the first page, step back a section unless this is already row 0. The section
              // of row sensor-1 is the one before, and subtracting its size gives its first row;
              // for example, with a previous section of 8 rows and sensor 8, the new sensor is 0.
              if (sensor > 0)
              {
                section = MyVar.sctrow[loop][sensor-1][1];
                sensor = sensor - MyVar.sctsize[loop][section];
                snridx = 0;
                activesnr = snridx;
                UpdateSectGraphic(loop,section,snridx);
              }
            }
          }
        });

        // Right banner: go forward one page, or to the next section when no further page exists.
        banner = (ImageView)findViewById(R.id.banner14);
        
        banner.setOnClickListener( new View.OnClickListener() {
          public void onClick(View v) {
            // A further page exists while snridx is below size minus 10; for a section of 24 the
            // pages start at 0, 10 and 20, and at 20 the test 20 < 14 fails, so the next tap moves
            // on to the next section.
            if (snridx < (MyVar.sctsize[loop][section] - MAXSNRZOOM))
            {
              snridx = snridx + MAXSNRZOOM;
              activesnr = snridx;
              UpdateSectGraphic(loop,section,snridx);
              
            }
            else
            {
              // Step to the next section only if its first row, the current start plus the current
              // size, is still below the loop's row count in mRowCnt; otherwise the tap does
              // nothing.
              if ((sensor + MyVar.sctsize[loop][section]) < MyVar.mRowCnt[loop])
              {
                sensor = sensor + MyVar.sctsize[loop][section];
                // The section is looked up after sensor has moved, so it belongs to the new first
                // row.
                section = MyVar.sctrow[loop][sensor][1];
                snridx = 0;
                activesnr = snridx;
                UpdateSectGraphic(loop,section,snridx);
              }
            }
          }
        });

        // The key banner and the alarm banner share screen space; the timer shows exactly one of
        // them on each tick.
        buttonbanner = (LinearLayout)findViewById(R.id.keybanner);
        alarmbanner = (LinearLayout)findViewById(R.id.alarmbanner);
        malarmmsg = (TextView)findViewById(R.id.alarmmsg);
        malarmack = (ImageView)findViewById(R.id.alarmack);
        // Acknowledges the alarm currently on display; the banner itself is refreshed by the next
        // timer tick.
        malarmack.setOnClickListener( new View.OnClickListener() {
          public void onClick(View v) {
            MyVar.AlarmSnr.AlarmAck(malarmidx);
          }
        });

        malarmgoto = (ImageView)findViewById(R.id.alarmgoto);
        // Asks the alarm helper which screen belongs to the displayed alarm and opens it; a null
        // class means there is no target and nothing happens.
        malarmgoto.setOnClickListener( new View.OnClickListener() {
          public void onClick(View v) {
            Class<?> newclass = MyVar.AlarmSnr.AlarmGoto(malarmidx);
            if (newclass != null)
            {
                Intent intent = new Intent(ZoomViewActivity.this, newclass);
                startActivity(intent);
            }
          }
        });

        // Right-hand close banner ends this activity, which returns to the screen that started it.
        banner = (ImageView)findViewById(R.id.banner2);  
        
        banner.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
              finish();
            }
          });

    	// Setup the loop display for singleshoot
    	
        mLoop_sens[0] = (TextView)findViewById(R.id.loop1sens);
        // Sensitivity views for each loop call singleshoot_alert on the main activity with 1 as
        // the second argument and the loop index (0 to 2) as the third; the rate views below pass
        // 0 instead.
        mLoop_sens[0].setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
              MyVar.mMainAct.singleshoot_alert(ZoomViewActivity.this,1,0);
            }
          });

        mLoop_sensimg[0] = (ImageView)findViewById(R.id.loop1sensimg);  
        mLoop_sensimg[0].setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
              MyVar.mMainAct.singleshoot_alert(ZoomViewActivity.this,1,0);
            }
          });

        // Rate views for loop 1; same pattern as the sensitivity views, with 0 as the second
        // argument.
        mLoop_sdrate[0] = (TextView)findViewById(R.id.loop1rate);
        mLoop_sdrate[0].setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
              MyVar.mMainAct.singleshoot_alert(ZoomViewActivity.this,0,0);
            }
          });

        mLoop_sdrateimg[0] = (ImageView)findViewById(R.id.loop1rateimg);  
        mLoop_sdrateimg[0].setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
              MyVar.mMainAct.singleshoot_alert(ZoomViewActivity.this,0,0);
            }
          });
        
        mLoop_sens[1] = (TextView)findViewById(R.id.loop2sens);
        mLoop_sens[1].setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
              MyVar.mMainAct.singleshoot_alert(ZoomViewActivity.this,1,1);
            }
          });

        mLoop_sensimg[1] = (ImageView)findViewById(R.id.loop2sensimg);  
        mLoop_sensimg[1].setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
              MyVar.mMainAct.singleshoot_alert(ZoomViewActivity.this,1,1);
            }
          });

        mLoop_sdrate[1] = (TextView)findViewById(R.id.loop2rate);
        mLoop_sdrate[1].setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
              MyVar.mMainAct.singleshoot_alert(ZoomViewActivity.this,0,1);
            }
          });

        mLoop_sdrateimg[1] = (ImageView)findViewById(R.id.loop2rateimg);  
        mLoop_sdrateimg[1].setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
              MyVar.mMainAct.singleshoot_alert(ZoomViewActivity.this,0,1);
            }
          });
        
        mLoop_sens[2] = (TextView)findViewById(R.id.loop3sens);
        mLoop_sens[2].setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
              MyVar.mMainAct.singleshoot_alert(ZoomViewActivity.this,1,2);
            }
          });

        mLoop_sensimg[2] = (ImageView)findViewById(R.id.loop3sensimg);  
        mLoop_sensimg[2].setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
              MyVar.mMainAct.singleshoot_alert(ZoomViewActivity.this,1,2);
            }
          });

        mLoop_sdrate[2] = (TextView)findViewById(R.id.loop3rate);
        mLoop_sdrate[2].setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
              MyVar.mMainAct.singleshoot_alert(ZoomViewActivity.this,0,2);
            }
          });

        mLoop_sdrateimg[2] = (ImageView)findViewById(R.id.loop3rateimg);  
        mLoop_sdrateimg[2].setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
              MyVar.mMainAct.singleshoot_alert(ZoomViewActivity.this,0,2);
            }
          });

        // Every view starts on the first page of its section with its first sensor selected.
        snridx = 0;
        activesnr = 0;

        // Initialize the data labels
        
        mSerial = (TextView)findViewById(R.id.serialnum);
        mRate = (TextView)findViewById(R.id.seedrate);
        mCount = (TextView)findViewById(R.id.seedcnt);
        mATD1 = (TextView)findViewById(R.id.atd1);
        mATD2 = (TextView)findViewById(R.id.atd2);
        mSoftware = (TextView)findViewById(R.id.snrsw);
        mHardware = (TextView)findViewById(R.id.snrhw);
        mATDLed = (TextView)findViewById(R.id.atdled);
        mATDEye1 = (TextView)findViewById(R.id.atdeye1);
        mATDEye2 = (TextView)findViewById(R.id.atdeye2);
        mType = (TextView)findViewById(R.id.snrtype);
        mBatVolt = (TextView)findViewById(R.id.snrvolt);
        mRegVolt = (TextView)findViewById(R.id.regvolt);
        mTemp = (TextView)findViewById(R.id.temperature);
        mTime = (TextView)findViewById(R.id.runtime);
        
        // Set layout references so we can change visibility based on loop
        
        snrlayout[0] = (LinearLayout)findViewById(R.id.loop1layout);
        snrlayout[1] = (LinearLayout)findViewById(R.id.loop2layout);
        snrlayout[2] = (LinearLayout)findViewById(R.id.loop3layout);
        
        // Populate the static data
        
        mLoop_sens[0].setText(Integer.toString(MyVar.mSens[0]));
        mLoop_sens[1].setText(Integer.toString(MyVar.mSens[1]));
        mLoop_sens[2].setText(Integer.toString(MyVar.mSens[2]));
        // Rates are copied as display text from the main activity's own views, so they show
        // whatever that screen last formatted; the third loop's rate is filled in by the first
        // timer tick.
        mLoop_sdrate[0].setText(MyVar.mMainAct.mLoop_sdrate[0].getText().toString());
        mLoop_sdrate[1].setText(MyVar.mMainAct.mLoop_sdrate[1].getText().toString());

        // Get the current sensor information
        
        sensor = this.getIntent().getExtras().getInt("sensor");
        // getExtras must be non-null, so the starting intent has to carry the "sensor" and "loop"
        // extras; a key that is missing from the bundle reads as 0.
        loop = this.getIntent().getExtras().getInt("loop");
        // Column 1 of a sctrow entry holds the section number of that row.
        section = MyVar.sctrow[loop][sensor][1];

        // Build the graphics for the current section
        
        UpdateSectGraphic(loop,section,snridx);
        
        // Start the periodic data update
        
    	mTimerHandler.removeCallbacks(halfsecupdate);
    	// The first refresh runs one second after creation; after that the runnable reposts itself
    	// every 500 ms. Removing first ensures only one chain is queued.
    	mTimerHandler.postDelayed(halfsecupdate, 1000);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Start a trace using the Logs container

        Log.e(TAG, "++ ON START ++");
    }

    @Override
    public synchronized void onResume()
    {
        super.onResume();
        // Start a trace using the Logs container

        Log.e(TAG, "+ ON RESUME +");

        // Shared visibility flag read elsewhere in the application, set while this screen is in
        // the foreground.
        MyVar.mMyAppVisible = true;
    }

    @Override
    public synchronized void onPause()
    {
        super.onPause();
        // Start a trace using the Logs container

        Log.e(TAG, "- ON PAUSE -");

        // Cleared on pause, so the flag is false whenever this screen is not in the foreground.
        MyVar.mMyAppVisible = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Start a trace using the Logs container

        Log.e(TAG, "-- ON STOP --");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Stops the self-reposting refresh so it no longer touches the views of this destroyed
        // activity.
        mTimerHandler.removeCallbacks(halfsecupdate);

    }

    /**
     * Timer body. It refreshes loop settings, section variations, bar images and the detail panel,
     * shows an alarm if one is pending and then reschedules itself 500 ms later.
     */
    private Runnable halfsecupdate = new Runnable(){ public void run() {

    	int i;
        
    	// Update the seeder sensitivity and rate information for each loop
    	
        mLoop_sens[0].setText(Integer.toString(MyVar.mSens[0]));
        mLoop_sens[1].setText(Integer.toString(MyVar.mSens[1]));
        mLoop_sens[2].setText(Integer.toString(MyVar.mSens[2]));
        mLoop_sdrate[0].setText(MyVar.mMainAct.mLoop_sdrate[0].getText().toString());
        mLoop_sdrate[1].setText(MyVar.mMainAct.mLoop_sdrate[1].getText().toString());
        mLoop_sdrate[2].setText(MyVar.mMainAct.mLoop_sdrate[2].getText().toString());
        
    	// Update the section variation data
    	
        for (i=0;i<MAXSNRZOOM;i++)
        { 
          // Slots never filled by a build are null and are skipped. Column i maps to row sensor +
          // snridx + i; column 0 of an sctrow entry is a 1-based index into the data arrays, and 0
          // there means no data, which shows as 0.0%.
          if (sectvar[i] != null)
          {
            // Example: if row sensor+i+snridx has data index 5, the text is mSnrDif[loop][4] with
            // one decimal and a percent sign, such as "3.2%".
            if(MyVar.sctrow[loop][sensor+i+snridx][0] > 0)
              sectvar[i].setText(String.format("%.1f%%",MyVar.mSnrDif[loop][MyVar.sctrow[loop][sensor+i+snridx][0]-1]));
            else
              sectvar[i].setText(String.format("%.1f%%",0.0f));
          }
        }
        
        // Update the sensor status for all of the sensors in this section
        
        for (i=0;i<snrcnt;i++)
        {
          // Blue background on the selected bar and grey on the others; the background shows as a
          // frame because the bar image has 3-pixel padding.
          if(i == activesnr)
          {
        	 snrimg[i].setBackgroundColor(Color.BLUE);
          }
          else
          {
        	 snrimg[i].setBackgroundColor(0xFF999999);
          }  
          // Bar colour comes from the state stored for row sensor+i: blank for no data, orange for
          // the communication states, red for section, clean and block states, yellow for high and
          // low states, and black for ignored sensors.
          switch(MyVar.mSnrState[loop][sensor+i])
          {
            case GlobalVariables.SNR_NODATA: snrimg[i].setImageResource(R.drawable.blankbar); break;
            case GlobalVariables.SNR_GOOD_COMM: snrimg[i].setImageResource(R.drawable.orangebar); break;
            case GlobalVariables.SNR_SCT_GOOD: snrimg[i].setImageResource(R.drawable.redbar); break;
            case GlobalVariables.SNR_SCT_GOOD_COMM: snrimg[i].setImageResource(R.drawable.orangebar); break;
            case GlobalVariables.SNR_CLEAN: snrimg[i].setImageResource(R.drawable.redbar); break;
            case GlobalVariables.SNR_CLEAN_COMM: snrimg[i].setImageResource(R.drawable.orangebar); break;
            case GlobalVariables.SNR_BLOCK: snrimg[i].setImageResource(R.drawable.redbar); break;
            case GlobalVariables.SNR_BLOCK_COMM: snrimg[i].setImageResource(R.drawable.orangebar); break;
            case GlobalVariables.SNR_SCT_FAIL_COMM: snrimg[i].setImageResource(R.drawable.orangebar); break;   
            case GlobalVariables.SNR_HIGH: snrimg[i].setImageResource(R.drawable.yellowbar); break;   
            case GlobalVariables.SNR_HIGH_COMM: snrimg[i].setImageResource(R.drawable.orangebar); break;   
            case GlobalVariables.SNR_LOW: snrimg[i].setImageResource(R.drawable.yellowbar); break;   
            case GlobalVariables.SNR_LOW_COMM: snrimg[i].setImageResource(R.drawable.orangebar); break;   
            case GlobalVariables.SNR_COMM: snrimg[i].setImageResource(R.drawable.orangebar); break;      
            case GlobalVariables.SNR_IGNORE: snrimg[i].setImageResource(R.drawable.blackbar); break;                                       
            default:   
              // Any other state, healthy ones included, gets a green bar chosen by counter, so
              // green bars step through seven images and repeat every 3.5 s.
              switch(counter)//0->6
              { 
               case 0: snrimg[i].setImageResource(R.drawable.greenbar7); break;
               case 1: snrimg[i].setImageResource(R.drawable.greenbar6); break;
               case 2: snrimg[i].setImageResource(R.drawable.greenbar5); break;
               case 3: snrimg[i].setImageResource(R.drawable.greenbar4); break;
               case 4: snrimg[i].setImageResource(R.drawable.greenbar3); break;
               case 5: snrimg[i].setImageResource(R.drawable.greenbar2); break;
               case 6: snrimg[i].setImageResource(R.drawable.greenbar1); break;                                                                                                                  
              }
              break;
          } 
        }
        
        // The counter is advanced once per tick, after all bars are drawn, and wrapped back to 0
        // further down once it passes 6.
        counter++;

        // Update the values for the current sensor
        
        if (MyVar.sctrow[loop][activesnr+sensor][0] > 0)
        {
          // The selected sensor's row is sensor + activesnr; its data index minus one selects the
          // sensor in every per-loop data array used below.
          mSerial.setText(Integer.toString(MyVar.mSnrSerial[loop][MyVar.sctrow[loop][activesnr+sensor][0]-1]));
          mRate.setText(String.format("%.3f",MyVar.mVarSeedRate[loop][MyVar.sctrow[loop][activesnr+sensor][0]-1]));
          // The displayed seed count is the raw count scaled by the sensor's normalisation ratio
          // and then truncated toward zero, so 101 × 0.995 = 100.495 shows as 100.
          mCount.setText(Integer.toString((int)(MyVar.mSeedCnt[loop][MyVar.sctrow[loop][activesnr+sensor][0]-1] * 
        		         MyVar.mNormRatio[loop][MyVar.sctrow[loop][activesnr+sensor][0]-1])));
          // The ATD and eye readings turn red while the sensor is in either clean state and white
          // otherwise; this test reads mSnrState through the data index, while the bars above use
          // the row index.
          if ((MyVar.mSnrState[loop][MyVar.sctrow[loop][activesnr+sensor][0]-1] == GlobalVariables.SNR_CLEAN) ||
              (MyVar.mSnrState[loop][MyVar.sctrow[loop][activesnr+sensor][0]-1] == GlobalVariables.SNR_CLEAN_COMM))
          {
            mATD1.setTextColor(Color.RED);
            mATD2.setTextColor(Color.RED);
            mATDLed.setTextColor(Color.RED);
            mATDEye1.setTextColor(Color.RED);
            mATDEye2.setTextColor(Color.RED);
          }
          else
          {
            mATD1.setTextColor(Color.WHITE);
            mATD2.setTextColor(Color.WHITE);
            mATDLed.setTextColor(Color.WHITE);
            mATDEye1.setTextColor(Color.WHITE);
            mATDEye2.setTextColor(Color.WHITE);
          }
          // ATD values are stored in hundredths: a raw 1234 shows as "12.34".
          mATD1.setText(String.format("%.2f",
                               (float)(MyVar.mSnrAtd1[loop][MyVar.sctrow[loop][activesnr+sensor][0]-1]/100.0)));
          mATD2.setText(String.format("%.2f",
                               (float)(MyVar.mSnrAtd2[loop][MyVar.sctrow[loop][activesnr+sensor][0]-1]/100.0)));
          mSoftware.setText(Integer.toString(MyVar.mSnrSw[loop][MyVar.sctrow[loop][activesnr+sensor][0]-1]));
          mHardware.setText(Integer.toString(MyVar.mSnrHw[loop][MyVar.sctrow[loop][activesnr+sensor][0]-1]));
          mATDLed.setText(Integer.toString(MyVar.mLedLevel[loop][MyVar.sctrow[loop][activesnr+sensor][0]-1]));
          mATDEye1.setText(Integer.toString(MyVar.mEye1Level[loop][MyVar.sctrow[loop][activesnr+sensor][0]-1]));
          mATDEye2.setText(Integer.toString(MyVar.mEye2Level[loop][MyVar.sctrow[loop][activesnr+sensor][0]-1]));
          mType.setText(Integer.toString(MyVar.mType[loop][MyVar.sctrow[loop][activesnr+sensor][0]-1]));
          // Both voltages are stored in tenths: a raw 125 shows as "12.5".
          mBatVolt.setText(String.format("%.1f",
                                (float)(MyVar.mSnrVin[loop][MyVar.sctrow[loop][activesnr+sensor][0]-1]/10.0)));
          mRegVolt.setText(String.format("%.1f",
                                (float)(MyVar.mSnrVreg[loop][MyVar.sctrow[loop][activesnr+sensor][0]-1]/10.0)));
          mTemp.setText(Integer.toString(MyVar.mSnrTemp[loop][MyVar.sctrow[loop][activesnr+sensor][0]-1]));
          // Run time is stored in ten-thousandths and shown with four decimals: a raw 123456 shows
          // as "12.3456".
          mTime.setText(String.format("%.4f",(float)(MyVar.mSnrTime[loop][MyVar.sctrow[loop][activesnr+sensor][0]-1]/10000.0)));
        }
        else
        {
          // A row without a data index has nothing to show, so every detail field reads "N/I".
          mSerial.setText("N/I");
          mRate.setText("N/I");
          mCount.setText("N/I");
          mATD1.setText("N/I");
          mATD2.setText("N/I");
          mSoftware.setText("N/I");
          mHardware.setText("N/I");
          mATDLed.setText("N/I");
          mATDEye1.setText("N/I");
          mATDEye2.setText("N/I");
          mType.setText("N/I");
          mBatVolt.setText("N/I");
          mRegVolt.setText("N/I");
          mTemp.setText("N/I");
          mTime.setText("N/I"); 
        }   
        
        // Wrapping here keeps counter in the range 0 to 6 for the green bar switch on the next
        // tick.
        if (counter>6) { counter=0; }    // 0-6
        
        // Display alarm message if there is one
        
        for (i=0;i<AlarmHelper.MAX_ALARM_MSG;i++)
        {
          // The first non-null message wins and the scan stops there; when every slot is null, the
          // key banner stays visible and the alarm banner stays hidden.
          if (MyVar.AlarmSnr.AlarmMsg[i] == null)
          {
            buttonbanner.setVisibility(View.VISIBLE);
            alarmbanner.setVisibility(View.INVISIBLE);
          }
          else
          {
            buttonbanner.setVisibility(View.INVISIBLE);
            malarmmsg.setText(MyVar.AlarmSnr.AlarmMsg[i]);
            alarmbanner.setVisibility(View.VISIBLE);
            // Remembered so that acknowledge and goto act on the message currently on screen.
            malarmidx = i;
            break;
          }
        }
    	
    	// Self-reposting keeps the refresh running until onDestroy removes it.
    	mTimerHandler.postDelayed(this, 500);
    }
	
	};
	
	/*
	 * Section Graphic Setting
	 */
	
	void UpdateSectGraphic(int loop, int sct, int snrstrt)
	{
	  // Rebuilds the section strip for one page: it makes the loop's layout visible, clears the
	  // data container and adds a title plus ten equal-width columns starting at in-section index
	  // snrstrt. The snridx declared here hides the field and counts the sensors placed so far.
	  int snridx = snrstrt;
	  int bgColor = 0;
	
	  // Only the layout of the given loop is shown; any other loop value leaves all three as they
	  // were and the title background as 0, which is fully transparent.
	  if (loop == 0)
	  {
	    snrlayout[0].setVisibility(View.VISIBLE);
	    snrlayout[1].setVisibility(View.INVISIBLE);
	    snrlayout[2].setVisibility(View.INVISIBLE);
	    bgColor = 0xFF179445;
	  }
	  else if (loop == 1)
	  {
	    snrlayout[0].setVisibility(View.INVISIBLE);
	    snrlayout[1].setVisibility(View.VISIBLE);
	    snrlayout[2].setVisibility(View.INVISIBLE);
	    bgColor = 0xFF179445;
	  }
	  else if (loop == 2)
	  {
	    snrlayout[0].setVisibility(View.INVISIBLE);
	    snrlayout[1].setVisibility(View.INVISIBLE);
	    snrlayout[2].setVisibility(View.VISIBLE);
	    bgColor = 0xFF179445;
	  }

	  // The target container id is looked up by name at run time; "datalp"+1 concatenates to the
	  // single name "datalp1". Removing its children drops the previous page's views before the
	  // new ones are added.
	  LinearLayout isslayout = (LinearLayout)findViewById(getResources().getIdentifier("datalp"+1, "id",getPackageName()));
	  isslayout.removeAllViews();
	
	  // Construct this section
	
	  LinearLayout screen = new LinearLayout(this);
	  // Zero width with weight 10 lets the strip take the container's width; inside it the title
	  // gets one sixth of the height and the bars five sixths, from weights 1 and 5.
	  LinearLayout.LayoutParams lpscreen = new LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT,10.0f);
	  screen.setOrientation(LinearLayout.VERTICAL);
	  lpscreen.setMargins(2,2,2,2);
	  screen.setLayoutParams(lpscreen);
	
	  TextView stitle = new TextView(this);
	  LinearLayout.LayoutParams lpstitle = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f);
	  lpstitle.setMargins(0, 0, 0, 2);
	  stitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.text_small)); 
	  stitle.setText("Section " + (sct+1));
	  stitle.setTextColor(Color.WHITE);
	  stitle.setTypeface(stitle.getTypeface(), Typeface.BOLD);
	  stitle.setBackgroundColor(bgColor);
	  stitle.setGravity(Gravity.CENTER);
	  stitle.setLayoutParams(lpstitle);
	
	  LinearLayout sectstate = new LinearLayout(this);
	  LinearLayout.LayoutParams lpsectstate = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 5.0f);
	  sectstate.setOrientation(LinearLayout.HORIZONTAL);
	  sectstate.setLayoutParams(lpsectstate);
	
	  // Exactly ten columns are always added, so each takes a tenth of the width; columns past the
	  // end of the section stay empty, which keeps the bar width the same on a short last page.
	  for (int i=0;i<MAXSNRZOOM;i++)
	  {
	    LinearLayout seclayout1 = new LinearLayout(this);
	    LinearLayout.LayoutParams lpseclayout1 = new LinearLayout.LayoutParams(0,LayoutParams.MATCH_PARENT,1.0f);
	    seclayout1.setOrientation(LinearLayout.VERTICAL);
	    seclayout1.setLayoutParams(lpseclayout1);
	
	    FrameLayout secfrlayout = new FrameLayout(this);
	    FrameLayout.LayoutParams lpsecfrlayout = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    secfrlayout.setLayoutParams(lpsecfrlayout);
	
	    // An image and its tap handler are made for every column, but only columns that hold a
	    // sensor add the image to the layout. For an empty column the image is still stored at
	    // snrimg[snridx], but snridx no longer grows, so that slot stays above snrcnt and is not
	    // drawn by the timer.
	    ImageView isstateimg = new ImageView(this);
	    LinearLayout.LayoutParams lpisstateimg = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    snrimg[snridx] = isstateimg;
	    final int currentsnr = snridx;
        // currentsnr captures this column's in-section index, so a tap selects that sensor for the
        // detail panel on the next tick.
        isstateimg.setOnClickListener(new OnClickListener() {
          public void onClick(View v)
          { activesnr = currentsnr; }
        });
	    // Only sensors that exist in this section get a graphic
	    if (snridx < MyVar.sctsize[loop][sct])
	    {
	      // Here sctrow is indexed by the in-section index alone, without the sensor row offset.
	      if (MyVar.sctrow[loop][snridx][0] > 0)
	      {
	        snrstate[snridx] = GlobalVariables.SNR_GOOD;
	      }
	      else
	      {
	        snrstate[snridx] = GlobalVariables.SNR_NODATA;
	      }
	      isstateimg.setPadding(3, 3, 3, 3); 
	      isstateimg.setBackgroundColor(0xFF999999); 	
	      isstateimg.setAdjustViewBounds(true);
	      isstateimg.setScaleType(ScaleType.FIT_XY);
	      isstateimg.setLayoutParams(lpisstateimg);
	  
	      secfrlayout.addView(isstateimg);
	
	      TextView sectsnr = new TextView(this);
	      LinearLayout.LayoutParams lpsectsnr = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
	      sectsnr.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.text_small));
	      // Bars are labelled with their 1-based position in the section, so page two shows 11 to
	      // 20.
	      sectsnr.setText(Integer.toString((snridx+1)));
	      sectsnr.setTextColor(Color.WHITE);
	      sectsnr.setTypeface(sectsnr.getTypeface(), Typeface.BOLD);
	      sectsnr.setGravity(Gravity.CENTER); 
	      sectsnr.setLayoutParams(lpsectsnr);
	  
	      secfrlayout.addView(sectsnr);
	  
	      TextView sectvart = new TextView(this);
	      LinearLayout.LayoutParams lpsectvart = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
	      // Variation views are stored by column on the page (snridx - snrstrt, 0 to 9), matching
	      // the column loop in the timer; "+0.0%" is only a placeholder until the first tick.
	      sectvar[snridx-snrstrt] = sectvart;
	      sectvart.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimensionPixelSize(R.dimen.text_small));
	      sectvart.setText("+0.0%");
	      sectvart.setTextColor(Color.WHITE);
	      sectvart.setTypeface(sectvart.getTypeface(), Typeface.BOLD);
	      sectvart.setGravity(Gravity.BOTTOM | Gravity.CENTER); 
	      sectvart.setLayoutParams(lpsectvart);
	 
	      secfrlayout.addView(sectvart);

	      // Advanced only for columns that hold a sensor, so after the loop it equals snrstrt plus
	      // the number of sensors placed; a 24-sensor section on the page at 20 places 4 and ends
	      // at 24.
	      snridx++;
	    }
	  
	    seclayout1.addView(secfrlayout);
	    sectstate.addView(seclayout1);
	  }
	  // The timer walks bars 0 to snrcnt-1. On later pages, the slots below snrstrt still hold
	  // images from earlier builds that are no longer on screen.
	  snrcnt = snridx;
	  screen.addView(stitle);
	  screen.addView(sectstate);
	
	  isslayout.addView(screen);
	}

}
