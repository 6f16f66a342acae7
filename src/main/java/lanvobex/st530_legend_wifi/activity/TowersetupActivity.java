/*
 * An Android screen that lets the user give each sensor of one loop a run number and a section
 * number, using a pair of spinners per sensor. The screen shows a page of 30 sensors, laid out as
 * three columns of ten rows. UpdateSectGraphic draws a page from the per-loop arrays snrrun and
 * snrsct held in the application object, and onItemSelected writes each spinner choice straight
 * back into those arrays. The banner images page the grid, switch loops, reset values after a
 * confirm dialog, save, and save or recall two profiles. The snridx and loop fields must match the
 * page last drawn, because a spinner's slot is mapped back to sensor snridx plus slot.
 */
package lanvobex.st530_legend_wifi.activity;

import lanvobex.st530_legend_wifi.R;
import lanvobex.st530_legend_wifi.helper.GlobalVariables;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Assigns each sensor of a loop to a run and a section
 */
public class TowersetupActivity extends Activity implements AdapterView.OnItemSelectedListener {
	// Debugging
	private static final String TAG = "Towersetup";

	/**
	 * The application object, cast from getApplicationContext; it holds the sensor counts, run
	 * counts and per-loop assignment arrays that every handler here reads and writes.
	 */
	protected GlobalVariables MyVar;    // my variables

	/**
	 * The grid is MAXROW rows by MAXCOL columns, so each page holds 30 sensor slots.
	 */
	private static final int MAXROW = 10;
	private static final int MAXCOL = 3;

	/**
	 * Each array has one entry per page slot; the entries are created once in onCreate and reused
	 * on every redraw and page.
	 */
	private Spinner[] mRunSnr = new Spinner[(MAXROW*MAXCOL)];
	private Spinner[] mRunSct = new Spinner[(MAXROW*MAXCOL)];
	private ArrayAdapter[] mRunSnrAdapter = new ArrayAdapter[(MAXROW*MAXCOL)];
	private ArrayAdapter<CharSequence>[] mRunSctAdapter = new ArrayAdapter[(MAXROW*MAXCOL)];
	/**
	 * Run choices 0 through the loop's run count inclusive, so a spinner position equals the run
	 * number it shows. All run adapters share this one list.
	 */
	private List<Integer> mSnrList;

	private LinearLayout SetupLayout[] = new LinearLayout[MAXCOL];
	private LinearLayout HorzLayout[] = new LinearLayout[MAXROW*MAXCOL];

	/**
	 * Zero-based index of the first sensor on the shown page; it is always a multiple of 30.
	 */
	private int snridx;
	private TextView configtitle;
	/**
	 * Current loop index; the switch buttons set it to 0, 1 or 2.
	 */
	private int loop;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Log.e(TAG, "+++ ON CREATE +++");

		// Set the content view
		setContentView(R.layout.tower_setup);

		MyVar = ((GlobalVariables) getApplicationContext()); // global variables

		Bundle extras = getIntent().getExtras();
		// The launching intent must carry an int extra named loop, zero-based; the title adds one
		// for display.
		loop = extras.getInt("loop");

		configtitle = (TextView) findViewById(R.id.configtitle);
		configtitle.setText(String.format("Loop %d  Configuration of %d sensors on %d runs", loop + 1,
			MyVar.mSnrCnt[loop], MyVar.mRowCnt[loop]));
		
		// Slots at and beyond the loop's sensor count are zeroed, so only the first mSnrCnt
		// entries carry assignments.
		for(int i=MyVar.mSnrCnt[loop]; i<GlobalVariables.MAX_SENSOR; i++) {
			MyVar.snrrun[loop][i] = 0;
			MyVar.snrsct[loop][i] = 0;
		}

		// Builds the list in ascending order with one more entry than the run count; for example,
		// 4 runs gives [0, 1, 2, 3, 4].
		mSnrList = new ArrayList<Integer>()
			{{
				for (int i=0; i<=MyVar.mRowCnt[loop]; i++) add(i);
			}};

        Collections.sort(mSnrList);

		for (int i=0; i<MAXCOL; i++)
			SetupLayout[i] = new LinearLayout(this);

		// Because every run adapter wraps the same mSnrList, refilling that list on a loop switch
		// changes the choices of all run spinners; the redraw that follows reattaches them.
		for (int i=0; i<MAXROW*MAXCOL; i++) {
			mRunSnr[i] = new Spinner(this);
			mRunSct[i] = new Spinner(this);
			HorzLayout[i] = new LinearLayout(this);
			mRunSnrAdapter[i] = new ArrayAdapter<>(this, R.layout.nodespinner, mSnrList);
			mRunSctAdapter[i] = ArrayAdapter.createFromResource( this, R.array.sct_arrays, R.layout.nodespinner);
        }

		ImageView img = (ImageView) findViewById(R.id.banner1);
		img.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Back only if this is not the first page; for example, snridx 60 becomes 30.
				if (snridx >= (MAXROW*MAXCOL))
				{
					snridx = snridx - (MAXROW*MAXCOL);
					UpdateSectGraphic(loop, snridx);
				}
			}
		});
		img = (ImageView) findViewById(R.id.banner14);
		img.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Forward only while a later page still holds sensors. With 70 sensors, snridx
				// goes 0, 30, 60, and then stops because 60 is not below 40. The page at 60 shows
				// sensors 61 to 70 and blank rows after them.
				if (snridx < (MyVar.mSnrCnt[loop] - (MAXROW*MAXCOL)))
				{
					snridx = snridx + (MAXROW*MAXCOL);
					UpdateSectGraphic(loop, snridx);
				}
			}
		});
		img = (ImageView) findViewById(R.id.banner2);
		img.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		img = (ImageView) findViewById(R.id.banner3);
		img.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Switches to loop 0 and returns to its first page. It retitles the screen, clears
				// slots past that loop's sensor count, and rebuilds the run choices from that
				// loop's run count before redrawing. The next two handlers do the same for loops 1
				// and 2.
				snridx = 0;
				loop = 0;

				configtitle = (TextView) findViewById(R.id.configtitle);
				configtitle.setText(String.format("Loop %d  Configuration of %d sensors on %d runs", loop + 1,
					MyVar.mSnrCnt[loop], MyVar.mRowCnt[loop]));

				for(int i=MyVar.mSnrCnt[loop]; i<GlobalVariables.MAX_SENSOR; i++) {
					MyVar.snrrun[loop][i] = 0;
					MyVar.snrsct[loop][i] = 0;
				}

				mSnrList.clear();
				for (int i=0;i<=MyVar.mRowCnt[loop];i++) mSnrList.add(i);
				Collections.sort(mSnrList);

				UpdateSectGraphic(loop,snridx);
			}
		});
		img = (ImageView) findViewById(R.id.banner4);
		img.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				snridx = 0;
				loop = 1;

				configtitle = (TextView) findViewById(R.id.configtitle);
				configtitle.setText(String.format("Loop %d  Configuration of %d sensors on %d runs", loop + 1,
					MyVar.mSnrCnt[loop], MyVar.mRowCnt[loop]));

				for(int i=MyVar.mSnrCnt[loop]; i<GlobalVariables.MAX_SENSOR; i++) {
					MyVar.snrrun[loop][i] = 0;
					MyVar.snrsct[loop][i] = 0;
				}

				mSnrList.clear();
				for (int i=0;i<=MyVar.mRowCnt[loop];i++) mSnrList.add(i);
				Collections.sort(mSnrList);

				UpdateSectGraphic(loop,snridx);
			}
		});
		img = (ImageView) findViewById(R.id.banner5);
		img.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				snridx = 0;
				loop = 2;

				configtitle = (TextView) findViewById(R.id.configtitle);
				configtitle.setText(String.format("Loop %d  Configuration of %d sensors on %d runs", loop + 1,
					MyVar.mSnrCnt[loop], MyVar.mRowCnt[loop]));

				for(int i=MyVar.mSnrCnt[loop]; i<GlobalVariables.MAX_SENSOR; i++) {
					MyVar.snrrun[loop][i] = 0;
					MyVar.snrsct[loop][i] = 0;
				}

				mSnrList.clear();
				for (int i=0;i<=MyVar.mRowCnt[loop];i++) mSnrList.add(i);
				Collections.sort(mSnrList);

				UpdateSectGraphic(loop,snridx);
			}
		});
		img = (ImageView) findViewById(R.id.banner6);
		img.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				section_alert();
			}
		});
		img = (ImageView) findViewById(R.id.banner8);
		img.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Profile slot 0; the next handler uses slot 1.
				profile_alert(0);
			}
		});
		img = (ImageView) findViewById(R.id.banner9);
		img.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				profile_alert(1);
			}
		});
		img = (ImageView) findViewById(R.id.banner11);
		img.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(TowersetupActivity.this, "You have Saved your Settings!", Toast.LENGTH_LONG).show();
				MyVar.SaveVar.WriteData();
			}
		});
		img = (ImageView) findViewById(R.id.banner13);
		img.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setup_alert();	
			}
		});
		
		// The first draw shows the first page; snridx still holds its default of 0, which matches
		// this start index.
		UpdateSectGraphic(loop,0);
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

		// The shared mMyAppVisible flag is true while this screen is in the foreground and cleared
		// in onPause.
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
    }

	/**
	 * Rebuilds the whole grid for the given loop, with startidx as the first sensor shown. Callers
	 * pass the same value they store in snridx, since onItemSelected relies on snridx to map slots
	 * back to sensors.
	 */
	void UpdateSectGraphic(int loop, int startidx) {
		// The container is looked up by its resource name at run time.
		LinearLayout snrlayout = (LinearLayout) findViewById(getResources().getIdentifier("snrlayout", "id", getPackageName()));

		// The same column, row and spinner objects are re-added on every redraw. Each must first
		// be detached from its old parent, or addView throws IllegalStateException for a child
		// that already has a parent.
		snrlayout.removeAllViews();

		for(int j=0;j<MAXCOL;j++) {
			SetupLayout[j].removeAllViews();
			// Width 0 with weight 1 splits the width equally among the three columns.
			LinearLayout.LayoutParams mVertParam = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
			SetupLayout[j].setOrientation(LinearLayout.VERTICAL);
			SetupLayout[j].setLayoutParams(mVertParam);
			
			LinearLayout HeadLayout = new LinearLayout(this);
			// The header takes the same weight as each of the ten rows, so it gets one eleventh of
			// the column height.
			LinearLayout.LayoutParams mHorzParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
			HeadLayout.setOrientation(LinearLayout.HORIZONTAL);       
			HeadLayout.setLayoutParams(mHorzParam);

			TextView snrhdr = new TextView(this); 
			LinearLayout.LayoutParams snrhdrParam = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1.0f);
			snrhdrParam.setMargins(5, 0, 0, 0);
			snrhdr.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.text_small));
			snrhdr.setText("Sensor");
			snrhdr.setTextColor(Color.WHITE);
			snrhdr.setTypeface(snrhdr.getTypeface(), Typeface.BOLD);
			snrhdr.setBackgroundColor(Color.BLACK);
			snrhdr.setGravity(Gravity.CENTER);
			snrhdr.setLayoutParams(snrhdrParam);
			HeadLayout.addView(snrhdr);
			
			TextView runhdr = new TextView(this); 
			LinearLayout.LayoutParams runhdrParam = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1.0f);
			runhdr.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.text_small));
			runhdr.setText("Run");
			runhdr.setTextColor(Color.WHITE);
			runhdr.setTypeface(runhdr.getTypeface(), Typeface.BOLD);
			runhdr.setBackgroundColor(Color.BLACK);
			runhdr.setGravity(Gravity.CENTER);
			runhdr.setLayoutParams(runhdrParam);			    	       				        	
			HeadLayout.addView(runhdr);
			
			TextView secthdr = new TextView(this);
			LinearLayout.LayoutParams secthdrParam = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1.0f);
			secthdrParam.setMargins(0, 0, 5, 0);
			secthdr.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.text_small));
			secthdr.setText("Section");
			secthdr.setTextColor(Color.WHITE);
			secthdr.setTypeface(secthdr.getTypeface(), Typeface.BOLD);
			secthdr.setBackgroundColor(Color.BLACK);
			secthdr.setGravity(Gravity.CENTER);
			secthdr.setLayoutParams(secthdrParam);			    	       				        	
			HeadLayout.addView(secthdr);
        	
        	SetupLayout[j].addView(HeadLayout);
			
			for(int i=0;i<MAXROW;i++) {    				
				// row shading alternates by row and by column
				int rowbkgd = ((j%2)==0)?((i%2)==0)?0xFF0F5094:0xFF0765C6:((i%2)==0)?0xFF2674C4:0xFF5BA5F1;
				// Slots are numbered down each column: column j, row i gives i + 10j. For example,
				// column 2 row 3 is slot 23, and on the page starting at 30 it shows sensor 54.
				int colrowidx = (i+(j*MAXROW));

				HorzLayout[colrowidx].removeAllViews();
				LinearLayout.LayoutParams HorzParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
				HorzLayout[colrowidx].setOrientation(LinearLayout.HORIZONTAL);       
				HorzLayout[colrowidx].setLayoutParams(HorzParam);

				TextView snrname = new TextView(this); 
				LinearLayout.LayoutParams snrnameParam = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1.0f);
				snrnameParam.setMargins(5, 0, 0, 0);
				snrname.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelSize(R.dimen.text_small));
				snrname.setText(Integer.toString((i+(j*MAXROW)+startidx)+1));
				snrname.setTextColor(Color.WHITE);
				snrname.setTypeface(snrname.getTypeface(), Typeface.BOLD);
				snrname.setBackgroundColor(rowbkgd);
				snrname.setGravity(Gravity.CENTER);
				snrname.setLayoutParams(snrnameParam);

				LinearLayout.LayoutParams SnrParam = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.FILL_PARENT, 1.0f);
				mRunSnr[colrowidx].setPrompt(this.getResources().getString(R.string.SnrNumber));
				mRunSnr[colrowidx].setBackgroundColor(rowbkgd);
				mRunSnr[colrowidx].setGravity(Gravity.CENTER);
				mRunSnr[colrowidx].setLayoutParams(SnrParam);
				mRunSnrAdapter[colrowidx].setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				mRunSnr[colrowidx].setAdapter(mRunSnrAdapter[colrowidx]);
				mRunSnr[colrowidx].setOnItemSelectedListener(this);
				// The position is found by looking up the stored run value in mSnrList; since the
				// list is 0..runs, the position equals the run number.
				mRunSnr[colrowidx].setSelection(mSnrList.indexOf(MyVar.snrrun[loop][(i+(j*MAXROW)+startidx)]));
        		        	
				LinearLayout.LayoutParams SctParam = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.FILL_PARENT, 1.0f);
				SctParam.setMargins(0, 0, 5, 0);
				mRunSct[colrowidx].setPrompt(this.getResources().getString(R.string.SctNumber));
				mRunSct[colrowidx].setBackgroundColor(rowbkgd);
				mRunSct[colrowidx].setGravity(Gravity.CENTER);
				mRunSct[colrowidx].setLayoutParams(SctParam);
				mRunSctAdapter[colrowidx].setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				mRunSct[colrowidx].setAdapter(mRunSctAdapter[colrowidx]);
				mRunSct[colrowidx].setOnItemSelectedListener(this);
				// The stored section value is used directly as the position in the sct_arrays
				// entries.
				mRunSct[colrowidx].setSelection(MyVar.snrsct[loop][(i+(j*MAXROW)+startidx)]);

				// The blank cells reuse the row's layout params and colour, so empty rows keep the
				// same widths and shading as filled ones.
				TextView snrnull = new TextView(this);
				snrnull.setText("");
				snrnull.setBackgroundColor(rowbkgd);
				snrnull.setLayoutParams(snrnameParam);
				
				TextView runnull = new TextView(this);
				runnull.setText("");
				runnull.setBackgroundColor(rowbkgd);
				runnull.setLayoutParams(SnrParam);

				TextView sctnull = new TextView(this);
				sctnull.setText("");
				sctnull.setBackgroundColor(rowbkgd);
				sctnull.setLayoutParams(SctParam);

				// Slots past the last sensor get blank cells instead of spinners. For example,
				// with 70 sensors on the page starting at 60, slot 10 is sensor index 70, which is
				// not below 70, so it is blank.
				if((colrowidx+startidx)<(MyVar.mSnrCnt[loop]))
				{
					HorzLayout[colrowidx].addView(snrname);
					HorzLayout[colrowidx].addView(mRunSnr[colrowidx]);
					HorzLayout[colrowidx].addView(mRunSct[colrowidx]);
				}
				else
				{
					HorzLayout[colrowidx].addView(snrnull);
					HorzLayout[colrowidx].addView(runnull);
					HorzLayout[colrowidx].addView(sctnull);
				}
				
				SetupLayout[j].addView(HorzLayout[colrowidx]); 
			}   

			snrlayout.addView(SetupLayout[j]);
		}
	}

	/**
	 * Finds which of the 60 spinners fired by comparing object identity, then stores the chosen
	 * position for sensor snridx + slot. For run spinners the position is the run number itself.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		for(int i=0;i<(MAXROW*MAXCOL);i++)
		{
			if(parent == mRunSnr[i]) {
				MyVar.snrrun[loop][(snridx + i)] = pos;
				break;
			}			
			else if(parent == mRunSct[i]) {
				MyVar.snrsct[loop][(snridx + i)] = pos;
				// later sensors may not have a lower section than this one
				for(int j=(snridx + i+1);j<MyVar.mSnrCnt[loop];j++) { 
					if(MyVar.snrsct[loop][j] < pos)
						MyVar.snrsct[loop][j] = pos;
					// Only sensors on the shown page have a spinner to refresh. Because
					// propagation only ever raises values, any listener calls fired by these
					// setSelection calls leave the values unchanged. For example, sections
					// 0,0,2,1,3 with sensor 2 set to 2 become 0,2,2,2,3.
					if((j>=snridx)&&(j<(snridx + (MAXROW*MAXCOL))))
						mRunSct[(j - snridx)].setSelection(MyVar.snrsct[loop][j]);
				}
				break;
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
	
	/**
	 * After confirmation, clears every slot of the current loop and then numbers the runs 1 to
	 * mSnrCnt in sensor order, with all sections at 0. For example, 3 sensors get runs 1, 2 and 3.
	 * The grid then returns to the first page. "No" dismisses the dialog without changes.
	 */
	private void section_alert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("This will Reset all the run section settings \n Are you sure you want to continue?").setCancelable(true).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
				for (int i=0; i<GlobalVariables.MAX_SENSOR; i++) {
					MyVar.snrrun[loop][i] = 0;
					MyVar.snrsct[loop][i] = 0;
				}
				for (int i=0;i<MyVar.mSnrCnt[loop];i++) MyVar.snrrun[loop][i] = (i+1);

		        Collections.sort(mSnrList);

				snridx = 0;
				UpdateSectGraphic(loop,0);
			}
		}).setNegativeButton("No", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		        dialog.cancel();
		    }
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * After confirmation, zeroes the run and section of every slot in the current loop and redraws
	 * the first page.
	 */
	private void setup_alert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("This will Reset all the run settings \n Are you sure you want to continue?").setCancelable(true).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
				for (int i=0; i<GlobalVariables.MAX_SENSOR; i++) {
					MyVar.snrrun[loop][i] = 0;
					MyVar.snrsct[loop][i] = 0;
				}

		        Collections.sort(mSnrList);

				snridx = 0;
				UpdateSectGraphic(loop,0);
			}
		}).setNegativeButton("No", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		        dialog.cancel();
		    }
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Index 0 or 1 yields the names Profile0 and Profile1, which are passed to the save or recall
	 * call. After a recall, the grid returns to the first page because the stored values may have
	 * changed.
	 */
	private void profile_alert(int index) {
		final String mPrefname = "Profile" + Integer.toString(index);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Would you like to Save or Recall a Profile Setting?").setCancelable(true).setPositiveButton("Save", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		    	MyVar.SaveVar.WriteProfile(mPrefname);
			}
		})
		.setNeutralButton("Recall", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
	        	MyVar.SaveVar.ReadProfile(mPrefname);
				snridx = 0;
				UpdateSectGraphic(loop,0);	        		        
		    }
		})         		
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		        dialog.cancel();
		    }
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
}
