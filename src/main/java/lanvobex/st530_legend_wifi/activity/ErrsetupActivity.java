/*
 * Shows and edits the communication diagnostics for one loop, chosen by the "Loop" intent extra.
 * Its counters come from per-loop arrays in the shared GlobalVariables. Every second, update
 * copies the buffer and history fields into shared state and redraws the counters. The Reset
 * button zeroes that loop's counters, and onDestroy saves the two fields one last time.
 */
package lanvobex.st530_legend_wifi.activity;

import lanvobex.st530_legend_wifi.R;
import lanvobex.st530_legend_wifi.helper.GlobalVariables;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class ErrsetupActivity extends Activity 
{
	protected GlobalVariables MyVar;
	private static final String TAG = "Errsetup";

	/**
	 * This is the zero-based loop index. It selects the first dimension of every counter array.
	 */
	private int loop;

	private TextView mTitle;
	private EditText mCommbuff;
	private EditText mCommhist;

	private TextView mCommfwdtx;
	private TextView mCommrevtx;
	private TextView mCommfwdrx;
	private TextView mCommrevrx;

	private TextView mCommfwdcrc;

	private Button mReset;
	
	private final Handler mHandler = new Handler();
	private Runnable update = new Runnable() 
	{
		public void run() 
		{
			// Each field is parsed only when it is not the input method target, so a value being
			// typed is not read.
			if(mCommbuff.isInputMethodTarget()==false) MyVar.mErrBuff = SeedersetupActivity.valueOf(mCommbuff, MyVar.mErrBuff);
			if(mCommhist.isInputMethodTarget()==false) MyVar.mErrHist = SeedersetupActivity.valueOf(mCommhist, MyVar.mErrHist);

      			// Each loop keeps a two-element counter, and the view shows the sum. With
      			// mFwdTx[2] holding {7,3}, the Loop 3 screen shows 10.
      			mCommfwdtx.setText(Integer.toString(MyVar.mFwdTx[loop][0]+MyVar.mFwdTx[loop][1]));
      			mCommrevtx.setText(Integer.toString(MyVar.mRevTx[loop][0]+MyVar.mRevTx[loop][1]));
      			mCommfwdrx.setText(Integer.toString(MyVar.mFwdRx[loop][0]+MyVar.mFwdRx[loop][1]));
      			mCommrevrx.setText(Integer.toString(MyVar.mRevRx[loop][0]+MyVar.mRevRx[loop][1]));

      			mCommfwdcrc.setText(Integer.toString(MyVar.mCrcErr[loop][0]+MyVar.mCrcErr[loop][1]));
			mHandler.postDelayed(update, 1000);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
				
                Log.e(TAG, "+++ ON CREATE +++");

		setContentView(R.layout.err_setup);

		Intent i = getIntent();
		// If the extra is absent, the index defaults to 0, which is the first loop.
		loop = i.getIntExtra("Loop",0);

		mTitle = (TextView) findViewById(R.id.Title);
		// The title is one-based, so index 0 is shown as "Loop 1".
		mTitle.setText(String.format("Loop %d Diagnostic Settings",loop+1));

		MyVar = (GlobalVariables) getApplicationContext();
		mCommbuff = (EditText)findViewById(R.id.commbuff);
		mCommhist = (EditText)findViewById(R.id.commhist);
		mCommfwdtx = (TextView)findViewById(R.id.fwdtxcnt);
		mCommrevtx = (TextView)findViewById(R.id.revtxcnt);
		mCommfwdrx = (TextView)findViewById(R.id.fwdrxcnt);
		mCommrevrx = (TextView)findViewById(R.id.revrxcnt);
		mCommfwdcrc = (TextView)findViewById(R.id.fwdcrc);

		mCommbuff.setText(Integer.toString(MyVar.mErrBuff));
		mCommhist.setText(Integer.toString(MyVar.mErrHist));
      		mCommfwdtx.setText(Integer.toString(MyVar.mFwdTx[loop][0]+MyVar.mFwdTx[loop][1]));
      		mCommrevtx.setText(Integer.toString(MyVar.mRevTx[loop][0]+MyVar.mRevTx[loop][1]));
      		mCommfwdrx.setText(Integer.toString(MyVar.mFwdRx[loop][0]+MyVar.mFwdRx[loop][1]));
      		mCommrevrx.setText(Integer.toString(MyVar.mRevRx[loop][0]+MyVar.mRevRx[loop][1]));
      		mCommfwdcrc.setText(Integer.toString(MyVar.mCrcErr[loop][0]+MyVar.mCrcErr[loop][1]));

		mReset = (Button)findViewById(R.id.diagreset);
		mReset.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// The chained assignment zeroes both halves for this loop only. The display picks
				// up the zeros on the next tick.
				MyVar.mFwdTx[loop][1] = MyVar.mFwdTx[loop][0] = 0;
				MyVar.mRevTx[loop][1] = MyVar.mRevTx[loop][0] = 0;
				MyVar.mFwdRx[loop][1] = MyVar.mFwdRx[loop][0] = 0;
				MyVar.mRevRx[loop][1] = MyVar.mRevRx[loop][0] = 0;
				MyVar.mCrcErr[loop][1] = MyVar.mCrcErr[loop][0] = 0;
			}
		});
	}
		
        @Override
        public void onStart() 
	{
                super.onStart();
                Log.e(TAG, "++ ON START ++");

		startTimer();
		// Focus starts in the buffer field.
		mCommbuff.requestFocus();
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
		// This final write-back keeps edits made while a field still had focus, since update
		// skipped those.
		MyVar.mErrBuff = SeedersetupActivity.valueOf(mCommbuff, MyVar.mErrBuff);
		MyVar.mErrHist = SeedersetupActivity.valueOf(mCommhist, MyVar.mErrHist);
        }

	private void startTimer()
	{
		// Removing the runnable before posting keeps only one refresh chain running.
		mHandler.removeCallbacks(update);
		mHandler.postDelayed(update, 1000);
	}
}
