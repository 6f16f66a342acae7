/*
 * Shows a live status readout from the shared GlobalVariables object: input and regulated
 * voltages, temperature, WiFi packet counts and signal, three loop amplitudes and a software
 * number. onCreate fills every view once, and the update runnable then refreshes them every second
 * from onStart until onPause, onStop or onDestroy removes it. The serial field and two toggles
 * write back into the same shared object. The Save banner calls SaveVar.WriteData, and the reset
 * banner asks before restarting the counters and restoring the two toggles. mMyAppVisible is set
 * while the screen is in the foreground.
 */
package lanvobex.st530_legend_wifi.activity;

import lanvobex.st530_legend_wifi.R;
import lanvobex.st530_legend_wifi.helper.GlobalVariables;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

public class EcuInfoActivity extends Activity 
{
	protected GlobalVariables MyVar;
	private static final String TAG = "Ecuinfo";

	private TextView mecuinvolt;
	private TextView mecuregvolt;
	private TextView mecutemp;
	private TextView mwifitxcnt;
	private TextView mwifirxcnt;
	private TextView mrssi;
	private TextView mloopamp1;
	private TextView mloopamp2;
	private TextView mloopamp3;
	private TextView mecusoft;

	private EditText mssidserial;
	private ToggleButton msysunit;
	private ToggleButton msmart;

	/**
	 * A Handler built with no looper binds to the thread that constructs the activity, which is
	 * the UI thread, so update can touch views directly.
	 */
	private final Handler mHandler = new Handler();
	private Runnable update = new Runnable() 
	{
		public void run() 
		{
			// The serial text goes into shared state only while the field is not the input method
			// target, so a value half typed is not pushed every second.
			if(mssidserial.isInputMethodTarget()==false) MyVar.mSSIDSerial = mssidserial.getText().toString();
                        // The raw value is divided by 1000 and shown with one decimal, so 12640
                        // displays as 12.6.
                        mecuinvolt.setText(String.format("%.1f",(float)(MyVar.mEcuInVolt/1000.0)));
			mecuregvolt.setText(String.format("%.1f",(float)(MyVar.mEcuRegVolt/1000.0)));
			mecutemp.setText(Integer.toString(MyVar.mEcuTemp));
			// The count shown is relative to mWifiTXMark, so the reset can restart it without
			// clearing mWifiTx. With tx 500 and mark 500 it shows 0, and after 20 more sends it
			// shows 20.
			mwifitxcnt.setText(Integer.toString(MyVar.mWifiTx-MyVar.mWifiTXMark));
			mwifirxcnt.setText(Integer.toString(MyVar.mWifiRx));
		mrssi.setText(Integer.toString(MyVar.mWifiService.rssi_percentage));		

			mloopamp1.setText(Integer.toString(MyVar.mLpAmp[0]));
			mloopamp2.setText(Integer.toString(MyVar.mLpAmp[1]));
			mloopamp3.setText(Integer.toString(MyVar.mLpAmp[2]));
			mecusoft.setText(Integer.toString(MyVar.mLpVersion[0]));
			// The runnable reposts itself, so the refresh chain keeps going until a lifecycle
			// method removes it.
			mHandler.postDelayed(update, 1000);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
                Log.e(TAG, "+++ ON CREATE +++");

		setContentView(R.layout.ecu_info);

		// Every screen casts the application context to the same GlobalVariables object, so values
		// changed here are seen everywhere.
		MyVar = (GlobalVariables) getApplicationContext();

		ImageView BannerMenu = (ImageView)findViewById(R.id.banner2);
		BannerMenu.setOnClickListener(new View.OnClickListener() 
                {
			public void onClick(View v)
			{
				finish();
			}
		});

		ImageView BannerSave = (ImageView)findViewById(R.id.banner11);
		BannerSave.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Toast.makeText(EcuInfoActivity.this, "You have Saved your Settings!", Toast.LENGTH_LONG).show();
      				// This writes out whatever the shared object holds at that moment, including
      				// toggle changes made on this screen.
      				MyVar.SaveVar.WriteData();
			}
		});

		ImageView DefaultLiv = (ImageView)findViewById(R.id.banner13);		
		DefaultLiv.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				default_alert();
			}
		});

		mecuinvolt = (TextView) findViewById(R.id.ecuinvolt);
		mecuregvolt = (TextView) findViewById(R.id.ecuregvolt);
		mecutemp = (TextView) findViewById(R.id.ecutemp);
		mwifitxcnt = (TextView) findViewById(R.id.wifitxcnt);
		mwifirxcnt = (TextView) findViewById(R.id.wifirxcnt);
		mrssi = (TextView) findViewById(R.id.rssi);
		mloopamp1 = (TextView) findViewById(R.id.loopamp1);
		mloopamp2 = (TextView) findViewById(R.id.loopamp2);
		mloopamp3 = (TextView) findViewById(R.id.loopamp3);
		mecusoft = (TextView) findViewById(R.id.ecusoft);

		mssidserial = (EditText)findViewById(R.id.ecuserial);
		msysunit = (ToggleButton) findViewById(R.id.sysunits);
		msmart = (ToggleButton) findViewById(R.id.smart);
		
		// The readouts are filled at once so they are not blank for the first second before update
		// runs.
		mecuinvolt.setText(String.format("%.1f",(float)(MyVar.mEcuInVolt/1000.0)));
		mecuregvolt.setText(String.format("%.1f",(float)(MyVar.mEcuRegVolt/1000.0)));
		mecutemp.setText(Integer.toString(MyVar.mEcuTemp));
		mwifitxcnt.setText(Integer.toString(MyVar.mWifiTx-MyVar.mWifiTXMark));
		mwifirxcnt.setText(Integer.toString(MyVar.mWifiRx));
	mrssi.setText(Integer.toString(MyVar.mWifiService.rssi_percentage));

		mloopamp1.setText(Integer.toString(MyVar.mLpAmp[0]));
		mloopamp2.setText(Integer.toString(MyVar.mLpAmp[1]));
		mloopamp3.setText(Integer.toString(MyVar.mLpAmp[2]));
		mecusoft.setText(Integer.toString(MyVar.mLpVersion[0]));

		// The editable controls are loaded only here, and update never overwrites them.
		mssidserial.setText(MyVar.mSSIDSerial);
		msysunit.setChecked(MyVar.mSysunit);
		msmart.setChecked(MyVar.mSMART);

		msysunit.setOnClickListener(new View.OnClickListener() 
		{
    			public void onClick(View v) 
			{
				// Each toggle click stores its state in the shared object straight away, and Save
				// writes it out through WriteData.
				MyVar.mSysunit = msysunit.isChecked();
			}	
		});


		msmart.setOnClickListener(new View.OnClickListener() 
		{
    			public void onClick(View v) 
			{
				MyVar.mSMART = msmart.isChecked();
			}	
		});
	}
		
        @Override
        public void onStart() 
	{
                super.onStart();
                Log.e(TAG, "++ ON START ++");
		startTimer();
        }

        @Override
        public synchronized void onResume() 
	{
                super.onResume();
		Log.e(TAG, "+ ON RESUME +");

		// mMyAppVisible is true only between onResume and onPause.
		MyVar.mMyAppVisible = true;
		startTimer();
        }

        @Override
        public synchronized void onPause() 
	{
                super.onPause();
                Log.e(TAG, "- ON PAUSE -");

		mHandler.removeCallbacks(update);
		MyVar.mMyAppVisible = false;
        }

        @Override
        public void onStop() 
	{
                super.onStop();
                Log.e(TAG, "-- ON STOP --");

		mHandler.removeCallbacks(update);
        }

        @Override
        public void onDestroy() 
	{
                super.onDestroy();
                Log.e(TAG, "--- ON DESTROY ---");

		mHandler.removeCallbacks(update);
		// This final copy keeps text that was typed while the field still had input focus, which
		// update skipped.
		MyVar.mSSIDSerial = mssidserial.getText().toString();
        }
	
	private void startTimer()
	{
		// Removing the runnable first keeps a single refresh chain if onStart runs again.
		mHandler.removeCallbacks(update);
		mHandler.postDelayed(update, 1000);
	}

	private void default_alert()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to Reset these settings?");
		// The dialog is not cancelable, so only Yes or No closes it.
		builder.setCancelable(false)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				// Moving the mark to the current tx count makes the displayed TX difference 0,
				// while RX is zeroed directly.
				MyVar.mWifiTXMark = MyVar.mWifiTx;
				MyVar.mWifiRx = 0;
				// The assignment inside setChecked updates the shared flag and the toggle in one
				// step.
				msysunit.setChecked(MyVar.mSysunit = true);
				msmart.setChecked(MyVar.mSMART = false);
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}		
}
