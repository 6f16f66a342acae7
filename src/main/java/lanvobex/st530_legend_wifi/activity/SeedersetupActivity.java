/*
 * Keeps the seeder setup screen and the shared application state in GlobalVariables in step.
 * onCreate fills every field from the shared values and wires buttons that cycle coded settings. A
 * one-second handler loop then copies field text back into the shared values and relabels the
 * cycling buttons, and onDestroy makes one last copy. Speeds and targets are shown in one of two
 * unit systems chosen by mSysunit and are scaled back when stored. In this screen, writing to
 * storage happens only from the save banner, and the defaults banner resets fields and values
 * after a confirmation dialog.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Locale;

/**
 * Screen for editing and saving the basic setup of the seeder data.
 */
public class SeedersetupActivity extends Activity {

	// Debugging
	private static final String TAG = "Seedersetup";

	/**
	 * One entry per loop; the code indexes 0 to 2 throughout, so MAX_LOOP must be at least 3.
	 */
	private EditText   mHi[] =new EditText[GlobalVariables.MAX_LOOP], 
			             mLo[] =new EditText[GlobalVariables.MAX_LOOP],
			                mDelay[] =new EditText[GlobalVariables.MAX_LOOP],
			                   mTurnOffDelay, 
				                  mSpeedCal, 
				                 mTestSpeed, 
				                    mRunVar; // edit text boxes for data
				  /**
				   * mCnt are plain TextViews yet are read back through valueOf like the edit
				   * boxes; mTarg only displays mLpCalRate and is never read back.
				   */
				  private TextView   mCnt[] =new TextView[GlobalVariables.MAX_LOOP], 
				  		             mTarg[]=new TextView[GlobalVariables.MAX_LOOP];
				  private ToggleButton mWork, mPolarity, mSectLogic;
				  /**
				   * These buttons show a label for a coded value; a click changes only the code,
				   * and the label catches up on the next update pass, up to a second later.
				   */
				  private Button mType[]=new Button[GlobalVariables.MAX_LOOP], 
						         mSectType, mSpeed;

	// gets stuff from Global Vars
	protected GlobalVariables MyVar;

	/**
	 * Created while the activity is constructed on the main thread, so update runs there and may
	 * touch views directly.
	 */
	private final Handler mHandler = new Handler();
	// used for updating/ getting user data
	private Runnable update = new Runnable() {
		// Each pass ends by reposting itself, so the loop stops only when removeCallbacks runs in
		// startTimer or onDestroy. A box that is the current input target is skipped, so a value
		// the user is still typing is neither half-read nor overwritten.
		public void run() {
			// Metric: the text is stored times 100, so "5.00" in the test speed box becomes
			// mTestSpeed 500 and "1.5" in the speed cal box becomes mSpdCal 150.0.
			if (MyVar.mSysunit == false) {
				// metric
				// if the edit boxes are not receiving input
				if (!mTestSpeed.isInputMethodTarget() && isNumber(mTestSpeed))
					MyVar.mTestSpeed = (int) (Float.valueOf(mTestSpeed.getText()
							.toString()) * 100.0f);
				if (!mSpeedCal.isInputMethodTarget() && isNumber(mSpeedCal))
					MyVar.mSpdCal = (float) (Float.valueOf(mSpeedCal.getText()
							.toString()) * 100.0);
				// Targets flow one way only: shared value to screen.
				if (!mTarg[0].isInputMethodTarget())
					mTarg[0].setText(String.format("%.0f", MyVar.mLpCalRate[0]));
				if (!mTarg[1].isInputMethodTarget())
					mTarg[1].setText(String.format("%.0f", MyVar.mLpCalRate[1]));
				if (!mTarg[2].isInputMethodTarget())
					mTarg[2].setText(String.format("%.0f", MyVar.mLpCalRate[2]));
			} else {
				// english units, need to convert to metric
				if (!mTestSpeed.isInputMethodTarget() && isNumber(mTestSpeed))
					MyVar.mTestSpeed = (int) (Float.valueOf(mTestSpeed.getText()
							.toString()) * 160.934);
				// The int cast truncates: test speed "5.00" gives (int) 804.67 = 804, and onCreate
				// later shows 804 / 160.934 as "5.00", so the round trip holds at two decimals.
				if (!mSpeedCal.isInputMethodTarget() && isNumber(mSpeedCal))
					MyVar.mSpdCal = (float) (Float.valueOf(mSpeedCal.getText()
							.toString()) * 254.0);
				// The factor is applied for display only; mLpCalRate 1000 is shown as "892".
				if (!mTarg[0].isInputMethodTarget())
					mTarg[0].setText(String.format("%.0f", MyVar.mLpCalRate[0]
							* 0.892179));
				if (!mTarg[1].isInputMethodTarget())
					mTarg[1].setText(String.format("%.0f", MyVar.mLpCalRate[1]
							* 0.892179));
				if (!mTarg[2].isInputMethodTarget())
					mTarg[2].setText(String.format("%.0f", MyVar.mLpCalRate[2]
							* 0.892179));
			}
			// getting user data from the edit boxes, and converting text to
			// integers
			if (!mHi[0].isInputMethodTarget())
				MyVar.mRateHi[0] = valueOf(mHi[0], MyVar.mRateHi[0]);
			if (!mLo[0].isInputMethodTarget())
				MyVar.mRateLo[0] = valueOf(mLo[0], MyVar.mRateLo[0]);

			if (!mHi[1].isInputMethodTarget())
				MyVar.mRateHi[1] = valueOf(mHi[1], MyVar.mRateHi[1]);
			if (!mLo[1].isInputMethodTarget())
				MyVar.mRateLo[1] = valueOf(mLo[1], MyVar.mRateLo[1]);
            
			if (!mHi[2].isInputMethodTarget())
				MyVar.mRateHi[2] = valueOf(mHi[2], MyVar.mRateHi[2]);
			if (!mLo[2].isInputMethodTarget())
				MyVar.mRateLo[2] = valueOf(mLo[2], MyVar.mRateLo[2]);
			
			// A delay of 1 to 14 is raised to 15, while 0 and negative values pass unchanged. The
			// box itself keeps showing the typed value, such as 7, until the screen is opened
			// again.
			if (!mTurnOffDelay.isInputMethodTarget()) {
				MyVar.mTurnOffDelay = valueOf(mTurnOffDelay, MyVar.mTurnOffDelay);
				// a non-zero turn-off delay is at least 15
				if (MyVar.mTurnOffDelay > 0 && MyVar.mTurnOffDelay < 15)
					MyVar.mTurnOffDelay = 15;
			}

			if (!mRunVar.isInputMethodTarget())
				MyVar.mRunVariance = valueOf(mRunVar, MyVar.mRunVariance);
			if (!mDelay[0].isInputMethodTarget())
				MyVar.mSeedDelay[0] = valueOf(mDelay[0], MyVar.mSeedDelay[0]);
			if (!mDelay[1].isInputMethodTarget())
				MyVar.mSeedDelay[1] = valueOf(mDelay[1], MyVar.mSeedDelay[1]);
			if (!mDelay[2].isInputMethodTarget())
				MyVar.mSeedDelay[2] = valueOf(mDelay[2], MyVar.mSeedDelay[2]);

			// Row counts are read back even though these views are TextViews; unreadable text
			// keeps the old count.
			if (!mCnt[0].isInputMethodTarget())
				MyVar.mRowCnt[0] = valueOf(mCnt[0], MyVar.mRowCnt[0]);
			if (!mCnt[1].isInputMethodTarget())
				MyVar.mRowCnt[1] = valueOf(mCnt[1], MyVar.mRowCnt[1]);
			if (!mCnt[2].isInputMethodTarget())
				MyVar.mRowCnt[2] = valueOf(mCnt[2], MyVar.mRowCnt[2]);

			// different variations of speed input
			if (MyVar.mSpdInstalled == 0)
				mSpeed.setText("DISABLED");
			else if (MyVar.mSpdInstalled == 1) 
				mSpeed.setText("TANK SENSOR");
			else if (MyVar.mSpdInstalled == 2) 
				mSpeed.setText("ISO GROUND");
			else if (MyVar.mSpdInstalled == 3) 
				mSpeed.setText("ISO WHEEL");
			else if (MyVar.mSpdInstalled == 4) 
				mSpeed.setText("TABLET GPS");

			// these are different display options for the loop inputs 
			if (MyVar.mLpType[0] == 0)
				mType[0].setText("OPTICAL SINGLE");
			else if (MyVar.mLpType[0] == 1)
				mType[0].setText("REFLECTIVE PAIR");
			else
				mType[0].setText("OPTICAL SINGLE");

			// The click handlers produce only 0 and 1, and any other loop type code is labelled
			// OPTICAL SINGLE rather than left stale.
			if (MyVar.mLpType[1] == 0)
				mType[1].setText("OPTICAL SINGLE");
			else if (MyVar.mLpType[1] == 1)
				mType[1].setText("REFLECTIVE PAIR");
			else
				mType[1].setText("OPTICAL SINGLE");

			if (MyVar.mLpType[2] == 0)
				mType[2].setText("OPTICAL SINGLE");
			else if (MyVar.mLpType[2] == 1)
				mType[2].setText("REFLECTIVE PAIR");
			else
				mType[2].setText("OPTICAL SINGLE");

			// Codes 0 to 3 match the wrap in the section type click handler; any other code leaves
			// the previous label on the button.
			if (MyVar.mSectType == 0)
				mSectType.setText("DISABLED");
			else if (MyVar.mSectType == 1)
				mSectType.setText("PREDICTIVE");
			else if (MyVar.mSectType == 2)
				mSectType.setText("VALVE LOGIC");
			else if (MyVar.mSectType == 3)
				mSectType.setText("TACH FEEDBACK");
			// run again in one second
			mHandler.postDelayed(update, 1000);
		}

	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "+++ ON CREATE +++");
		// The layout must be set before any findViewById below, or those lookups find nothing.
		setContentView(R.layout.seeder_setup);

		// This cast only succeeds if the application object is a GlobalVariables.
		MyVar = (GlobalVariables) getApplicationContext();

		// Button to get back to the main page
		ImageView exit_view = (ImageView) findViewById(R.id.banner2);
		exit_view.setOnClickListener(new View.OnClickListener() {
			// Exit when the Exit Button is pressed
			public void onClick(View view) {

				// Finishing leads to onDestroy, which makes the final copy of every field into
				// MyVar.
				finish();

			}

		});

		// Button to save these settings
		ImageView save = (ImageView) findViewById(R.id.banner11);
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				// save data
				Toast.makeText(SeedersetupActivity.this,
						"You have Saved your Settings!", Toast.LENGTH_LONG)
						.show();
				// Writes whatever MyVar holds right now; a box that still has input focus, or text
				// typed less than a second ago, may not be copied yet.
				MyVar.SaveVar.WriteData();

			}

		});

		// button to put things back to the DEFAULTS
		ImageView defaults = (ImageView) findViewById(R.id.banner13);
		defaults.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				// Nothing is reset until the user confirms in the dialog.
				default_alert();

			}

		});

		// getting all the input things
		mHi[0] = (EditText) findViewById(R.id.input3);
		mLo[0] = (EditText) findViewById(R.id.input4);
		mTarg[0] = (TextView) findViewById(R.id.targrate1);
		mDelay[0] = (EditText) findViewById(R.id.delay1);
		mCnt[0] = (TextView) findViewById(R.id.input2);
		mType[0] = (Button) findViewById(R.id.loop1type);

		mTestSpeed = (EditText) findViewById(R.id.input5);

		mHi[1] = (EditText) findViewById(R.id.input9);
		mLo[1] = (EditText) findViewById(R.id.input10);
		mTarg[1] = (TextView) findViewById(R.id.targrate2);
		mDelay[1] = (EditText) findViewById(R.id.delay2);
		mCnt[1] = (TextView) findViewById(R.id.input8);
		mType[1] = (Button) findViewById(R.id.loop2type);

		mRunVar = (EditText) findViewById(R.id.runvariance);

		mHi[2] = (EditText) findViewById(R.id.loop3hi);
		mLo[2] = (EditText) findViewById(R.id.loop3lo);
		mTarg[2] = (TextView) findViewById(R.id.loop3targ);
		mDelay[2] = (EditText) findViewById(R.id.delay3);
		mCnt[2] = (TextView) findViewById(R.id.loop3run);
		mType[2] = (Button) findViewById(R.id.loop3type);

		mSectType = (Button) findViewById(R.id.sectiontype);

		mSectLogic = (ToggleButton) findViewById(R.id.sectionlogic);

		mWork = (ToggleButton) findViewById(R.id.workenable);
		mPolarity = (ToggleButton) findViewById(R.id.workpol);

		mSpeed = (Button) findViewById(R.id.speedenable);
		mSpeedCal = (EditText) findViewById(R.id.input12);

		mTurnOffDelay = (EditText) findViewById(R.id.turnoffdelay);

		// if the unit is set to metric
		if (MyVar.mSysunit == false) {
			// Locale.US keeps '.' as the decimal mark, which Float.valueOf in update and onDestroy
			// can parse back; mTestSpeed 500 is shown as "5.00".
			mTestSpeed.setText(String.format(Locale.US, "%.2f",
					(float) (MyVar.mTestSpeed / 100.0)));
			mSpeedCal.setText(String.format(Locale.US, "%.2f",
					(float) (MyVar.mSpdCal / 100.0)));
			mTarg[0].setText(String.format("%.0f", MyVar.mLpCalRate[0]));
			mTarg[1].setText(String.format("%.0f", MyVar.mLpCalRate[1]));
			mTarg[2].setText(String.format("%.0f", MyVar.mLpCalRate[2]));
		} else {
			// english units
			mTestSpeed.setText(String.format(Locale.US, "%.2f",
					(float) (MyVar.mTestSpeed / 160.934)));
			// mSpdCal 25400 is shown as 25400 / 254.0 = "100.00".
			mSpeedCal.setText(String.format(Locale.US, "%.2f",
					(float) (MyVar.mSpdCal / 254.0)));
			mTarg[0].setText(String.format("%.0f", MyVar.mLpCalRate[0]
					* 0.892179));
			mTarg[1].setText(String.format("%.0f", MyVar.mLpCalRate[1]
					* 0.892179));
			mTarg[2].setText(String.format("%.0f", MyVar.mLpCalRate[2]
					* 0.892179));
		}

		// writing "all" of the variables to each item that has values
		mHi[0].setText(Integer.toString(MyVar.mRateHi[0]));
		mLo[0].setText(Integer.toString(MyVar.mRateLo[0]));

		mHi[1].setText(Integer.toString(MyVar.mRateHi[1]));
		mLo[1].setText(Integer.toString(MyVar.mRateLo[1]));

		mHi[2].setText(Integer.toString(MyVar.mRateHi[2]));
		mLo[2].setText(Integer.toString(MyVar.mRateLo[2]));

		mDelay[0].setText(Integer.toString(MyVar.mSeedDelay[0]));
		mDelay[1].setText(Integer.toString(MyVar.mSeedDelay[1]));
		mDelay[2].setText(Integer.toString(MyVar.mSeedDelay[2]));

		mCnt[0].setText(Integer.toString(MyVar.mRowCnt[0]));
		mCnt[1].setText(Integer.toString(MyVar.mRowCnt[1]));
		mCnt[2].setText(Integer.toString(MyVar.mRowCnt[2]));

		mRunVar.setText(Integer.toString(MyVar.mRunVariance));

		// a non-zero turn-off delay is at least 15
		if (MyVar.mTurnOffDelay > 0 && MyVar.mTurnOffDelay < 15)
			MyVar.mTurnOffDelay = 15;
		// The clamp runs before display, so a stored 10 is both changed to 15 and shown as 15.
		mTurnOffDelay.setText(Integer.toString(MyVar.mTurnOffDelay));

		// Any non-zero mSectLogic shows the toggle as on.
		if (MyVar.mSectLogic == 0)
			mSectLogic.setChecked(false);
		else
			mSectLogic.setChecked(true);

		// toggle buttons
		mWork.setChecked(MyVar.mExtWorkEn);
		mPolarity.setChecked(MyVar.mPolarity);

		// The toggles write straight into MyVar on each click instead of going through the update
		// loop.
		mWork.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				MyVar.mExtWorkEn = mWork.isChecked();
			}

		});
		mPolarity.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				MyVar.mPolarity = mPolarity.isChecked();
			}
		});
		// Button to change the Loop 1 input type
		mType[0].setOnClickListener(new View.OnClickListener() {
			// cycle the input type
			public void onClick(View view) {

				// Cycles 0, 1, 0; any code of 1 or more wraps to 0.
				if (MyVar.mLpType[0] >= 1)
					MyVar.mLpType[0] = 0;
				else
					MyVar.mLpType[0]++;

			}

		});

		// Button to change the Loop 2 input type
		mType[1].setOnClickListener(new View.OnClickListener() {
			// cycle the input type
			public void onClick(View view) {

				if (MyVar.mLpType[1] >= 1)
					MyVar.mLpType[1] = 0;
				else
					MyVar.mLpType[1]++;

			}

		});

		// Button to change the Loop 3 input type
		mType[2].setOnClickListener(new View.OnClickListener() {
			// cycle the input type
			public void onClick(View view) {

				if (MyVar.mLpType[2] >= 1)
					MyVar.mLpType[2] = 0;
				else
					MyVar.mLpType[2]++;

			}

		});

		// Button to change the speed input
		mSpeed.setOnClickListener(new View.OnClickListener() {
			// cycle the speed input
			public void onClick(View view) {

				// Cycles 0 to 4 and wraps, matching the five speed labels in update.
				if (MyVar.mSpdInstalled >= 4)
					MyVar.mSpdInstalled = 0;
				else
					MyVar.mSpdInstalled++;

			}

		});

		// Button to change the sectional type
		mSectType.setOnClickListener(new View.OnClickListener() {
			// cycle the sectional type
			public void onClick(View view) {

				// Cycles 0 to 3 and wraps.
				if (MyVar.mSectType >= 3)
					MyVar.mSectType = 0;
				else
					MyVar.mSectType++;

			}

		});
		
		// Toggle button to change the section logic
		mSectLogic.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Stored as 1 or 0 rather than as a boolean.
				if (mSectLogic.isChecked()) MyVar.mSectLogic = 1;
				else MyVar.mSectLogic = 0;
			}

		});
	}// on create end

	@Override
	public void onStart() {
		super.onStart();
		Log.e(TAG, "++ ON START ++");
		// onStop does not remove the callback, so the loop keeps running while the screen is
		// hidden; clearing it first in startTimer keeps a restart from starting a second loop.
		startTimer();
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		Log.e(TAG, "+ ON RESUME +");
		// Set true here and false in onPause, so it reflects whether this screen is in the
		// foreground.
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
		// Stops the loop first, then copies every field without the input-target check, so an edit
		// still in progress is kept.
		mHandler.removeCallbacks(update);
		MyVar.mTurnOffDelay = valueOf(mTurnOffDelay, MyVar.mTurnOffDelay);
		// a non-zero turn-off delay is at least 15
		if (MyVar.mTurnOffDelay > 0 && MyVar.mTurnOffDelay < 15)
			MyVar.mTurnOffDelay = 15;

		// Unreadable text keeps each previous value, because valueOf falls back to it.
		MyVar.mRunVariance = valueOf(mRunVar, MyVar.mRunVariance);

		MyVar.mRowCnt[0] = valueOf(mCnt[0], MyVar.mRowCnt[0]);
		MyVar.mRowCnt[1] = valueOf(mCnt[1], MyVar.mRowCnt[1]);
		MyVar.mRowCnt[2] = valueOf(mCnt[2], MyVar.mRowCnt[2]);

		MyVar.mSeedDelay[0] = valueOf(mDelay[0], MyVar.mSeedDelay[0]);
		MyVar.mSeedDelay[1] = valueOf(mDelay[1], MyVar.mSeedDelay[1]);
		MyVar.mSeedDelay[2] = valueOf(mDelay[2], MyVar.mSeedDelay[2]);
		
		MyVar.mRateHi[0] = valueOf(mHi[0], MyVar.mRateHi[0]);
		MyVar.mRateLo[0] = valueOf(mLo[0], MyVar.mRateLo[0]);

		MyVar.mRateHi[1] = valueOf(mHi[1], MyVar.mRateHi[1]);
		MyVar.mRateLo[1] = valueOf(mLo[1], MyVar.mRateLo[1]);
		
		MyVar.mRateHi[2] = valueOf(mHi[2], MyVar.mRateHi[2]);
		MyVar.mRateLo[2] = valueOf(mLo[2], MyVar.mRateLo[2]);
		
		// Same conversions as in update; an unreadable speed box leaves the stored value alone.
		if (MyVar.mSysunit == false) {
			// if metric
			if (isNumber(mTestSpeed))
				MyVar.mTestSpeed = (int) (Float.valueOf(mTestSpeed.getText()
						.toString()) * 100.0f);
			if (isNumber(mSpeedCal))
				MyVar.mSpdCal = (float) (Float.valueOf(mSpeedCal.getText()
						.toString()) * 100.0);
			mTarg[0].setText(String.format("%.0f", MyVar.mLpCalRate[0]));
			mTarg[1].setText(String.format("%.0f", MyVar.mLpCalRate[1]));
			mTarg[2].setText(String.format("%.0f", MyVar.mLpCalRate[2]));
		} else {
			if (isNumber(mTestSpeed))
				MyVar.mTestSpeed = (int) (Float.valueOf(mTestSpeed.getText()
						.toString()) * 160.934);
			if (isNumber(mSpeedCal))
				MyVar.mSpdCal = (float) (Float.valueOf(mSpeedCal.getText()
						.toString()) * 254.0);
			mTarg[0].setText(String.format("%.0f", MyVar.mLpCalRate[0]
					* 0.892179));
			mTarg[1].setText(String.format("%.0f", MyVar.mLpCalRate[1]
					* 0.892179));
			mTarg[2].setText(String.format("%.0f", MyVar.mLpCalRate[2]
					* 0.892179));
		}
	}

	// the field's whole number, or the old value while the field is empty or holds no number
	// (Loop Diagnostics reads its fields through it too)
	static int valueOf(TextView field, int old) {
		try {
			// Integer.valueOf rejects an empty string, decimals such as "1.5" and values beyond
			// int range, and each of these falls back to old.
			return Integer.valueOf(field.getText().toString());
		} catch (NumberFormatException e) {
			return old;
		}
	}

	// true when the field holds a number that can be read
	private static boolean isNumber(EditText field) {
		try {
			// Accepts decimals such as "2.5"; an empty string or a word returns false, which
			// guards the Float.valueOf calls in update and onDestroy.
			Float.valueOf(field.getText().toString());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private void startTimer() {
		mHandler.removeCallbacks(update);
		// A 1 ms delay makes the first pass run almost at once.
		mHandler.postDelayed(update, 1);
	}

	private void default_alert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to Reset these settings?");
		builder.setCancelable(false);
		builder.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						// Only the box text changes here; rates and row counts reach MyVar on the
						// next update pass or in onDestroy.
						mHi[0].setText(Integer.toString(0));
						mHi[1].setText(Integer.toString(0));
						mHi[2].setText(Integer.toString(0));
						mLo[0].setText(Integer.toString(0));
						mLo[1].setText(Integer.toString(0));
						mLo[2].setText(Integer.toString(0));
						mDelay[0].setText(Integer.toString(10));
						mDelay[1].setText(Integer.toString(10));
						mDelay[2].setText(Integer.toString(10));
						mCnt[0].setText(Integer.toString(120));
						mCnt[1].setText(Integer.toString(120));
						mCnt[2].setText(Integer.toString(120));

					    // Seed delays are written to MyVar directly as well as shown in their
					    // boxes.
					    MyVar.mSeedDelay[0]=10;
					    MyVar.mSeedDelay[1]=10;
					    MyVar.mSeedDelay[2]=10;
					    MyVar.mSectType=0;
					    mSectLogic.setChecked(false)	;
                        mWork.setChecked(false);
                        mPolarity.setChecked(false);
                        MyVar.mSectLogic = 0;
                        MyVar.mExtWorkEn = false;
                        MyVar.mPolarity = false;
                        // Run variance and turn-off delay change only in the text; 60 passes the
                        // 15 clamp unchanged.
                        mRunVar.setText(Integer.toString(25));
                        mTurnOffDelay.setText(Integer.toString(60));
						// Coded settings are reset directly, and their button labels follow on the
						// next pass.
						MyVar.mSpdInstalled = 0;
						MyVar.mLpType[0] = 0;
						MyVar.mLpType[1] = 0;
						MyVar.mLpType[2] = 0;
						// Float.toString gives "5.0" and "100.0", which isNumber accepts. The next
						// pass stores 500 in metric or (int)(5.0 × 160.934) = 804 in English
						// units, so the result depends on mSysunit.
						mTestSpeed.setText(Float.toString(5.0f));
						mSpeedCal.setText(Float.toString(100.0f));

					}
				});

		builder.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						// Closes the dialog without changing anything.
						dialog.cancel();

					}
				});

		AlertDialog alert = builder.create();
		alert.show();

	}

}
