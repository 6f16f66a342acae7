/*
 * Lists ten stored product presets and lets the user save the current settings of one loop into a
 * preset, or load a preset back into that loop. onCreate builds the ten rows by hand into the
 * ProdCont container, sized from the screen dimensions in GlobalVariables. Each row gets a click
 * listener that opens prod with its index. The dialog in prod copies values between the mProd*
 * arrays and the per-loop arrays indexed by loop, then closes the screen. The loop index comes
 * from the intent and defaults to 0.
 */
package lanvobex.st530_legend_wifi.activity;

import lanvobex.st530_legend_wifi.R;
import lanvobex.st530_legend_wifi.helper.GlobalVariables;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

public class ProductSaveActivity extends Activity {
	private static final String TAG = "Productsetup";

	protected GlobalVariables MyVar;

	/**
	 * One row per preset, MAX_PROD in all, as many as the mProd* arrays hold.
	 */
	private LinearLayout mProdList[] = new LinearLayout[GlobalVariables.MAX_PROD];

	private int loop;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "+++ ON CREATE +++");

		setContentView(R.layout.product_save);
		
        Intent intent = getIntent();
		loop = intent.getIntExtra("Loop", 0);
				
		this.MyVar = (GlobalVariables) getApplicationContext();

		// The container is looked up by its name at run time rather than through a generated R.id
		// constant.
		LinearLayout mProductCont = (LinearLayout)findViewById(getResources().getIdentifier("ProdCont", "id", getPackageName()));
		mProductCont.removeAllViews();

		for(int i = 0; i < GlobalVariables.MAX_PROD; i++) {
			int textcolor;
			int backCol;
			LinearLayout mainprod;
			LinearLayout llayout;
			TextView tview;

			// Odd indices get light grey with black text and even ones dark grey with white, which
			// gives alternating bands.
			if(i % 2 != 0){
				backCol = Color.LTGRAY;
				textcolor = Color.BLACK;
			} else {
				backCol = Color.DKGRAY;
				textcolor = Color.WHITE;
			}
			// The usable height is the display minus the action bar and a 20-pixel margin. It is
			// split into ten rows, and the text size is a third of a row. With a height of 1200
			// and a bar of 100, 1080 gives rows of 108 and a text size of 36.
			int textsize = (MyVar.Display_height - MyVar.ActionBar_height - 20)/30;
			int rowsize = (MyVar.Display_height - MyVar.ActionBar_height - 20)/10;

			mainprod = new LinearLayout(this);
			mainprod.setOrientation(LinearLayout.HORIZONTAL);
			mainprod.setLayoutParams(new LayoutParams(MyVar.Display_width, rowsize));
			mainprod.setBackgroundColor(backCol);

			llayout = new LinearLayout(this);
			llayout.setOrientation(LinearLayout.HORIZONTAL);
			// Columns take 2/5, 1/5 and 2/5 of the width. The integer division runs before the
			// multiply, so a width of 1080 gives 432, 216 and 432.
			llayout.setLayoutParams(new LayoutParams(MyVar.Display_width/5 * 2, rowsize));
			llayout.setGravity(Gravity.CENTER_VERTICAL);
			tview = new TextView(this);
			// Only the name, sensitivity and rate are shown; the high, low and wizard values that
			// prod stores do not appear.
			tview.setText(String.format("     %d:     %s", i + 1, MyVar.mProdName[i]));
			tview.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
			tview.setTextColor(textcolor);
			llayout.addView(tview);
			mainprod.addView(llayout);

			llayout = new LinearLayout(this);
			llayout.setOrientation(LinearLayout.HORIZONTAL);
			llayout.setLayoutParams(new LayoutParams(MyVar.Display_width/5 * 1, rowsize));
			llayout.setGravity(Gravity.CENTER_VERTICAL);
			tview = new TextView(this);
			tview.setText(String.format("-Sensitivity = %d", MyVar.mProdSens[i]));
			tview.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
			tview.setTextColor(textcolor);
			llayout.addView(tview);
			mainprod.addView(llayout);

			llayout = new LinearLayout(this);
			llayout.setOrientation(LinearLayout.HORIZONTAL);
			llayout.setLayoutParams(new LayoutParams(MyVar.Display_width/5 * 2, rowsize));
			llayout.setGravity(Gravity.CENTER_VERTICAL);
			tview = new TextView(this);
			tview.setText(String.format("-SeedRateFactor = %f", MyVar.mProdRate[i]));
			tview.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
			tview.setTextColor(textcolor);
			llayout.addView(tview);
			mainprod.addView(llayout);

			mProductCont.addView(mainprod);
			mProdList[i] = mainprod;
			// Copied into a final local so each listener keeps its own row index.
			final int idx = i;
			mProdList[i].setOnClickListener(new OnClickListener() { 
	    		public void onClick(View v) {			
	    			prod(idx);
	    		}
	    	});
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
	 * Edits preset idx for the loop given in the intent. Every button ends by calling
	 * onBackPressed, so this screen closes after any choice.
	 */
	public void prod(final int idx ) {
		final EditText input;
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(String.format("Product %d Selection", idx+1));
		alert.setMessage("Enter Product Name");

		// Set an EditText view to get user input 
		input = new EditText(this);
		alert.setView(input);
		input.setText(MyVar.mProdName[idx]);
		// Puts the cursor after the current name so typing appends to it.
		input.setSelection(input.getText().length());

		alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// An empty name saves nothing, but the screen still closes below.
				if(input.getText().length() > 0) {
					MyVar.mProdName[idx] = input.getText().toString();
					// Saving also renames the loop to the preset name. It then copies sensitivity,
					// high and low rate, calibration rate and the wizard value from the loop into
					// the preset.
					MyVar.mName[loop] = MyVar.mProdName[idx];
					MyVar.mProdSens[idx] = MyVar.mSens[loop];	
					MyVar.mProdHigh[idx] = MyVar.mRateHi[loop];
					MyVar.mProdLow[idx] = MyVar.mRateLo[loop];
					MyVar.mProdRate[idx] = MyVar.mLpCalRate[loop];
					MyVar.mProdWiz[idx] = MyVar.mRateWiz[loop];
				}
				onBackPressed();
			}
		});

		alert.setNeutralButton("Recall", new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int whichButton) { 
				// Recall copies the same six fields the other way, from preset idx into the loop.
				MyVar.mName[loop] = MyVar.mProdName[idx];
				MyVar.mSens[loop] = MyVar.mProdSens[idx];
				MyVar.mRateHi[loop] = MyVar.mProdHigh[idx];	
				MyVar.mRateLo[loop] = MyVar.mProdLow[idx];
				MyVar.mLpCalRate[loop] = MyVar.mProdRate[idx];
				MyVar.mRateWiz[loop] = MyVar.mProdWiz[idx];							
				onBackPressed();
			}  
		});   		

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				onBackPressed();
			}
		});
		AlertDialog dlg = alert.create();
		// The window attributes are changed after create() and before show() to centre the dialog.
		WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;
		dlg.getWindow().setAttributes(lp);
		dlg.show();
	}
}
