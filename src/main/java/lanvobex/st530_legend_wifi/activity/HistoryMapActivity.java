/*
 * Shows one loop's history as a grid of coloured images, rebuilt once per second while the screen
 * is started. onCreate reads the loop index from the intent, wires the header buttons and fetches
 * the application-wide GlobalVariables. onStart arms the timer, and pause, stop and destroy remove
 * it. Each tick of the update runnable rebuilds the grid from MyVar.SnrHistoryLoop[loop], so
 * switching loops or clearing the history shows up on the next tick rather than at once.
 */
package lanvobex.st530_legend_wifi.activity;

import lanvobex.st530_legend_wifi.R;
import lanvobex.st530_legend_wifi.helper.GlobalVariables;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

public class HistoryMapActivity  extends Activity {
	private static final String TAG = "HistoryMap";

	protected GlobalVariables MyVar;

	private TextView mTitle;

	/**
	 * Index into MyVar.SnrHistoryLoop and MyVar.mRowCnt. The intent sets it, the three loop
	 * buttons overwrite it with 0, 1 or 2, and every tick reads it afresh.
	 */
	private int loop;

	private final Handler mHandler = new Handler();
	private Runnable update = new Runnable() {
		public void run() {
			// Re-posting before doing the work keeps the one-second cycle going; it only stops
			// when the handler's callbacks are removed.
			mHandler.postDelayed(update, 1000);
			mTitle.setText(String.format("Loop %d @ 1 Minute Update Interval", loop+1));

			// The row count comes from the selected loop's size(). The title above is refreshed
			// too, so a loop picked with a button shows its number here.
			UpdateRow(MyVar.SnrHistoryLoop[loop].size());
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "+++ ON CREATE +++");

		setContentView(R.layout.historymap);
		
        Intent intent = getIntent();
		// If the extra is missing this falls back to loop 0, which the title shows as "Loop 1"
		// because it adds one.
		loop = intent.getIntExtra("Loop", 0);
		
		mTitle = (TextView) findViewById(R.id.Title);
		mTitle.setText(String.format("Loop %d @ 1 Minute Update Interval", loop+1));
		
        ImageView btn = (ImageView)findViewById(R.id.banner2);
        btn.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		finish();
          	}
        });
        btn = (ImageView)findViewById(R.id.banner13);
        btn.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		default_alert();
        	}
        });
        btn = (ImageView)findViewById(R.id.banner3);
        btn.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		loop = 0;
          	}
        });
        btn = (ImageView)findViewById(R.id.banner4);
        btn.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		loop = 1;
          	}
        });
        btn = (ImageView)findViewById(R.id.banner5);
        btn.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		loop = 2;
          	}
        });
		// The cast relies on the application context being a GlobalVariables instance. The
		// listeners above read MyVar only when clicked, which is after this line has run.
		this.MyVar = (GlobalVariables) getApplicationContext();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.e(TAG, "++ ON START ++");
		startTimer();
	}
	
	@Override
	public synchronized void onResume() {
		super.onResume();
		Log.e(TAG, "+ ON RESUME +");
		MyVar.mMyAppVisible = true;
		startTimer();
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
		Log.e(TAG, "- ON PAUSE -");
		MyVar.mMyAppVisible = false;
		
		mHandler.removeCallbacks(update);
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.e(TAG, "-- ON STOP --");
		mHandler.removeCallbacks(update);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "--- ON DESTROY ---");
		mHandler.removeCallbacks(update);
	}
	
	private void startTimer() {
        // Removing first means calling this twice never queues two copies of the runnable, which
        // would double the refresh rate.
        mHandler.removeCallbacks(update);
		mHandler.postDelayed(update, 1000);
	}
	
	private void UpdateRow(int rowcnt) {
		LinearLayout conv = (LinearLayout) findViewById(R.id.Time0_ll);
		// Old rows are dropped before rebuilding, so each tick replaces the grid instead of adding
		// to it.
		conv.removeAllViews();
		for (int num = 0; num < rowcnt; num++) {
			LinearLayout row = new LinearLayout(this);
			row.setId(num);
			row.setOrientation(LinearLayout.HORIZONTAL);
			// Height 0 with weight 1 gives every row an equal share of the container's height;
			// with 4 rows, each gets a quarter.
			row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
			row.setGravity(Gravity.CENTER);
			// One entry per column. The inner loop indexes it up to MyVar.mRowCnt[loop], so the
			// array must be at least that long.
			int[] state = MyVar.SnrHistoryLoop[loop].peek(num);
			for(int i = 0; i < MyVar.mRowCnt[loop]; i++ ) {
				ImageView img = new ImageView(this);
				// Each code picks a drawable, and several codes share one image. A code not listed
				// still adds an ImageView with no picture, so the columns stay aligned.
				if ((state[i]) == GlobalVariables.SNR_BLOCK)
					img.setImageResource(R.drawable.red5);
				else if ((state[i]) == GlobalVariables.SNR_CLEAN)
					img.setImageResource(R.drawable.silver5);
				else if ((state[i]) == GlobalVariables.SNR_HIGH)
					img.setImageResource(R.drawable.yellow5);
				else if ((state[i]) == GlobalVariables.SNR_LOW)
					img.setImageResource(R.drawable.yellow5);
				else if ((state[i]) == GlobalVariables.SNR_GOOD)
					img.setImageResource(R.drawable.green5);
				else if ((state[i]) == GlobalVariables.SNR_SCT_GOOD)
					img.setImageResource(R.drawable.red5);
				else if ((state[i]) == GlobalVariables.SNR_SCT_FAIL) 
					img.setImageResource(R.drawable.green5);
				else if ((state[i]) == GlobalVariables.SNR_COMM) 
					img.setImageResource(R.drawable.orange5);
				else if ((state[i]) == GlobalVariables.SNR_NODATA) 
					img.setImageResource(R.drawable.black5);			
				row.addView(img);	
			}
			conv.addView(row);
		}
		Log.e(TAG, "--- UPDATE HISTORY ---");
	}
	private void default_alert(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage("Are you sure you want to Reset these settings?");
    	// Not cancelable, so back or an outside tap cannot dismiss it; one of the two buttons must
    	// be pressed.
    	builder.setCancelable(false);
    	builder.setPositiveButton("Yes",
    		new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				// Clears only the history of the loop selected when Yes is pressed; the grid
    				// is rebuilt from it on the next tick.
    				MyVar.SnrHistoryLoop[loop].clear();
    				
    			}
    		});
    	builder.setNegativeButton("No",
    			new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					dialog.cancel();
    				}
    		});
    	final AlertDialog alert = builder.create();
    	alert.show();
    }
}
