/*
 * Shows GPS status taken from the shared GlobalVariables and lets the user turn GPS on or off. The
 * update runnable refreshes the readouts every second from onStart until a pause, stop or destroy
 * removes it. While the shared flag mGpsEnable is false, placeholder text is shown instead of fix,
 * heading, location and speed. The reset banner asks for confirmation before turning the flag off.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

public class GpssetupActivity extends Activity 
{
	protected GlobalVariables MyVar;
	private static final String TAG = "Gpssetup";

	private TextView mgpsView;
	private TextView mgpsFixed;
	private TextView mgpsHeading;
	private TextView mgpsLocation;
	private TextView mgpsSpeed;

	private ToggleButton mgpsEnable;
	
	private final Handler mHandler = new Handler();
	private Runnable update = new Runnable() 
	{
		public void run() 
		{
      			// The viewed-satellite readout is refreshed whether or not GPS is enabled.
      			mgpsView.setText(MyVar.mViewedSat);
			// The enable flag is read on every tick, so a change made by the toggle or the reset
			// shows within a second.
			if(MyVar.mGpsEnable==true)
			{
      				mgpsFixed.setText(MyVar.mFixSat);
      				mgpsHeading.setText(MyVar.mHeading);
      				mgpsLocation.setText(MyVar.mLocation);
      				// Speed is formatted with one decimal place.
      				mgpsSpeed.setText(String.format("%.1f",MyVar.mSatSpeed));
			}
			else
			{
      				mgpsFixed.setText("No Lock");
      				mgpsHeading.setText("No Data");
      				mgpsLocation.setText("No Data");
      				mgpsSpeed.setText("No Data");
			}
			// The runnable reposts itself, so it keeps running until a lifecycle method removes
			// it.
			mHandler.postDelayed(update, 1000);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
                Log.e(TAG, "+++ ON CREATE +++");

		setContentView(R.layout.gps_setup);

		MyVar = (GlobalVariables) getApplicationContext();

		ImageView BannerMenu = (ImageView)findViewById(R.id.banner2);
		BannerMenu.setOnClickListener(new View.OnClickListener() 
                {
			public void onClick(View v)
			{
				finish();
			}
		});

		ImageView DefaultGps = (ImageView)findViewById(R.id.banner13);		
		DefaultGps.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				default_alert();
			}
		});

		mgpsView = (TextView) findViewById(R.id.gpsView);
		mgpsFixed = (TextView) findViewById(R.id.gpsFixed);
		mgpsHeading = (TextView) findViewById(R.id.gpsHeading);
		mgpsLocation = (TextView) findViewById(R.id.gpsLocation);
		mgpsSpeed = (TextView) findViewById(R.id.gpsSpeed);
		mgpsEnable = (ToggleButton) findViewById(R.id.gpsenable);

		// The toggle starts from the shared flag, and each click writes its new state back to that
		// flag.
		mgpsEnable.setChecked(MyVar.mGpsEnable);
		mgpsEnable.setOnClickListener(new View.OnClickListener() 
		{
    			public void onClick(View v) 
			{
				MyVar.mGpsEnable = mgpsEnable.isChecked();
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

		MyVar.mMyAppVisible = true;
		startTimer();
        }

        @Override
        public synchronized void onPause() 
	{
                super.onPause();
                Log.e(TAG, "- ON PAUSE -");

		// Clearing the visibility flag here pairs with setting it in onResume.
		MyVar.mMyAppVisible = false;
		mHandler.removeCallbacks(update);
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
        }
	
	private void startTimer()
	{
		// Removing the runnable first means a repeated onStart cannot start a second chain.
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
				// The reset only clears the enable flag and syncs the toggle. The readouts switch
				// to placeholders on the next tick.
				MyVar.mGpsEnable = false;
				mgpsEnable.setChecked(MyVar.mGpsEnable);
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
