/*
 * Shows one of the shared message lists kept in GlobalVariables, chosen by the "arrayadapter"
 * intent extra. The user can clear it or save it to a file from the action bar. The key is read in
 * onCreate, matched in onStart to attach the adapter, and matched again in onOptionsItemSelected,
 * so clear and save act on the same list. Opening the SeedCount list sets mSeedCountArrayEnable,
 * which onDestroy resets.
 */
package lanvobex.st530_legend_wifi.activity;

import lanvobex.st530_legend_wifi.R;
import lanvobex.st530_legend_wifi.helper.GlobalVariables;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;

public class ListMessagesActivity extends Activity {
	private static final String TAG = "List_Messages";

	private ListView mConversationView;
	protected GlobalVariables MyVar;
	
	/**
	 * Key naming the shared list: "Wireless", "EyeStr", "LoopErr" or "SeedCount". Any other value
	 * leaves the ListView without an adapter.
	 */
	private String arrayadapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "+++ ON CREATE +++");

		setContentView(R.layout.diagnostics);
		this.MyVar = (GlobalVariables) getApplicationContext();
		
	    Intent intent = getIntent();
	    arrayadapter = intent.getStringExtra("arrayadapter");
	    
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.e(TAG, "++ ON START ++");
		mConversationView = (ListView) findViewById(R.id.ListMessages);
		// The adapter is attached in onStart, so it is set again each time the screen comes back
		// to the foreground.
		if(arrayadapter.equals("Wireless")) {
			mConversationView.setAdapter(MyVar.mWirelessArrayAdapter);
		} else if (arrayadapter.equals("EyeStr")) { 
			mConversationView.setAdapter(MyVar.mEyeStrArrayAdapter);
		} else if (arrayadapter.equals("LoopErr")) { 
			mConversationView.setAdapter(MyVar.mLoopErrorArrayAdapter);
		} else if (arrayadapter.equals("SeedCount")) { 
			mConversationView.setAdapter(MyVar.mSeedCountArrayAdapter);
			// The flag is reset in onDestroy, not onStop, so it stays set while this screen is
			// stopped in the background.
			MyVar.mSeedCountArrayEnable = true;
		}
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
		
		MyVar.mSeedCountArrayEnable = false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.save_actions, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String filename = "default.txt";
		switch (item.getItemId()) {
		case R.id.clrscr:
			if(arrayadapter.equals("Wireless")) {
				// Clears the shared adapter object itself, not a copy held by this screen.
				MyVar.mWirelessArrayAdapter.clear();
			} else if (arrayadapter.equals("EyeStr")) { 
				MyVar.mEyeStrArrayAdapter.clear();
			} else if (arrayadapter.equals("LoopErr")) { 
				MyVar.mLoopErrorArrayAdapter.clear();
			} else if (arrayadapter.equals("SeedCount")) { 
				MyVar.mSeedCountArrayAdapter.clear();
			}
			return true;
		case R.id.savemsg: {
			if(arrayadapter.equals("Wireless")) {
				filename = arrayadapter + ".txt";
			} else if (arrayadapter.equals("EyeStr")) { 
				filename = arrayadapter + ".txt";
			} else if (arrayadapter.equals("LoopErr")) { 
				filename = arrayadapter + ".txt";
			} else if (arrayadapter.equals("SeedCount")) { 
				// SeedCount goes to a .csv file and the other three lists to .txt; an unmatched
				// key keeps default.txt.
				filename = arrayadapter + ".csv";
			}
			// The header line is written with a different pair of flags from the item lines that
			// follow.
			MyVar.mFileService.write_logg("Logging Data to file at ", filename, false, true);
			// Each item's toString() becomes one line, in list order, read from the adapter
			// attached in onStart.
			for(int i=0; i<mConversationView.getAdapter().getCount(); i++) {
				MyVar.mFileService.write_logg(mConversationView.getAdapter().getItem(i).toString(),	filename, true, false);
			}
             return true;
		}
		}
		// Menu items not handled above are also reported as consumed.
		return true;
	}
	
}
