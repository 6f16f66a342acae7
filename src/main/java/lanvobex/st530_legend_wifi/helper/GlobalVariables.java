/*
 * State shared through public fields of an Application subclass, so any code holding this instance
 * reads and writes the same arrays and references. Fixed constants size most arrays: per-loop
 * arrays by MAX_LOOP or PHYSICAL_LOOP, per-sensor arrays by MAX_SENSOR, per-tower arrays by
 * MAX_TOWER and product tables by MAX_PROD. Numeric arrays start zeroed, while object fields and
 * object array elements start null until other code fills them. No methods guard access; callers
 * work on the fields directly.
 */
package lanvobex.st530_legend_wifi.helper;

import lanvobex.st530_legend_wifi.activity.MainActivity;
import lanvobex.st530_legend_wifi.service.AudioService;
import lanvobex.st530_legend_wifi.service.FileService;
import lanvobex.st530_legend_wifi.service.GpsService;
import lanvobex.st530_legend_wifi.service.UsbAccessoryService;
import lanvobex.st530_legend_wifi.service.WifiService;

import android.app.Application;
import android.widget.ArrayAdapter;

@SuppressWarnings({"ConstantValue", "PointlessBooleanExpression"})
public class GlobalVariables extends Application {

    /** 
     * Static string and numbers
     * 
     */
    public static final int ECU_VERSION = 8;
    // Bounds the second index of every [loop][sensor] array below, so valid sensor indexes run 0
    // to 143; MAX_TOWER likewise bounds the [loop][tower] arrays at 0 to 11.
    public static final int MAX_SENSOR = 144;
    public static final int MAX_TOWER = 12;
    public static final int ATD_HIGH = 7500;
    public static final int MAX_PROD = 10;
    // MAX_LOOP and PHYSICAL_LOOP are both 3 and size different per-loop arrays, so those arrays
    // share a length only while the two values stay equal; changing one alone makes a loop index
    // valid in some arrays and out of range in others.
    public static final int MAX_LOOP = 3;
    public static final int PHYSICAL_LOOP = 3;
    public static final int SECT_RPM_OFF = 1000;
    public static final String AdminIAPPassword = "legend";

    // The two codes above the status range: SNR_COMM is 15, the highest code, and SNR_IGNORE is
    // 16, which also serves as the length of mSnrRpm, mSnrLogic and the inner arrays of mSct, so
    // codes 0 to 15 each have a slot.
    public static final byte SNR_COMM = 0xf;
    public static final byte SNR_IGNORE = 0x10;

    // Zero is also the value every freshly allocated int array holds.
    public static final byte SNR_NODATA = 0x0;

    // From here each status comes as a pair, the plain code odd and its _COMM variant one higher,
    // for example SNR_GOOD 1 and SNR_GOOD_COMM 2, up to SNR_LOW 13 and SNR_LOW_COMM 14.
    public static final byte SNR_GOOD = 0x1;
    public static final byte SNR_GOOD_COMM = 0x2;

    public static final byte SNR_SCT_GOOD = 0x3;
    public static final byte SNR_SCT_GOOD_COMM = 0x4;

    public static final byte SNR_CLEAN = 0x5;
    public static final byte SNR_CLEAN_COMM = 0x6;

    public static final byte SNR_BLOCK = 0x7;
    public static final byte SNR_BLOCK_COMM = 0x8;

    public static final byte SNR_SCT_FAIL = 0x09;
    public static final byte SNR_SCT_FAIL_COMM = 0xA;

    public static final byte SNR_HIGH = 0xB;
    public static final byte SNR_HIGH_COMM = 0xC;

    public static final byte SNR_LOW= 0xD;
    public static final byte SNR_LOW_COMM = 0xE;

    public static final byte REQ_DATA = 0x30;
    public static final byte SYS_DATA = 0x20;
    public static final byte USB_DATA = 0x58;
    public static final byte IAP_DATA = 0x50;

    public String mViewedSat;
    public String mLocked3DSat;
    public String mFixSat;
    public String mHeading;
    
    public boolean mWsOn;
    public float mMySpeed;
    public float mMyHaPerSec;
    public float mWheelSpeed;

    public float mSpdCal;
    public boolean mSysunit;
    public int mTestSpeed;
    public float mGndSpeed, mSatSpeed, mSnrSpeed;
    public int mEcuInVolt, mEcuRegVolt, mEcuTemp;

    public boolean mPolarity;

    public boolean mSingleShoot, mLogGPSEn;
    public int mTDEnable;

    public int mErrBuff, mErrHist, mRunVariance, mWifiRx, mWifiTx, mWifiTXMark, mTurnOffDelay;
    public String mSSIDSerial;
    public String mLocation, mBestSSID;

    public boolean mExtWorkEn, mExtWorkSrc, mMyAppVisible;

    public int wiztotsnrcnt,blk, lo, hi;

    // Service and activity references start null and stay so until other code assigns them, so
    // readers must check before calling through them.
    public WifiService mWifiService = null;
    public GpsService mGpsService = null;
    public SaveDataHelper SaveVar;
    public int[] mSnrRpm = new int[SNR_IGNORE];         // 16
    public int Display_width, Display_height, ActionBar_height;
    public boolean mGpsEnable;

    public MainActivity mMainAct = null;
    public UsbAccessoryService mUsbAccessoryService = null;
    public FileService mFileService = null;
    public AudioService mAudioService = null;

    public boolean mSMART;
    // Holds three null slots; each SnrFifoBufferHelper must be constructed before use, or calls
    // through an element throw NullPointerException.
    public SnrFifoBufferHelper[] SnrHistoryLoop = new SnrFifoBufferHelper[PHYSICAL_LOOP];
    public AlarmHelper AlarmSnr = null;

    public ArrayAdapter<String> mWirelessArrayAdapter;
    public ArrayAdapter<String> mLoopErrorArrayAdapter;
    public ArrayAdapter<String> mSeedCountArrayAdapter;
    public ArrayAdapter<String> mEyeStrArrayAdapter;
    public String mSeederTestSpeed;
    public boolean mSeedCountArrayEnable;

    public int mSectType, mSectLogic, mSpdInstalled;
    public int[] mSnrLogic = new int[SNR_IGNORE];        // 16
    public int[][] mSct = new int[PHYSICAL_LOOP][SNR_IGNORE]; // [3][16]
    public boolean[] mPsiEnable = new boolean[4];
    public boolean[] mPsiLogic = new boolean[4];
    public boolean[] mPsi = new boolean[4];

    public int[] mBadRun = new int[PHYSICAL_LOOP];
    public float[] mTDSenRate = new float[4];

    public int[] mLoopSleep = new int[MAX_LOOP];
    public int[][] snrrun = new int[MAX_LOOP][MAX_SENSOR];    // snrrun[MAX_LOOP][MAX_SENSOR]
    public int[][] snrsct = new int[MAX_LOOP][MAX_SENSOR];   // snrsct[MAX_LOOP][MAX_SENSOR]
    public int[][][] sctrow = new int[MAX_LOOP][MAX_SENSOR][2];  // sctrow[PHYSICAL_LOOP][MAX_SENSOR][2]
    public int[][] sctsize = new int[MAX_LOOP][MAX_TOWER]; // [PHYSICAL_LOOP][MAX_TOWER]

    public float[] mLpCalRate = new float[PHYSICAL_LOOP];
    public float[] mLpMaxRate = new float[PHYSICAL_LOOP], mLpMinRate = new float[PHYSICAL_LOOP];
    public float[] mNormMaxRate = new float[PHYSICAL_LOOP], mNormMinRate = new float[PHYSICAL_LOOP];
    public float[][] mSnrDif = new float[PHYSICAL_LOOP][MAX_SENSOR];
    public float[][] mSctDif = new float[PHYSICAL_LOOP][MAX_TOWER];
    public int[][] mErrTimer = new int[PHYSICAL_LOOP][MAX_TOWER];
    public float[][] mNormRatio = new float[PHYSICAL_LOOP][MAX_SENSOR];
    public int[] mLpType = new int[PHYSICAL_LOOP];
    // Strictly rising lookup values from 0 to 2500, in steps of one up to 30 and then in steps
    // that widen toward the top, from 2 just after 30 to 195 at the end.
    public float[] mSensTbl = new float[]{0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,
            20,21,22,23,24,25,26,27,28,29,30,32,34,36,38,40,42,44,47,50,53,56,59,63,67,71,75,80,85,90,
            96,102,109,116,123,131,139,148,158,168,179,191,204,218,232,247,263,281,300,320,341,364,389,
            415,443,473,505,539,576,615,657,702,750,801,856,914,976,1043,1114,1190,1271,1358,1451,1550,1656,
            1769,1890,2019,2157,2305,2500};

    public int[][] mTowerSnrCnt = new int[MAX_LOOP][MAX_TOWER];    // [3][12]
    public int[] mRowCnt = new int[MAX_LOOP];// [3]
    public int[] mSensorCnt = new int[MAX_LOOP];// [3]
    public int[] mSeedDelay = new int[MAX_LOOP];// [3]
    public int[] mWorkDelay = new int[MAX_LOOP];// [3]
    public int[][] mSnrState = new int[MAX_LOOP][MAX_SENSOR]; // [3][144]
    public int[][] mSnrDelay = new int[MAX_LOOP][MAX_SENSOR];
    public int[][] mSnrSw = new int[MAX_LOOP][MAX_SENSOR];
    public int[][] mSnrHw = new int[MAX_LOOP][MAX_SENSOR];
    public int[][] mType = new int[MAX_LOOP][MAX_SENSOR];
    public int[][] mSeedCnt = new int[MAX_LOOP][MAX_SENSOR];
    public float[][] mSeedRate = new float[MAX_LOOP][MAX_SENSOR];
    public float[][] mVarSeedRate = new float[MAX_LOOP][MAX_SENSOR];
    public int[][] mSnrSerial = new int[MAX_LOOP][MAX_SENSOR];
    public int[][] mSnrVin = new int[MAX_LOOP][MAX_SENSOR];
    public int[][] mSnrTemp = new int[MAX_LOOP][MAX_SENSOR];
    public int[][] mSnrVreg = new int[MAX_LOOP][MAX_SENSOR];
    public int[][] mSnrTime = new int[MAX_LOOP][MAX_SENSOR];
    public int[][] mSnrAtd1 = new int[MAX_LOOP][MAX_SENSOR];
    public int[][] mSnrAtd2 = new int[MAX_LOOP][MAX_SENSOR];
    public int[][] mEye1Level = new int[MAX_LOOP][MAX_SENSOR];
    public int[][] mEye2Level = new int[MAX_LOOP][MAX_SENSOR];
    public int[][] mLedLevel = new int[MAX_LOOP][MAX_SENSOR];
    // Boxed Boolean elements start null, not false, so reading one into a boolean before it is
    // filled throws NullPointerException.
    public Boolean[][] mSnrIgnore = new Boolean[MAX_LOOP][MAX_SENSOR];

    public String[] mName = new String[MAX_LOOP];
    public int[] mSensRX = new int[MAX_LOOP];
    public int[] mSens = new int[MAX_LOOP];
    public int[] mRateHi = new int[MAX_LOOP];
    public int[] mRateLo = new int[MAX_LOOP];
    public int[] mSnrCnt = new int[MAX_LOOP];
    public int[] mLpVersion = new int[MAX_LOOP];
    public int[] mLpFwdLast = new int[MAX_LOOP];
    public int[] mLpRevLast = new int[MAX_LOOP];

    public int[] mLpSnrCnt = new int[MAX_LOOP];
    public int[] mLpDataCnt = new int[MAX_LOOP];
    public int[] mLpOverld = new int[MAX_LOOP];
    public int[] mLpAmp = new int[MAX_LOOP];
    public int[] mLpInpCnt = new int[MAX_LOOP];
    public int[] mLpInpCntRX = new int[MAX_LOOP];

    public float[] mRateWiz = new float[MAX_LOOP];
    // The forward and reverse transmit and receive arrays and mCrcErr keep two ints per loop in
    // the same [loop][2] shape.
    public int[][] mFwdTx = new int[MAX_LOOP][2];
    public int[][] mRevTx = new int[MAX_LOOP][2];
    public int[][] mFwdRx = new int[MAX_LOOP][2];
    public int[][] mRevRx = new int[MAX_LOOP][2];
    public int[][] mCrcErr = new int[MAX_LOOP][2];

    // The six product arrays share length MAX_PROD, so one index from 0 to 9 is valid across all
    // of them.
    public String[] mProdName = new String[MAX_PROD];
    public int[] mProdSens = new int[MAX_PROD];
    public int[] mProdHigh = new int[MAX_PROD];
    public int[] mProdLow = new int[MAX_PROD];
    public float[] mProdRate = new float[MAX_PROD];
    public float[] mProdWiz = new float[MAX_PROD];

    public float[] mLoopSeedPerSec = new float[MAX_LOOP];
    public float[] mVarLoopSeedPerSec = new float[MAX_LOOP];

    // Empty: every field gets its value from its initializer, and no setup runs here.
    public GlobalVariables() {
    }

}
