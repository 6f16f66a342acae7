/*
 * Copies the app's settings between the shared GlobalVariables application object and Android
 * SharedPreferences, in both directions. ReadData and WriteData handle the full set of scalars and
 * arrays in the preferences file named at construction. ReadProfile and WriteProfile move only the
 * per-loop arrays, to or from a separately named file. Each array element gets its own key, made
 * of a text prefix followed by its indexes, through the private helpers at the bottom. ReadData
 * ends with DataCheck, which repairs out-of-range loop values. WriteData, after committing, also
 * writes CSV snapshots through the file service.
 */
package lanvobex.st530_legend_wifi.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class SaveDataHelper {
	
	private static final String TAG = "Save_Data";
	
	/**
	 * Kept so the profile methods can open further preferences files by name with the same
	 * context.
	 */
	private Context mMainAct;
	/**
	 * The preferences file named by the constructor's Profile_Name argument; only ReadData and
	 * WriteData use it, while the profile methods open their own file per call.
	 */
	SharedPreferences settings;
	
	/**
	 * All reads and writes go straight to this object's fields and arrays. Arrays are filled in
	 * place, so they must already be allocated with at least as many elements as the counts passed
	 * to the helpers.
	 */
	protected GlobalVariables MyVar;
	
	public SaveDataHelper(Context settingActivity, String Profile_Name) {
		mMainAct = settingActivity;
		// The cast succeeds only if the application object is a GlobalVariables; otherwise the
		// constructor throws ClassCastException.
		MyVar = (GlobalVariables) settingActivity.getApplicationContext();
		
		// Mode 0 is Context.MODE_PRIVATE, so the file belongs to this app alone.
		settings = mMainAct.getSharedPreferences(Profile_Name, 0);
	}

	
	// *************************************************************************
	// * Load initial settings from permanent storage
	// * **********************************************************************
	public void ReadData() {
		// Each scalar key falls back to the default given here when absent, as on a first run; for
		// example RUNVAR yields 15 and SPEEDCAL yields 100f.
		MyVar.mRunVariance = settings.getInt("RUNVAR", 15);
		MyVar.mTestSpeed = settings.getInt("TESTSPEED", 0);
		MyVar.mExtWorkSrc = settings.getBoolean("WORKSRC", false);
		MyVar.mExtWorkEn = settings.getBoolean("WORKEN", false);
		MyVar.mSpdInstalled = settings.getInt("SPEEDTYPE", 0);
		MyVar.mSpdCal = settings.getFloat("SPEEDCAL", 100f);
		MyVar.mPolarity = settings.getBoolean("POLARITY", false);
		MyVar.mGpsEnable = settings.getBoolean("GPSEN", false);
	    MyVar.mErrHist = settings.getInt("ERRHIST", 5);
	    MyVar.mErrBuff = settings.getInt("ERRBUFF", 5);
	    MyVar.mSectType = settings.getInt("SECTYPE", 0);
	    MyVar.mSectLogic = settings.getInt("SECTLOG", 0);
	    MyVar.mTurnOffDelay = settings.getInt("OFFDELAY", 60);
	    MyVar.mSSIDSerial = settings.getString("ECUSSID", "0");
	    
	    // Array keys are the prefix plus the element index, so loop 0 and loop 1 sensitivity are
	    // stored under "SENS0" and "SENS1"; missing elements read back as 0, 0f, "0" or false
	    // according to the helper.
	    ReadIntArray(settings, MyVar.mSens, GlobalVariables.MAX_LOOP, "SENS");
	    ReadFloatArray(settings, MyVar.mLpCalRate, GlobalVariables.MAX_LOOP, "LOOPCAL");
	    ReadIntArray(settings, MyVar.mLpType, GlobalVariables.MAX_LOOP, "LOOPTYPE");
	    ReadIntArray(settings, MyVar.mRateHi, GlobalVariables.MAX_LOOP, "LOOPHI");
	    ReadIntArray(settings, MyVar.mRateLo, GlobalVariables.MAX_LOOP, "LOOPLO");
	    ReadIntArray(settings, MyVar.mSeedDelay, GlobalVariables.MAX_LOOP, "LOOPDELAY");
	    ReadIntArray(settings, MyVar.mLpInpCnt, GlobalVariables.MAX_LOOP, "LOOPCNT");
	    ReadIntArray(settings, MyVar.mRowCnt, GlobalVariables.MAX_LOOP, "ROWCNT");
	    ReadIntArray(settings, MyVar.mSensorCnt, GlobalVariables.MAX_LOOP, "SNRCNT");
	    ReadFloatArray(settings, MyVar.mRateWiz, GlobalVariables.MAX_LOOP, "LOOPWIZ");
	    ReadStringArray(settings, MyVar.mName, GlobalVariables.MAX_LOOP, "LOOPNAME");
	    ReadStringArray(settings, MyVar.mProdName, GlobalVariables.MAX_PROD, "PRODNAME");
	    ReadIntArray(settings, MyVar.mProdSens, GlobalVariables.MAX_PROD, "PRODSENS");
	    ReadIntArray(settings, MyVar.mProdHigh, GlobalVariables.MAX_PROD, "PRODHIGH");
	    ReadIntArray(settings, MyVar.mProdLow, GlobalVariables.MAX_PROD, "PRODLOW");
	    ReadFloatArray(settings, MyVar.mProdRate, GlobalVariables.MAX_PROD, "PRODRATE");
	    ReadFloatArray(settings, MyVar.mProdWiz, GlobalVariables.MAX_PROD, "PRODWIZ");
	    
	    // Two-index keys join the prefix, the loop index and the tower index as text, so loop 1,
	    // tower 3 lives under "LOOPTOWER13".
	    ReadIntArrayArray(settings, MyVar.mTowerSnrCnt, GlobalVariables.MAX_LOOP, GlobalVariables.MAX_TOWER, "LOOPTOWER");

	    MyVar.mSysunit = settings.getBoolean("UNITS", true);
	    MyVar.mSMART = settings.getBoolean("SMART", false);
	    MyVar.mTDEnable = settings.getInt("TDENABLE", 0);
	    
	    // These three arrays use a fixed count of 4 instead of a GlobalVariables constant, so each
	    // must hold at least four elements.
	    ReadFloatArray(settings, MyVar.mTDSenRate, 4, "TDSENS");
	    ReadBooleanArray(settings, MyVar.mPsiEnable, 4, "PSIEN");
	    ReadBooleanArray(settings, MyVar.mPsiLogic, 4, "PSILOGIC");

	    ReadIntArrayArray(settings, MyVar.snrrun, GlobalVariables.MAX_LOOP, GlobalVariables.MAX_SENSOR, "SNRRUN");                 
	    ReadIntArrayArray(settings, MyVar.snrsct, GlobalVariables.MAX_LOOP, GlobalVariables.MAX_SENSOR, "SNRSCT");
	    
	    ReadFloatArray(settings, MyVar.mLpMaxRate, GlobalVariables.MAX_LOOP, "LOOPMAXRATE");
	    ReadFloatArray(settings, MyVar.mLpMinRate, GlobalVariables.MAX_LOOP, "LOOPMINRATE");
	    
	    // Must run after every array has been read: it overwrites out-of-range values and product
	    // slot 0, and any read placed after it would undo those repairs.
	    DataCheck();

		Log.i(TAG, "Data Read Complete");
	}
	
	/**
	 * Loads only the per-loop arrays from the named file; scalars, product arrays and the TD and
	 * PSI arrays keep their current values. DataCheck is not called here, so the values are used
	 * as stored, with 0 for missing keys.
	 */
	public void ReadProfile(String Name) {
		// If Name is the same string passed to the constructor, this opens the same file as
		// ReadData, and because the keys match, the same values come back.
		SharedPreferences profile = mMainAct.getSharedPreferences(Name, 0);
	    
	    ReadIntArray(profile, MyVar.mSens, GlobalVariables.MAX_LOOP, "SENS");
	    ReadFloatArray(profile, MyVar.mLpCalRate, GlobalVariables.MAX_LOOP, "LOOPCAL");
	    ReadIntArray(profile, MyVar.mLpType, GlobalVariables.MAX_LOOP, "LOOPTYPE");
	    ReadIntArray(profile, MyVar.mRateHi, GlobalVariables.MAX_LOOP, "LOOPHI");
	    ReadIntArray(profile, MyVar.mRateLo, GlobalVariables.MAX_LOOP, "LOOPLO");
	    ReadIntArray(profile, MyVar.mSeedDelay, GlobalVariables.MAX_LOOP, "LOOPDELAY");
	    ReadIntArray(profile, MyVar.mLpInpCnt, GlobalVariables.MAX_LOOP, "LOOPCNT");
	    ReadIntArray(profile, MyVar.mRowCnt, GlobalVariables.MAX_LOOP, "ROWCNT");
	    ReadIntArray(profile, MyVar.mSensorCnt, GlobalVariables.MAX_LOOP, "SNRCNT");
	    ReadFloatArray(profile, MyVar.mRateWiz, GlobalVariables.MAX_LOOP, "LOOPWIZ");
	    
	    ReadIntArrayArray(profile, MyVar.mTowerSnrCnt, GlobalVariables.MAX_LOOP, GlobalVariables.MAX_TOWER, "LOOPTOWER");
	    
	    ReadIntArrayArray(profile, MyVar.snrrun, GlobalVariables.MAX_LOOP, GlobalVariables.MAX_SENSOR, "SNRRUN");
	    ReadIntArrayArray(profile, MyVar.snrsct, GlobalVariables.MAX_LOOP, GlobalVariables.MAX_SENSOR, "SNRSCT");
	    
	    ReadFloatArray(profile, MyVar.mLpMaxRate, GlobalVariables.MAX_LOOP, "LOOPMAXRATE");
	    ReadFloatArray(profile, MyVar.mLpMinRate, GlobalVariables.MAX_LOOP, "LOOPMINRATE");

		Log.i(TAG, "Profile Read Complete");
	}
	
	// *************************************************************************
	// * Write currently set variables to permanent storage
	// * **********************************************************************
	public void WriteData() {
		// Puts are staged on the editor and applied together at commit, so the order of the put
		// calls below has no effect on the result.
		SharedPreferences.Editor editor = settings.edit();
		// Each key matches the one ReadData reads, so a value written here is returned unchanged
		// on the next ReadData unless DataCheck repairs it.
		editor.putInt("RUNVAR", MyVar.mRunVariance);
		editor.putInt("TESTSPEED", MyVar.mTestSpeed);
		editor.putBoolean("WORKSRC", MyVar.mExtWorkSrc);
		editor.putBoolean("WORKEN", MyVar.mExtWorkEn);
		editor.putBoolean("POLARITY", MyVar.mPolarity);
		editor.putBoolean("GPSEN", MyVar.mGpsEnable);
		editor.putInt("SPEEDTYPE", MyVar.mSpdInstalled);
		editor.putFloat("SPEEDCAL", MyVar.mSpdCal);
		editor.putInt("ERRHIST", MyVar.mErrHist);
		editor.putInt("ERRBUFF", MyVar.mErrBuff);
		editor.putInt("SECTYPE", MyVar.mSectType);
		editor.putInt("OFFDELAY", MyVar.mTurnOffDelay);
		editor.putInt("SECTLOG", MyVar.mSectLogic);
		editor.putString("ECUSSID", MyVar.mSSIDSerial);
	
	    WriteIntArray(editor, MyVar.mSens, GlobalVariables.MAX_LOOP, "SENS");
	    WriteFloatArray(editor, MyVar.mLpCalRate, GlobalVariables.MAX_LOOP, "LOOPCAL");
	    WriteIntArray(editor, MyVar.mLpType, GlobalVariables.MAX_LOOP, "LOOPTYPE");
	    WriteIntArray(editor, MyVar.mRateHi, GlobalVariables.MAX_LOOP, "LOOPHI");
	    WriteIntArray(editor, MyVar.mRateLo, GlobalVariables.MAX_LOOP, "LOOPLO");
	    WriteIntArray(editor, MyVar.mSeedDelay, GlobalVariables.MAX_LOOP, "LOOPDELAY");
	    WriteIntArray(editor, MyVar.mLpInpCnt, GlobalVariables.MAX_LOOP, "LOOPCNT");
	    WriteIntArray(editor, MyVar.mRowCnt, GlobalVariables.MAX_LOOP, "ROWCNT");
	    WriteIntArray(editor, MyVar.mSensorCnt, GlobalVariables.MAX_LOOP, "SNRCNT");
	    WriteFloatArray(editor, MyVar.mRateWiz, GlobalVariables.MAX_LOOP, "LOOPWIZ");
	    WriteStringArray(editor, MyVar.mName, GlobalVariables.MAX_LOOP, "LOOPNAME");
	    WriteStringArray(editor, MyVar.mProdName, GlobalVariables.MAX_PROD, "PRODNAME");
	    WriteIntArray(editor, MyVar.mProdSens, GlobalVariables.MAX_PROD, "PRODSENS");
	    WriteIntArray(editor, MyVar.mProdHigh, GlobalVariables.MAX_PROD, "PRODHIGH");
	    WriteIntArray(editor, MyVar.mProdLow, GlobalVariables.MAX_PROD, "PRODLOW");
	    WriteFloatArray(editor, MyVar.mProdRate, GlobalVariables.MAX_PROD, "PRODRATE");
	    WriteFloatArray(editor, MyVar.mProdWiz, GlobalVariables.MAX_PROD, "PRODWIZ");
	    
	    WriteIntArrayArray(editor, MyVar.mTowerSnrCnt, GlobalVariables.MAX_LOOP, GlobalVariables.MAX_TOWER, "LOOPTOWER");

	    editor.putBoolean("UNITS", MyVar.mSysunit);
	    editor.putBoolean("SMART", MyVar.mSMART);
	    editor.putInt("TDENABLE", MyVar.mTDEnable);
	    WriteFloatArray(editor, MyVar.mTDSenRate, 4, "TDSENS");
	    WriteBooleanArray(editor, MyVar.mPsiEnable, 4, "PSIEN");
	    WriteBooleanArray(editor, MyVar.mPsiLogic, 4, "PSILOGIC");
	    
	    WriteIntArrayArray(editor, MyVar.snrrun, GlobalVariables.MAX_LOOP, GlobalVariables.MAX_SENSOR, "SNRRUN");                 
	    WriteIntArrayArray(editor, MyVar.snrsct, GlobalVariables.MAX_LOOP, GlobalVariables.MAX_SENSOR, "SNRSCT");
	    
	    WriteFloatArray(editor, MyVar.mLpMaxRate, GlobalVariables.MAX_LOOP, "LOOPMAXRATE");
	    WriteFloatArray(editor, MyVar.mLpMinRate, GlobalVariables.MAX_LOOP, "LOOPMINRATE");
		// commit() writes the changes synchronously before returning; its boolean result is not
		// checked.
		editor.commit();
		Log.i(TAG, "Data Save Complete");
		
		// Writes the header row for the settings snapshot. The data row below must list its values
		// in the same column order.
		MyVar.mFileService.write_logg(
				"SENS1,SENS2," +
				"TESTSPEED,WORKSRC,WORKEN,POLARITY,SPEEDEN,SPEEDCAL," +
				"LOOP1DELAY,LOOP2DELAY," +
				"LOOP1HI,LOOP2HI," +
				"LOOP1LO,LOOP2LO," +
				"LOOP1CNT,LOOP2CNT," +
				"RATE1WIZ,RATE2WIZ," +
				"LOOP1NAME,LOOP2NAME," +
				"ERRHIST,ERRBUFF," +
				"ECUSSID," +
				"LOOP1TOWER1,LOOP1TOWER2,LOOP1TOWER3,LOOP1TOWER4,LOOP1TOWER5,LOOP1TOWER6,LOOP1TOWER7,LOOP1TOWER8,LOOP1TOWER9,LOOP1TOWER10,LOOP1TOWER11,LOOP1TOWER12,"
				+ "LOOP2TOWER1,LOOP2TOWER2,LOOP2TOWER3,LOOP2TOWER4,LOOP2TOWER5,LOOP2TOWER6,LOOP2TOWER7,LOOP2TOWER8,LOOP2TOWER9,LOOP2TOWER10,LOOP2TOWER11,LOOP2TOWER12",
				"SaveValues.csv", false, false);

		// The 47 format specifiers match the 47 header columns. The fixed indexes up to
		// mTowerSnrCnt[1][11] require at least two loops and twelve tower slots, or the argument
		// list throws ArrayIndexOutOfBoundsException. The ECUSSID column takes current_ssid from
		// the Wi-Fi service, not the stored mSSIDSerial.
		MyVar.mFileService.write_logg(
				String.format("%d,%d," +
							  "%s,%b,%b,%b,%d,%.3f," +
							  "%d,%d," +
							  "%d,%d," +
							  "%d,%d," +
							  "%d,%d," +
							  "%.5f,%.5f," +
							  "%s,%s," +
							  "%d,%d," +
							  "%s," +
							  "%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d," +
							  "%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d",
									  MyVar.mSens[0], MyVar.mSens[1], 
									  MyVar.mSeederTestSpeed, MyVar.mExtWorkSrc, MyVar.mExtWorkEn, MyVar.mPolarity, MyVar.mSpdInstalled, MyVar.mSpdCal,
									  MyVar.mSeedDelay[0], MyVar.mSeedDelay[1], 
									  MyVar.mRateHi[0], MyVar.mRateHi[1], 
									  MyVar.mRateLo[0], MyVar.mRateLo[1], 
									  MyVar.mSnrCnt[0], MyVar.mSnrCnt[1], 
									  MyVar.mRateWiz[0], MyVar.mRateWiz[1], 
									  MyVar.mName[0], MyVar.mName[1], 
									  MyVar.mErrHist, MyVar.mErrBuff, 
									  MyVar.mWifiService.current_ssid,
									  MyVar.mTowerSnrCnt[0][0], MyVar.mTowerSnrCnt[0][1], MyVar.mTowerSnrCnt[0][2], MyVar.mTowerSnrCnt[0][3], MyVar.mTowerSnrCnt[0][4], MyVar.mTowerSnrCnt[0][5], MyVar.mTowerSnrCnt[0][6], MyVar.mTowerSnrCnt[0][7], MyVar.mTowerSnrCnt[0][8], MyVar.mTowerSnrCnt[0][9], MyVar.mTowerSnrCnt[0][10], MyVar.mTowerSnrCnt[0][11],
									  MyVar.mTowerSnrCnt[1][0], MyVar.mTowerSnrCnt[1][1], MyVar.mTowerSnrCnt[1][2], MyVar.mTowerSnrCnt[1][3], MyVar.mTowerSnrCnt[1][4], MyVar.mTowerSnrCnt[1][5], MyVar.mTowerSnrCnt[1][6], MyVar.mTowerSnrCnt[1][7], MyVar.mTowerSnrCnt[1][8], MyVar.mTowerSnrCnt[1][9], MyVar.mTowerSnrCnt[1][10], MyVar.mTowerSnrCnt[1][11]),
								"SaveValues.csv", true, false);

		// Header for the product snapshot: five columns for each of ten products, so the product
		// arrays need at least ten elements.
		MyVar.mFileService.write_logg(
				"PRODNAME1,PRODSENS1,PRODHIGH1,PRODLOW1,PRODRATE1," +
				"PRODNAME2,PRODSENS2,PRODHIGH2,PRODLOW2,PRODRATE2," +
				"PRODNAME3,PRODSENS3,PRODHIGH3,PRODLOW3,PRODRATE3," +
				"PRODNAME4,PRODSENS4,PRODHIGH4,PRODLOW4,PRODRATE4," +
				"PRODNAME5,PRODSENS5,PRODHIGH5,PRODLOW5,PRODRATE5," +
				"PRODNAME6,PRODSENS6,PRODHIGH6,PRODLOW6,PRODRATE6," +
				"PRODNAME7,PRODSENS7,PRODHIGH7,PRODLOW7,PRODRATE7," +
				"PRODNAME8,PRODSENS8,PRODHIGH8,PRODLOW8,PRODRATE8," +
				"PRODNAME9,PRODSENS9,PRODHIGH9,PRODLOW9,PRODRATE9," +
				"PRODNAME10,PRODSENS10,PRODHIGH10,PRODLOW10,PRODRATE10",
				"ProdStored.csv", false, false);

		// Each product contributes name, sensitivity, high, low and rate, in that order. mProdWiz
		// is saved in preferences but does not appear in this CSV.
		MyVar.mFileService.write_logg(
				String.format("%s,%d,%d,%d,%.5f," +  
					  "%s,%d,%d,%d,%.5f," +  
					  "%s,%d,%d,%d,%.5f," +  
					  "%s,%d,%d,%d,%.5f," +  
					  "%s,%d,%d,%d,%.5f," +  
					  "%s,%d,%d,%d,%.5f," + 
					  "%s,%d,%d,%d,%.5f," + 
					  "%s,%d,%d,%d,%.5f," + 
					  "%s,%d,%d,%d,%.5f," + 
					  "%s,%d,%d,%d,%.5f",
													MyVar.mProdName[0], MyVar.mProdSens[0], MyVar.mProdHigh[0], MyVar.mProdLow[0], MyVar.mProdRate[0], 
													MyVar.mProdName[1], MyVar.mProdSens[1], MyVar.mProdHigh[1], MyVar.mProdLow[1], MyVar.mProdRate[1], 
													MyVar.mProdName[2], MyVar.mProdSens[2], MyVar.mProdHigh[2], MyVar.mProdLow[2], MyVar.mProdRate[2],
													MyVar.mProdName[3], MyVar.mProdSens[3], MyVar.mProdHigh[3], MyVar.mProdLow[3], MyVar.mProdRate[3],
													MyVar.mProdName[4], MyVar.mProdSens[4], MyVar.mProdHigh[4], MyVar.mProdLow[4], MyVar.mProdRate[4],
													MyVar.mProdName[5], MyVar.mProdSens[5], MyVar.mProdHigh[5], MyVar.mProdLow[5], MyVar.mProdRate[5],
													MyVar.mProdName[6], MyVar.mProdSens[6], MyVar.mProdHigh[6], MyVar.mProdLow[6], MyVar.mProdRate[6],
													MyVar.mProdName[7], MyVar.mProdSens[7], MyVar.mProdHigh[7], MyVar.mProdLow[7], MyVar.mProdRate[7],
													MyVar.mProdName[8], MyVar.mProdSens[8], MyVar.mProdHigh[8], MyVar.mProdLow[8], MyVar.mProdRate[8],
													MyVar.mProdName[9], MyVar.mProdSens[9], MyVar.mProdHigh[9], MyVar.mProdLow[9], MyVar.mProdRate[9]),
									 "ProdStored.csv", true, false);
		
		Log.i(TAG, "Save Log Complete");
	}

	/**
	 * Writes the same subset of per-loop arrays, under the same keys, that ReadProfile reads, so a
	 * profile saved here can be restored there. Other keys already in the file are left as they
	 * are.
	 */
	public void WriteProfile(String Name) {
		SharedPreferences profile = mMainAct.getSharedPreferences(Name, 0);
		SharedPreferences.Editor editor = profile.edit();
		
	    WriteIntArray(editor, MyVar.mSens, GlobalVariables.MAX_LOOP, "SENS");  
	    WriteFloatArray(editor, MyVar.mLpCalRate, GlobalVariables.MAX_LOOP, "LOOPCAL");
	    WriteIntArray(editor, MyVar.mLpType, GlobalVariables.MAX_LOOP, "LOOPTYPE");
	    WriteIntArray(editor, MyVar.mRateHi, GlobalVariables.MAX_LOOP, "LOOPHI");
	    WriteIntArray(editor, MyVar.mRateLo, GlobalVariables.MAX_LOOP, "LOOPLO");
	    WriteIntArray(editor, MyVar.mSeedDelay, GlobalVariables.MAX_LOOP, "LOOPDELAY");
	    WriteIntArray(editor, MyVar.mLpInpCnt, GlobalVariables.MAX_LOOP, "LOOPCNT");
	    WriteIntArray(editor, MyVar.mRowCnt, GlobalVariables.MAX_LOOP, "ROWCNT");
	    WriteIntArray(editor, MyVar.mSensorCnt, GlobalVariables.MAX_LOOP, "SNRCNT");
	    WriteFloatArray(editor, MyVar.mRateWiz, GlobalVariables.MAX_LOOP, "LOOPWIZ");
	    WriteIntArrayArray(editor, MyVar.mTowerSnrCnt, GlobalVariables.MAX_LOOP, GlobalVariables.MAX_TOWER, "LOOPTOWER");
	    WriteIntArrayArray(editor, MyVar.snrrun, GlobalVariables.MAX_LOOP, GlobalVariables.MAX_SENSOR, "SNRRUN");                 
	    WriteIntArrayArray(editor, MyVar.snrsct, GlobalVariables.MAX_LOOP, GlobalVariables.MAX_SENSOR, "SNRSCT");
	    WriteFloatArray(editor, MyVar.mLpMaxRate, GlobalVariables.MAX_LOOP, "LOOPMAXRATE");
	    WriteFloatArray(editor, MyVar.mLpMinRate, GlobalVariables.MAX_LOOP, "LOOPMINRATE");
		editor.commit();
		Log.i(TAG, "Profile Save Complete");
	}
	
	// *************************************************************************
	// * Check read variable data for vaild data (all set to zero on fist reading)
	// *************************************************************************
	private void DataCheck() {
		// Loops over every loop index and replaces values outside their allowed ranges. On a first
		// run most arrays read back as zero. A seed delay of 0 fails the check below and becomes
		// 10, while an input count of 0 passes and stays 0.
		for(int data = 0; data < GlobalVariables.MAX_LOOP; data++) {
			// Valid range is 0..MAX_SENSOR inclusive; anything outside it is set to the maximum
			// rather than to zero.
			if(MyVar.mLpInpCnt[data] < 0 || MyVar.mLpInpCnt[data] > GlobalVariables.MAX_SENSOR)
				 MyVar.mLpInpCnt[data] = GlobalVariables.MAX_SENSOR;
	
			// Valid delay range is 1..30; for example a stored 45 becomes 10.
			if(MyVar.mSeedDelay[data] < 1 || MyVar.mSeedDelay[data] > 30)
				 MyVar.mSeedDelay[data] = 10;
	
			// A float compared against integer bounds; a negative rate or one above 999999 falls
			// back to 100.
			if(MyVar.mLpCalRate[data] < 0 || MyVar.mLpCalRate[data] > 999999)
				 MyVar.mLpCalRate[data] = 100;
	
			if(MyVar.mRateHi[data] < 0 || MyVar.mRateHi[data] > 999999)
				 MyVar.mRateHi[data] = 0;
	
			if(MyVar.mRateLo[data] < 0 || MyVar.mRateLo[data] > 999999)
				 MyVar.mRateLo[data] = 0;
			
			// The upper bound comes from the length of mSensTbl, so this check follows that
			// table's size.
			if(MyVar.mSens[data] < 0 || MyVar.mSens[data] > MyVar.mSensTbl.length)
				MyVar.mSens[data] = 0;
			
			// Tower counts outside 0..MAX_SENSOR are set to 0.
			for(int a = 0; a < GlobalVariables.MAX_TOWER; a++) {
				if (MyVar.mTowerSnrCnt[data][a] < 0 || MyVar.mTowerSnrCnt[data][a] > GlobalVariables.MAX_SENSOR)
					MyVar.mTowerSnrCnt[data][a] = 0;
			}
			
			// mSnrIgnore is never saved or loaded here, so every ReadData sets all of its entries
			// for every loop to true.
			for(int a = 0; a < GlobalVariables.MAX_SENSOR; a++) {
				MyVar.mSnrIgnore[data][a] = true;
			}
		}
		
		// Reset the first stored product to default values
		MyVar.mProdName[0] = "default";
		// These assignments run on every ReadData, so any stored values for product slot 0 are
		// always replaced by these defaults after loading.
		MyVar.mProdSens[0] = 1;
		MyVar.mProdHigh[0] = 200;
		MyVar.mProdLow[0] = 25;
		MyVar.mProdRate[0] = 100.00f;
		MyVar.mProdWiz[0] = 1.00f;
	}

	// *************************************************************************
	// * Helper methods for writing array data
	// *************************************************************************
	private void WriteIntArray(SharedPreferences.Editor e, int[] array, int size, String name) {
		// The loop runs to the count given, not to the array's length. An array shorter than size
		// throws ArrayIndexOutOfBoundsException.
		for(int i = 0; i < size; i++)
			e.putInt(name+i, array[i]);
	}
	
	private void WriteIntArrayArray(SharedPreferences.Editor e, int[][] array, int size, int size2, String name) {
		// The key is built by string concatenation from left to right, so "SNRRUN"+2+5 becomes
		// "SNRRUN25". The indexes are joined as text, not added.
		for(int i = 0; i < size; i++) {
			for(int j = 0; j < size2; j++) {
				e.putInt(name+i+j, array[i][j]);
			}
		}
	}
	
	private void WriteIntArrayArrayArray(SharedPreferences.Editor e, int[][][] array, int size, int size2, int size3, String name) {
		for(int i = 0; i < size; i++) {
			for(int j = 0; j < size2; j++) {
				for(int k = 0; k < size3; k++) {
					e.putInt(name+i+j+k, array[i][j][k]);
				}
			}
		}
	}
	
	/**
	 * Same key scheme as WriteIntArray, using putFloat.
	 */
	private void WriteFloatArray(SharedPreferences.Editor e, float[] array, int size, String name) {
		for(int i = 0; i < size; i++)
			e.putFloat(name+i, array[i]);
	}
	
	/**
	 * Stores each element as it is, null included, under prefix plus index.
	 */
	private void WriteStringArray(SharedPreferences.Editor e, String[] array, int size, String name) {
		for(int i = 0; i < size; i++)
			e.putString(name+i, array[i]);
	}
	
	/**
	 * Same key scheme as WriteIntArray, using putBoolean.
	 */
	private void WriteBooleanArray(SharedPreferences.Editor e, boolean[] array, int size, String name) {
		for(int i = 0; i < size; i++)
			e.putBoolean(name+i, array[i]);
	}
	
	// *************************************************************************
	// * Helper methods for reading array data
	// *************************************************************************
	private void ReadIntArray(SharedPreferences prefs, int[] array, int size, String name) {
		// A missing key yields 0, so on a first run every element becomes 0 until DataCheck runs.
		for(int i = 0; i < size; i++)
			array[i] = prefs.getInt(name+i, 0);
	}
	
	/**
	 * Reads with the same concatenated keys that WriteIntArrayArray writes; for example
	 * array[1][3] comes from name+"13".
	 */
	private void ReadIntArrayArray(SharedPreferences prefs, int[][] array, int size, int size2, String name) {
		for(int i = 0; i < size; i++) {
			for(int j = 0; j < size2; j++) {
				array[i][j] = prefs.getInt(name+i+j, 0);
			}
		}
	}
	
	private void ReadIntArrayArrayArray(SharedPreferences prefs, int[][][] array, int size, int size2, int size3, String name) {
		for(int i = 0; i < size; i++) {
			for(int j = 0; j < size2; j++) {
				for(int k = 0; k < size3; k++) {
					array[i][j][k] = prefs.getInt(name+i+j+k, 0);
				}
			}
		}
	}
	
	private void ReadFloatArray(SharedPreferences prefs, float[] array, int size, String name) {
		// A missing key yields 0f.
		for(int i = 0; i < size; i++)
			array[i] = prefs.getFloat(name+i, 0);
	}
	
	private void ReadStringArray(SharedPreferences prefs, String[] array, int size, String name) {
		// A missing key yields the string "0", the same default ReadData uses for ECUSSID.
		for(int i = 0; i < size; i++)
			array[i] = prefs.getString(name+i, "0");
	}
	
	private void ReadBooleanArray(SharedPreferences prefs, boolean[] array, int size, String name) {
		// A missing key yields false.
		for(int i = 0; i < size; i++)
			array[i] = prefs.getBoolean(name+i, false);
	}
}
