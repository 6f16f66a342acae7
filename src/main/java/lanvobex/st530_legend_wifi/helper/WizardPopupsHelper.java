/*
 * Shows modal dialogs that guide the user through sensor count setup, sensitivity, seed rate
 * calibration, alarm percentage and sensor count mismatches, and writes each answer into the
 * shared GlobalVariables application object. Each method only builds and shows a dialog; the state
 * changes happen later, in the button callbacks. setupwiz calls itself from its buttons, stepping
 * tower by tower and loop by loop while it adds to a running sensor total. autoSetSens and
 * autoSetRate hold the arithmetic that the sensitivity and seed rate dialogs use. The static
 * exit_alert chains into loggfile, which can zip a working directory before it finishes the
 * activity.
 */
package lanvobex.st530_legend_wifi.helper;

import lanvobex.st530_legend_wifi.activity.ProductSaveActivity;
import lanvobex.st530_legend_wifi.service.FileService;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.EditText;

import java.util.Date;

public class WizardPopupsHelper {
	/**
	 * Context used to build most dialogs and to start ProductSaveActivity from seedratewiz.
	 */
	private Context mMainAct;
	/**
	 * Zero-based loop index that the instance-level dialogs act on, fixed at construction; titles
	 * show it one-based.
	 */
	private int mLoop;
	/**
	 * Read only by setupcal, which clamps it into the range 0..MAX_SENSOR.
	 */
	private int snrcnt;

	/**
	 * Application-wide state shared with the rest of the app; every setting these dialogs change
	 * is written here.
	 */
	protected GlobalVariables MyVar;

	public WizardPopupsHelper(Context mContext, int tmploop) {
		mMainAct = mContext;
		mLoop = tmploop;
		// The application object must be a GlobalVariables, or this cast throws
		// ClassCastException.
		MyVar = ((GlobalVariables) mContext.getApplicationContext());
	}

	/**
	 * Only loopwiz 1 adds the Next button; any other value shows just Done and Cancel. loop and
	 * tower are zero-based indexes.
	 */
	public void setupwiz(int loopwiz, final int loop, final int tower) {
		AlertDialog.Builder Dialog = new AlertDialog.Builder(mMainAct);
		Dialog.setTitle(String.format("Tower Setup Wizard Loop %d", loop + 1));
		final EditText input = new EditText(mMainAct);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		Dialog.setView(input);

		switch (loopwiz) {
		case 1:
			// Next on the last tower restarts at tower 0 of the following loop, so this reset
			// gives each loop its own fresh total.
			if (tower == 0)
				MyVar.wiztotsnrcnt = 0;
			Dialog.setMessage(String.format("How many Sensors on Tower %d",
					tower + 1));
			input.setText("0");
			input.setSelection(input.getText().length()); // Set cursor to end
															// of text
			Dialog.setPositiveButton("Next",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							int i, tmpsnrcnt = 0;
							// Empty input counts as zero sensors for this tower.
							if (input.getText().length() != 0) {
								tmpsnrcnt = Integer.valueOf(input.getText()
										.toString());
								// Sensors get consecutive numbers across towers: 3 on tower 0 and
								// then 2 on tower 1 give snrrun 1,2,3,4,5 and snrsct 0,0,0,1,1.
								for (i = 0; i < tmpsnrcnt; i++) {
									MyVar.snrrun[loop][MyVar.wiztotsnrcnt + i] = MyVar.wiztotsnrcnt
											+ i + 1;
									MyVar.snrsct[loop][MyVar.wiztotsnrcnt + i] = tower;
								}
								MyVar.wiztotsnrcnt += tmpsnrcnt;
							}
							// Tower index 11, the twelfth tower, ends the loop: the total becomes
							// the row count and mSens flags whether the loop has any sensor.
							if (tower >= 11) {
								MyVar.mRowCnt[loop] = MyVar.wiztotsnrcnt;
								if (MyVar.wiztotsnrcnt > 0)
									MyVar.mSens[loop] = 1;
								else
									MyVar.mSens[loop] = 0;
								// Only loops 0 to 2 are chained, so the wizard stops after the
								// third loop.
								if (loop < 2) {
									setupwiz(1, loop + 1, 0);
								}
							} else
								setupwiz(1, loop, tower + 1);

						}
					});
			break;
		default:
			break;
		}
		// Done records the current tower and closes the loop at once, skipping the remaining
		// towers, then moves to the next loop the same way Next does after the last tower.
		Dialog.setNeutralButton("Done",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						int i, tmpsnrcnt = 0;
						if (input.getText().length() != 0) {
							tmpsnrcnt = Integer.valueOf(input.getText()
									.toString());
							for (i = 0; i < tmpsnrcnt; i++) {
								MyVar.snrrun[loop][MyVar.wiztotsnrcnt + i] = MyVar.wiztotsnrcnt
										+ i + 1;
								MyVar.snrsct[loop][MyVar.wiztotsnrcnt + i] = tower;
								MyVar.mSens[loop] = 1;
							}
							MyVar.wiztotsnrcnt += tmpsnrcnt;
							if (MyVar.wiztotsnrcnt > 0)
								MyVar.mSens[loop] = 1;
							else
								MyVar.mSens[loop] = 0;
						}
						MyVar.mRowCnt[loop] = MyVar.wiztotsnrcnt;
						if (loop < 2) {
							setupwiz(1, loop + 1, 0);
						}
					}
				});

		// Cancel writes nothing further, but the counts already entered for earlier towers remain
		// in snrrun, snrsct and wiztotsnrcnt.
		Dialog.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		final AlertDialog dialogbox = Dialog.create();
		WindowManager.LayoutParams params = dialogbox.getWindow()
				.getAttributes();
		params.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
		dialogbox.getWindow().setAttributes(params);
		// setLayout takes pixel sizes, so the window is asked to be 100 by 100 pixels.
		dialogbox.getWindow().setLayout(100, 100);
		dialogbox.show();

	}

	/**
	 * Clamps snrcnt into 0..MAX_SENSOR, copies the result into both the input count and the sensor
	 * count for the loop, then resets the speed, polarity and error settings to fixed defaults.
	 */
	public void setupcal(int loop) {

		if (snrcnt > GlobalVariables.MAX_SENSOR)
			MyVar.mLpInpCnt[loop] = GlobalVariables.MAX_SENSOR;
		else if (snrcnt < 0)
			MyVar.mLpInpCnt[loop] = 0;
		else
			MyVar.mLpInpCnt[loop] = snrcnt;

		MyVar.mSnrCnt[loop] = MyVar.mLpInpCnt[loop];
		MyVar.mExtWorkEn = false;
		MyVar.mSpdInstalled = 0;
		MyVar.mSpdCal = 100.0f;
		MyVar.mPolarity = false;
		MyVar.mErrHist = 5;
		MyVar.mErrBuff = 5;
	}

	/**
	 * Returns the highest index into mSensTbl whose entry is at most 75% of the smallest positive
	 * sensor rate. Example: if the smallest rate is 20, the threshold is 15, and the downward scan
	 * returns the first index whose entry is 15 or less. Returns 1 when the loop has no sensors or
	 * no entry qualifies, so index 0 is never returned.
	 */
	public int autoSetSens(int loop) {
		int i;
		if (MyVar.mSnrCnt[loop] > 0) {
			// Starting at the last table entry means rates above that entry never lower minRate.
			float minRate = MyVar.mSensTbl[MyVar.mSensTbl.length - 1];
			for (i = 0; i < MyVar.mSnrCnt[loop]; i++) {
				if ((MyVar.mVarSeedRate[loop][i] < minRate)
						&& (MyVar.mVarSeedRate[loop][i] > 0)) {
					minRate = MyVar.mVarSeedRate[loop][i];
				}
			}
			for (i = (MyVar.mSensTbl.length - 1); i > 0; i--) {
				if ((minRate * 0.75) >= MyVar.mSensTbl[i])
					return i;
			}
		}

		return 1;
	}

	/**
	 * Stores newrate as the calibration rate and returns newrate divided by a normalized total
	 * rate. That total is built by spreading each running sensor across a band around the midpoint
	 * of the observed rates.
	 */
	public float autoSetRate(int loop, float newrate) {
		int snr;
		float myscale = 0.0f;
		float totSeed = 0.0f;

		MyVar.mLpCalRate[loop] = newrate;
		// After this zeroing, the test below that minRate is under 1 lets the first qualifying
		// rate set the minimum.
		MyVar.mLpMaxRate[loop] = 0.0f;
		MyVar.mLpMinRate[loop] = 0.0f;
		for (snr = 0; snr < MyVar.mSnrCnt[loop]; snr++) {
			// Rates of 1 or less are left out of both the maximum and the minimum.
			if ((MyVar.mSeedRate[loop][snr] > 1)
					&& (MyVar.mLpMaxRate[loop] < MyVar.mSeedRate[loop][snr])) {
				MyVar.mLpMaxRate[loop] = MyVar.mSeedRate[loop][snr];
			}
			if ((MyVar.mSeedRate[loop][snr] > 1)
					&& ((MyVar.mLpMinRate[loop] > MyVar.mSeedRate[loop][snr])
							|| (MyVar.mLpMinRate[loop] < 1))) {
				MyVar.mLpMinRate[loop] = MyVar.mSeedRate[loop][snr];
			}
		}
		// Example: minimum 40 and maximum 60 give an average of 50; with mRunVariance 10 the band
		// becomes 47.5 to 52.5. If no rate is above 1, the band keeps its earlier values.
		if ((MyVar.mLpMaxRate[loop] > 0) && (MyVar.mLpMinRate[loop] > 0)) {
			float average = ((MyVar.mLpMaxRate[loop] - MyVar.mLpMinRate[loop]) / 2.0f)
					+ MyVar.mLpMinRate[loop];

			MyVar.mNormMaxRate[loop] = average
					* (1.0f + (MyVar.mRunVariance / 200.0f));
			MyVar.mNormMinRate[loop] = average
					* (1.0f - (MyVar.mRunVariance / 200.0f));
		}
		for (snr = 0; snr < MyVar.mSnrCnt[loop]; snr++) {
			// Each sensor maps linearly into the band: in the example above, a rate of 60 scales
			// to 1 and adds 52.5, and a rate of 40 adds 47.5.
			if (MyVar.snrrun[loop][snr] > 0) {
				// equal rates have no spread: each sensor stands at the middle
				myscale = (MyVar.mLpMaxRate[loop] == MyVar.mLpMinRate[loop]) ? 0.5f
						: (MyVar.mSeedRate[loop][snr] - MyVar.mLpMinRate[loop])
						/ (MyVar.mLpMaxRate[loop] - MyVar.mLpMinRate[loop]);
				totSeed += ((MyVar.mNormMaxRate[loop] - MyVar.mNormMinRate[loop])
						* myscale) + MyVar.mNormMinRate[loop];
			}
		}

		totSeed = totSeed / MyVar.mMyHaPerSec;

		// A calibration rate below 0.01 clears the maximum and minimum and returns the neutral
		// factor 1.0.
		if (MyVar.mLpCalRate[loop] < 0.01) {
			MyVar.mLpMaxRate[loop] = 0.0f;
			MyVar.mLpMinRate[loop] = 0.0f;
			return 1.0f;
		}
		return newrate / totSeed;

	}

	/**
	 * Lets the user type a sensitivity index or compute one. Update writes a typed value only when
	 * it is below the table length and ignores larger values; empty input sets 0.
	 */
	public void senswiz(Context mContext) {
		AlertDialog.Builder Dialog = new AlertDialog.Builder(mContext);
		Dialog.setTitle(String.format("Loop%d Sensitivity Wizard", mLoop + 1));
		Dialog.setMessage("Edit Sensitivity or Select Wizard");
		final EditText input = new EditText(mContext);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		Dialog.setView(input);
		// The field starts with the current setting, so pressing Update without editing keeps it.
		input.setText(String.format("%d", MyVar.mSens[mLoop]));
		input.setSelection(input.getText().length()); // Set cursor to end of
														// text
		Dialog.setPositiveButton("Update",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (input.getText().length() == 0
								|| Integer.valueOf(input.getText().toString()) < MyVar.mSensTbl.length) {
							if (input.getText().length() != 0) {
								if (Integer.valueOf(input.getText().toString()) < MyVar.mSensTbl.length)
									MyVar.mSens[mLoop] = Integer
											.valueOf(input.getText().toString());
								else
									MyVar.mSens[mLoop] = MyVar.mSensTbl.length - 1;
							} else
								MyVar.mSens[mLoop] = 0;
						}
					}
				});

		Dialog.setNeutralButton("Wizard", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Uses the current seed rates of this loop to choose the index.
				MyVar.mSens[mLoop] = autoSetSens(mLoop);
			}
		});

		Dialog.setNegativeButton("Ignore",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});
		final AlertDialog dialogbox = Dialog.create();
		WindowManager.LayoutParams params = dialogbox.getWindow()
				.getAttributes();
		params.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
		dialogbox.getWindow().setAttributes(params);
		dialogbox.show();
	}

	/**
	 * If the loop has a blocked run, the dialog takes no input, and Ok falls back to recomputing
	 * the sensitivity. Otherwise Ok passes the entered rate to autoSetRate and stores the returned
	 * factor in mRateWiz.
	 */
	public void seedratewiz(Context mContext, final int pop_per_sec) {
		AlertDialog.Builder Dialog = new AlertDialog.Builder(mContext);

		if (MyVar.mBadRun[mLoop] > 0) {
			Dialog.setTitle(String.format("Loop%d SeedRate Wizard", mLoop + 1));
			Dialog.setMessage("Blocked Run Preventing SeedRate Wizard");

			Dialog.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							MyVar.mSens[mLoop] = autoSetSens(mLoop);
						}
					});
			Dialog.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Canceled.
						}
					});
		}

		else {

			Dialog.setTitle(String.format("Loop%d SeedRate Wizard", mLoop + 1));
			Dialog.setMessage("Enter Actual Seedrate");
			final EditText input = new EditText(mMainAct);
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			Dialog.setView(input);
			input.setText("0");
			input.setSelection(input.getText().length()); // Set cursor to end
															// of text
			Dialog.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Nothing is written when the field is empty or pop_per_sec is 1 or
							// less.
							if (input.getText().length() > 0
									&& pop_per_sec > 1) {

								// When mSysunit is true, the entered value is divided by a fixed
								// factor before calibration.
								if (MyVar.mSysunit)
									MyVar.mRateWiz[mLoop] = autoSetRate(
											mLoop,
											(Float.valueOf(input.getText()
													.toString()) / 0.892179f));
								else
									MyVar.mRateWiz[mLoop] = autoSetRate(
											mLoop,
											Float.valueOf(input.getText()
													.toString()));
							}
						}
					});
			Dialog.setNeutralButton("Product",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Opens the product screen and passes this loop's index under the
							// extra key "Loop".
							Intent seedintent = new Intent(mMainAct,
									ProductSaveActivity.class);
							seedintent.putExtra("Loop", mLoop);
							mMainAct.startActivity(seedintent);
						}
					});

			Dialog.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Canceled.
						}
					});
		}
		final AlertDialog dialogbox = Dialog.create();
		WindowManager.LayoutParams params = dialogbox.getWindow()
				.getAttributes();
		params.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
		dialogbox.getWindow().setAttributes(params);
		dialogbox.show();
	}

	/**
	 * Sets the high and low alarm percentages for the loop to one shared value, with 50 as the
	 * default.
	 */
	public void seedalarmwiz() {
		AlertDialog.Builder Dialog = new AlertDialog.Builder(mMainAct);
		Dialog.setTitle(String
				.format("Loop%d SeedAlarm Wizard", mLoop + 1));
			Dialog.setMessage("Update Alarm Percentage");
			final EditText input = new EditText(mMainAct);
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			Dialog.setView(input);
			input.setText("50");
			input.setSelection(input.getText().length()); // Set cursor to end
															// of text
			Dialog.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Only one- or two-digit entries are accepted, which keeps the value
							// between 0 and 99.
							if (input.getText().length() > 0
									&& input.getText().length() < 3) {
								MyVar.mRateHi[mLoop] = Integer.valueOf(input.getText()
										.toString());
								MyVar.mRateLo[mLoop] = MyVar.mRateHi[mLoop];
							}
						}
					});

			Dialog.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Canceled.
						}
					});
		final AlertDialog dialogbox = Dialog.create();
		WindowManager.LayoutParams params = dialogbox.getWindow()
				.getAttributes();
		params.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
		dialogbox.getWindow().setAttributes(params);
		dialogbox.show();
	}
	
	

	/**
	 * Shows which sensor count disagrees and offers to replace the expected count. The ECU count
	 * wins when it differs from the tablet count; otherwise the forward and reverse totals are
	 * used when there is no data count, and the data count is used when there is one.
	 */
	public void snrcnt_alert() {
		// The ECU count is read once, when the dialog is built, while the button handlers read the
		// other counts when they are pressed.
		int mLpSnrCntTemp = MyVar.mLpSnrCnt[mLoop];
		AlertDialog.Builder adb = new AlertDialog.Builder(mMainAct);
		if (MyVar.mLpInpCnt[mLoop] != mLpSnrCntTemp)
			adb.setTitle("Loop" + (mLoop+1) + "  Tablet (" + MyVar.mLpInpCnt[mLoop] + ") / ECU ("
					+ mLpSnrCntTemp + ") Expected sensor Mismatch ");
		else if (MyVar.mLpDataCnt[mLoop] == 0)
			adb.setTitle("Loop"+(mLoop+1)+"  "
					+ (MyVar.mLpFwdLast[mLoop] + MyVar.mLpRevLast[mLoop])
					+ " Sensors Detected! Expected " + MyVar.mLpInpCnt[mLoop]
					+ " Sensors");
		else
			adb.setTitle("Loop" +(mLoop+1)+ "  " + MyVar.mLpDataCnt[mLoop]+ " Sensors Detected! Expected " + MyVar.mLpInpCnt[mLoop]
							+ " Sensors");
		adb.setMessage("Update Loop" +(mLoop+1)+" Sensor Count?");
		// Besides setting the count, Update clears the first ten tower counts and puts the whole
		// count on tower 0.
		adb.setPositiveButton("Update Tower " +(mLoop+1), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (MyVar.mLpInpCnt[mLoop] != mLpSnrCntTemp)
					MyVar.mLpInpCnt[mLoop] = mLpSnrCntTemp;
				else if (MyVar.mLpDataCnt[mLoop] == 0)
					MyVar.mLpInpCnt[mLoop] = (MyVar.mLpFwdLast[mLoop] + MyVar.mLpRevLast[mLoop]);
				else
					MyVar.mLpInpCnt[mLoop] = MyVar.mLpDataCnt[mLoop];
				MyVar.mLpInpCntRX[mLoop] = MyVar.mLpInpCnt[mLoop];
				for (int c = 0; c < 10; c++)
					MyVar.mTowerSnrCnt[mLoop][c] = 0;
				MyVar.mTowerSnrCnt[mLoop][0] = MyVar.mLpInpCnt[mLoop];

			}
		});
		// Ignore still adopts the same count as Update, but it leaves the per-tower counts
		// unchanged.
		adb.setNegativeButton("Ignore", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (MyVar.mLpInpCnt[mLoop] != mLpSnrCntTemp)
					MyVar.mLpInpCnt[mLoop] = mLpSnrCntTemp;
				else if (MyVar.mLpDataCnt[mLoop] == 0)
					MyVar.mLpInpCnt[mLoop] = (MyVar.mLpFwdLast[mLoop] + MyVar.mLpRevLast[mLoop]);
				else
					MyVar.mLpInpCnt[mLoop] = MyVar.mLpDataCnt[mLoop];
				MyVar.mLpInpCntRX[mLoop] = MyVar.mLpInpCnt[mLoop];

			}
		});
		final AlertDialog dialogbox = adb.create();
		WindowManager.LayoutParams params = dialogbox.getWindow().getAttributes();
		// This dialog is pinned to the top left, while the other dialogs here are centered.
		params.gravity = Gravity.TOP | Gravity.LEFT;
		dialogbox.getWindow().setAttributes(params);
		dialogbox.show();
	}




	/**
	 * The confirmation cannot be dismissed with back or an outside tap; Yes goes on to the error
	 * file prompt and No only closes it.
	 */
	public static void exit_alert(final String workdir,final String errorfile,final Activity myactivity) {

		AlertDialog.Builder builder = new AlertDialog.Builder(myactivity);
		builder.setMessage("Are you sure you want to exit?");
		builder.setCancelable(false);

		builder.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						loggfile(workdir,errorfile, myactivity);
					}
				});

		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alert11 = builder.create();
		alert11.show();
	}

	/**
	 * Both buttons end by finishing the activity; Yes first zips workdir under errorfile with a
	 * day, month and year suffix.
	 */
	public static void loggfile(final String workdir,final String errorfile, final Activity myactivity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(myactivity);
		builder.setMessage("Would you like to create an Error file package");
		builder.setCancelable(false);

		builder.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						CharSequence timestamp = DateFormat
								.format("_dd_MM_yyyy", new Date().getTime());
						// The zip runs inside the click handler, before finish is called.
						FileService.zipworkingdir(
								myactivity.getBaseContext(), workdir,errorfile+timestamp);
						myactivity.finish();
					}
				});

		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				myactivity.finish();
			}
		});

		AlertDialog alert11 = builder.create();
		alert11.show();
	}
}
