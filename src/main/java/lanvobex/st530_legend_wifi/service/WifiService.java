/*
 * Keeps the phone joined to a device's Wi-Fi network and polls the device over TCP, turning each
 * reply into shared values on the GlobalVariables application object. The constructor starts a
 * Handler timer: its first tick launches one background NetworkTask, and every tick after that,
 * five seconds apart, averages signal strength and picks the strongest station. The task loops
 * forever. While the supplicant is not associated it joins the network named by current_ssid. Once
 * associated it opens a new socket for each exchange, sends a request or firmware records, and
 * hands the reply to UpdateVarViaTcp. mTcp_state is shared by the timer, switchconnect and the
 * task and decides when the TCP loop runs, while mFileService.mIAPflag steps a firmware transfer
 * through its states.
 */
package lanvobex.st530_legend_wifi.service;

import lanvobex.st530_legend_wifi.activity.MainActivity;
import lanvobex.st530_legend_wifi.helper.GlobalVariables;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WifiService {
    /**
     * Application object taken from the context; it holds the values parsed from replies and the
     * file, USB accessory and list adapter services this class calls.
     */
    protected GlobalVariables MyVar;
    private Context mMainAct;

    private static final String TAG = "Wifi_Service";
    /**
     * One of the TCP_PORT_OFF, CLOSED or OPEN values; it is written by the timer tick,
     * switchconnect and the background task, and the TCP loop runs only while it is OPEN.
     */
    private int mTcp_state;
    /**
     * Set to TCP_PORT_OK after each reply that passes the size check and to TCP_PORT_FAIL while
     * the phone is not associated; a receive timeout alone leaves it unchanged.
     */
    public int mTcp_alive;
    /**
     * True once connectAndroidQ has made a request, so repeated calls return early; cleared by
     * that request's lost or unavailable callbacks and by switchconnect.
     */
    public boolean mNetwork_added;
    /**
     * SSID to join and to match in scan results; switchconnect replaces it, and while it is null
     * the task does not try to join and the timer reports zero strength.
     */
    public String current_ssid;
    public boolean wificonnectivity;
    /**
     * Average of the last four matching scan samples on a 0 to 99 scale, or 0 when there is no
     * SSID to match.
     */
    public int rssi_percentage;
    /**
     * scanidx and scanresult are the running count and sum of samples behind that average, and
     * they carry over between timer ticks.
     */
    private int scanidx;
    private int scanresult;
    /**
     * Index of the next firmware record to send; it is loaded from mFileService.mIAPidx at the
     * start of each firmware exchange and advanced as records are packed.
     */
    public int current_iap_idx;
    WifiManager wifi = null;
    ConnectivityManager connManager;
    /**
     * The last callback handed to requestNetwork, kept so that switchconnect and the callbacks
     * themselves can unregister it.
     */
    ConnectivityManager.NetworkCallback WifiConnectCallback;

    //  The ECU's address; the system properties ecu.host and ecu.port point a run elsewhere
    public static final String TCP_HOST = System.getProperty("ecu.host", "1.1.1.1");
    public static final int TCP_PORT = Integer.getInteger("ecu.port", 61123);
    /**
     * Values of mTcp_state; only OFF lets the timer start the background task.
     */
    private static final int TCP_PORT_OFF = 0;
    private static final int TCP_PORT_CLOSED = 1;
    private static final int TCP_PORT_OPEN = 2;
    /**
     * Values of mTcp_alive, which UpdateTCPConnectionImage maps to 0 or 4.
     */
    public static final int TCP_PORT_FAIL = 0;
    public static final int TCP_PORT_OK = 1;

    public static final int WIFI_UDP_CX = 0;
    public static final int WIFI_UDP_DC = 1;
    public static final int WIFI_UDP_RX = 2;
    public static final int WIFI_UDP_TX = 3;
    public static final int WIFI_TCP_RX = 5;
    public static final int WIFI_TCP_TX = 6;
    /**
     * Event codes for UpdateNetworkConnection; each one selects the line shown in the adapter and
     * the first CSV field written to AutoErrLogg.csv.
     */
    public static final int WIFI_CX_NONE = 0;
    public static final int WIFI_CX_NEW = 1;
    public static final int WIFI_CX_CHANGE = 2;
    public static final int WIFI_CX_AVAILABLE = 3;
    public static final int WIFI_CX_CLOSED = 5;
    public static final int WIFI_CX_RX_ERROR = 6;
    public static final int WIFI_CX_TX_ERROR = 7;
    public static final int WIFI_CX_PORT_ERROR = 8;


    /**
     * Scan list read by the most recent timer tick.
     */
    private List<ScanResult> results;

    /**
     * Sets up neither the Wi-Fi and connectivity managers nor MyVar, posts no timer tick and
     * starts no task.
     */
    public WifiService() {
    }

    /**
     * The field initialisers for WiFiTimerThread and update run before this body, which is why
     * both can be used here.
     */
    public WifiService(Context context) {
        Log.i(TAG, "Service Started");
        mMainAct = context;
        // Requires the application object to be a GlobalVariables; any other class throws
        // ClassCastException at this cast.
        MyVar = (GlobalVariables) context.getApplicationContext();
        current_ssid = MainActivity.SSID_PREFIX + MyVar.mSSIDSerial;
        wifi = (WifiManager) mMainAct.getSystemService(Context.WIFI_SERVICE);
        wificonnectivity = false;
        connManager = (ConnectivityManager) mMainAct
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiConnectCallback=null;
        mTcp_state = TCP_PORT_OFF;
        mNetwork_added = false;
        // The post-connection broadcast reaches only receivers registered at runtime, and only for
        // suggestions built with setIsAppInteractionRequired(true), as the background task builds
        // them.
        IntentFilter inf = new IntentFilter("android.net.wifi.action.WIFI_NETWORK_SUGGESTION_POST_CONNECTION");
        context.registerReceiver(new WifiReceiver(),inf);
        // This instance receives the Update_TCP_Data calls that UpdateVarViaTcp makes through
        // MyVar.mWifiService; the task the timer runs is a separate instance created on its first
        // tick.
        networktask = new NetworkTask();
        // Removing first leaves at most one pending tick from this constructor; that tick fires
        // after one second and starts the background task.
        WiFiTimerThread.removeCallbacks(update);
        WiFiTimerThread.postDelayed ( update, 1000 );
    }
    /**
     * Handles the suggestion post-connection broadcast; the action check filters out other
     * intents, and the only effect is a log line.
     */
    public class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive ( Context c , Intent intent ) {
            if ( "android.net.wifi.action.WIFI_NETWORK_SUGGESTION_POST_CONNECTION".equals(intent.getAction()) ) {
                Log.i(TAG,"Wifi Suggestion Connected");
            }
        }
    }
    /**
     * Asks the connectivity service for a Wi-Fi network with the given SSID, using the SSID itself
     * as the WPA2 passphrase, and binds the process to that network once it is available. Binding
     * lets the plain Socket in NetworkTask reach the device over that link. While mNetwork_added
     * is set it returns at once, so the background loop, which calls it on every two-second pass,
     * does not stack requests.
     */
    public void connectAndroidQ(String ssid)
    {
        if ( mNetwork_added )
            return;
        WifiNetworkSpecifier spec = new WifiNetworkSpecifier.Builder()
                .setSsid(ssid).setWpa2Passphrase(ssid).build();
        NetworkRequest.Builder builder = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Dropping the default internet capability lets a local network with no internet access
        // match the request.
        builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.setNetworkSpecifier(spec);
        NetworkRequest NetworkRequest = builder.build();
        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network)
            {
                Log.i(TAG,"AndroidQ+ connected to wifi ");
                // Binding routes the sockets the process opens from now on, including those in
                // NetworkTask, over this network instead of the default one.
                connManager.bindProcessToNetwork(network);
            }
            @Override
            public void onUnavailable() {
                // Unbinds the process and unregisters through the field, which holds this callback
                // unless a later request replaced it. Clearing the flag lets the next pass of the
                // background loop request again.
                connManager.bindProcessToNetwork(null);
                connManager.unregisterNetworkCallback(WifiConnectCallback);
                mNetwork_added = false;
            }
            @Override
            public void onLost(Network network) {
                connManager.bindProcessToNetwork(null);
                connManager.unregisterNetworkCallback(WifiConnectCallback);
                mNetwork_added = false;
            }
        };
        WifiConnectCallback = networkCallback;
        // requestNetwork can throw IllegalArgumentException for a bad request or SecurityException
        // for missing permissions; each is only logged, and the last catch logs any other
        // RuntimeException.
        try
        {
            connManager.requestNetwork(NetworkRequest,networkCallback);
        }
        catch (IllegalArgumentException e) {
            Log.e(TAG, String.valueOf(e));
        }
        catch (SecurityException e) {
            Log.e(TAG,String.valueOf(e));
        }
        catch (RuntimeException e) {
            Log.e(TAG,String.valueOf(e));
        }
        // The flag is set after the try whichever way it ended, so later calls return early until
        // a callback or switchconnect clears it.
        mNetwork_added =true;

    }
    /**
     * A Handler built with no arguments binds to the Looper of the thread that constructs this
     * object, so the adapter updates posted by UpdateNetworkConnection run there and not on the
     * background thread.
     */
    private final Handler WiFiTimerThread = new Handler();
    /**
     * Timer tick: it starts the background task once, folds the current scan list into
     * rssi_percentage and MyVar.mBestSSID, and then reposts itself.
     */
    private Runnable update = new Runnable() {
        @Override
        public void run() {
            // OFF holds only until the first tick, and the state moves to CLOSED before the task
            // starts, so the timer launches exactly one task. The thread-pool executor keeps the
            // task's endless loop off the serial executor that execute() uses on Honeycomb and
            // later, where it would block other AsyncTasks.
            if ( mTcp_state == TCP_PORT_OFF ) {
                mTcp_state = TCP_PORT_CLOSED;
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
                    new NetworkTask().executeOnExecutor ( AsyncTask.THREAD_POOL_EXECUTOR );
                else
                    new NetworkTask().execute ();
            }
            if ( current_ssid != null ) {
                // getScanResults returns the results of the most recent scan; this tick does not
                // request a new one.
                results = wifi.getScanResults();
                ScanResult bestSignal = null;
                for (int i = 0; i < results.size(); i++) {
                    // Each entry whose SSID contains current_ssid adds one sample, and on the
                    // fourth sample the sum is averaged and both counters reset. Example: samples
                    // 60, 70, 80 and 90 give 300 / 4 = 75. Several matching entries in one scan
                    // each count as a sample, and samples carry across ticks.
                    if (results.get(i).SSID.contains(current_ssid)) {
                        scanresult += WifiManager.calculateSignalLevel(results.get(i).level, 100);
                        scanidx++;
                        if ( scanidx > 3 ) {
                            rssi_percentage = scanresult / scanidx;
                            scanresult = 0;
                            scanidx = 0;
                        }
                    }
                    //  Track the strongest station on the network
                    if (results.get(i).SSID.contains ( MainActivity.SSID_PREFIX ) && (bestSignal == null ||
                            WifiManager.compareSignalLevel(bestSignal.level, results.get(i).level) < 0))
                        bestSignal = results.get(i);
                }
                // mBestSSID becomes null when no entry carries the prefix, so anything that reads
                // it has to handle null.
                if ( bestSignal != null )
                    MyVar.mBestSSID = bestSignal.SSID;
                else
                    MyVar.mBestSSID = null;
            }
            else {
                // With no SSID to match, the strength reads as zero.
                rssi_percentage = 0;
            }
            // Later ticks come five seconds apart; the one-second delay applies only to the first
            // tick.
            WiFiTimerThread.postDelayed ( update, 5000 );
        }
    };
    /**
     * Moves to another SSID. On Android 10 and later it drops this app's suggestions and network
     * request; earlier versions simply disconnect. It then stores the new SSID, logs a
     * reconnection and closes the TCP loop, so the background task goes back through its connect
     * branch.
     */
    public void switchconnect ( String new_ssid ) {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
            List<WifiNetworkSuggestion> networklist = new ArrayList<WifiNetworkSuggestion>();
            // An empty list asks the platform to remove every suggestion this app has made.
            wifi.removeNetworkSuggestions(networklist);
            try {
                // unregisterNetworkCallback throws when the callback is null or not registered, as
                // happens before any request or after onLost has already removed it; the exception
                // is caught and logged.
                connManager.unregisterNetworkCallback(WifiConnectCallback);
            }
            catch ( Exception e ) {
                Log.e(TAG, String.valueOf(e));
            }
            // Clearing the flag lets connectAndroidQ make a new request for the new SSID.
            mNetwork_added = false;
        }
        else
            wifi.disconnect();
        // The SSID is written through MyVar.mWifiService, the instance the application object
        // holds, and not through this.
        MyVar.mWifiService.current_ssid = new_ssid;
        UpdateNetworkConnection ( WIFI_CX_CHANGE, MyVar.mWifiService.current_ssid );
        // The TCP loop sees this after its current exchange and exits; the outer loop reopens TCP
        // only when the supplicant next reports an association and the USB accessory link is idle.
        mTcp_state = TCP_PORT_CLOSED;
    }
    /**
     * Returns 0 when the last recorded state is TCP_PORT_OK and 4 otherwise. A receive timeout
     * does not reset mTcp_alive, so 0 stays until the task finds the phone unassociated.
     */
    public int UpdateTCPConnectionImage ( ) {
        if ( mTcp_alive == TCP_PORT_OK )
            return 0;
        return 4;
    }
    /**
     * Instance to which UpdateVarViaTcp hands its reply buffers.
     */
    NetworkTask networktask;
    /**
     * Records a connection event: it posts a timestamped line to MyVar.mWirelessArrayAdapter
     * through the Handler and appends a CSV line to AutoErrLogg.csv. Every caller passes the SSID
     * as cx_port.
     */
    private void UpdateNetworkConnection ( int cx, String cx_port ) {
        // hh is a 12-hour field and the pattern has no AM/PM marker; the timestamp is computed
        // once and captured by the posted lambda.
        CharSequence date = DateFormat.format("hh:mm:ss @ dd-MM-yyyy", new Date().getTime());
        switch ( cx ) {
            // Example: WIFI_CX_NEW with SSID s posts the adapter line "Connection: s" plus the
            // date and writes the CSV line "Connect,WiFi,s, ,".
            case WIFI_CX_NEW:
                WiFiTimerThread.post(() -> MyVar.mWirelessArrayAdapter.add("Connection: " + cx_port + "  \t" + "date:" + date));
                MyVar.mFileService.write_logg ( String.format("Connect,WiFi,%s, ,",cx_port), "AutoErrLogg.csv",true,true);
                break;
            case WIFI_CX_CHANGE:
                WiFiTimerThread.post(() -> MyVar.mWirelessArrayAdapter.add("Reconnection: " + cx_port + "  \t" + "date:" + date));
                MyVar.mFileService.write_logg ( String.format("Reconnect,WiFi,%s, ,",cx_port), "AutoErrLogg.csv",true,true);
                break;
            case WIFI_CX_CLOSED:
                WiFiTimerThread.post(() -> MyVar.mWirelessArrayAdapter.add("Connection CLOSED: " + cx_port + "  \t" + "date:" + date));
                MyVar.mFileService.write_logg ( String.format("Closed,WiFi,%s, ,",cx_port), "AutoErrLogg.csv",true,true);
                break;
            // Receive and send errors go to the log file only; no adapter line is posted.
            case WIFI_CX_RX_ERROR:
                MyVar.mFileService.write_logg ( String.format("RXErr,WiFi,%s, ,",cx_port), "AutoErrLogg.csv",true,true);
                break;

            case WIFI_CX_TX_ERROR:
                MyVar.mFileService.write_logg ( String.format("TXErr,WiFi,%s, ,",cx_port), "AutoErrLogg.csv",true,true);
                break;

            case WIFI_CX_PORT_ERROR:
                WiFiTimerThread.post(() -> MyVar.mWirelessArrayAdapter.add("TCP Port Error: " + cx_port + "  \t" + "date:" + date));
                MyVar.mFileService.write_logg ( String.format("PORTErr,WiFi,%s, ,",cx_port), "AutoErrLogg.csv",true,true);
                break;

            // WIFI_CX_NONE reports a lost link. Codes with no case here, such as
            // WIFI_CX_AVAILABLE, do nothing.
            case WIFI_CX_NONE:
                WiFiTimerThread.post(() -> MyVar.mWirelessArrayAdapter.add("Lost connection: " + cx_port + "  \t" + "date:" + date));
                MyVar.mFileService.write_logg ( String.format("Disconnect,WiFi,%s, ,",cx_port), "AutoErrLogg.csv",true,true);
                break;
        }
    }

    //  Limit a sensor count to the records that fit in the buffer and the sensor arrays
    private int fitSnrCnt ( int cnt, int lp, int x, int len ) {
        // The record sizes follow the parsing loops. A standard record is
        // 1+1+1+4+4+1+1+1+4+2+2+1+1+1+4 = 29 bytes, and an extended one (mLpType 1) adds 3 skipped
        // bytes, 4 + 4 value bytes and 18 skipped bytes, for 58.
        int rec = ( MyVar.mLpType [lp] == 1 ) ? 58 : 29;
        // 6 - lp bytes are held back for what follows in the frame: each later loop's count byte
        // plus the 4-byte mWifiTx field. That is 6 bytes for loop 0, 5 for loop 1 and 4 for loop
        // 2. Example: lp 0, x 128, len 24000 and standard records give (24000 - 128 - 6) / 29 =
        // 822.
        int room = ( len - x - ( 6 - lp ) ) / rec;
        // The count is clamped to that room and to the length of the destination arrays. When x is
        // near the end of the buffer the room comes out negative, and Math.max turns it into 0 so
        // the loop reads nothing.
        return Math.max ( 0, Math.min ( cnt, Math.min ( room, MyVar.mSnrSw [lp].length ) ) );
    }

    /**
     * Decodes one reply by its first byte and answers it. SYS_DATA updates MyVar and queues a
     * two-byte acknowledgement, REQ_DATA queues a six-byte reply, and IAP_DATA may arm a firmware
     * update. mWifiRx counts every call, including frames that fail the checks. pdata is the whole
     * freshly allocated receive buffer, so indexes past the received bytes read zeros.
     */
    private void UpdateVarViaTcp ( byte pdata[] ) {
        MyVar.mWifiRx++;
        switch ( pdata[0] ) {
            case GlobalVariables.SYS_DATA:
                // The frame length is little-endian in bytes 1 and 2; masking each byte with 0xFF
                // stops sign extension. Example: bytes 0xC8 and 0x00 give 200.
                int wifi_len = ( ( pdata[1] & 0xFF ) | ( ( pdata[2] << 8 ) & 0x0000FF00 ) );
                // The checksum is the low byte of the sum of bytes 3 through length - 3, compared
                // with the last byte at length - 1. For a 200-byte frame it sums bytes 3 to 197,
                // leaves byte 198 out and checks byte 199. A failed check skips all updates, but
                // the acknowledgement is still sent.
                int chk = 0;
                for ( int x = 3; x < wifi_len - 2; x++ )
                    chk += ( pdata[x] & 0xFF );
                if ( wifi_len > 0 && wifi_len <= pdata.length && ( pdata[wifi_len - 1] & 0xFF ) == ( chk & 0xFF ) ) {
                    // When byte 10 differs from ECU_VERSION, only the supply readings and the
                    // version are taken, and the longer layout below is not parsed.
                    if ( ( pdata[10] & 0xFF ) != GlobalVariables.ECU_VERSION ) {
                        MyVar.mEcuInVolt = ( ( pdata[4] & 0xFF ) | ( ( pdata[5] << 8 ) & 0x0000FF00 ) );
                        // Temperature is a signed 16-bit value offset by 50: raw 75 gives 25, and
                        // raw 0xFFF6 becomes -10 through the short cast, giving -60.
                        MyVar.mEcuTemp = (short) ( ( pdata[6] & 0xFF ) | ( ( pdata[7] << 8 ) & 0x0000FF00 ) ) - 50;
                        MyVar.mEcuRegVolt = ( ( pdata[8] & 0xFF ) | ( ( pdata[9] << 8 ) & 0x0000FF00 ) );
                        MyVar.mLpVersion [0] = (pdata[10] & 0xFF);
                    }
                    else {
                        MyVar.mEcuInVolt = ( ( pdata[4] & 0xFF ) | ( ( pdata[5] << 8 ) & 0x0000FF00 ) );
                        MyVar.mEcuTemp = (short) ( ( pdata[6] & 0xFF ) | ( ( pdata[7] << 8 ) & 0x0000FF00 ) ) - 50;
                        MyVar.mEcuRegVolt = ( ( pdata[8] & 0xFF ) | ( ( pdata[9] << 8 ) & 0x0000FF00 ) );
                        MyVar.mLpVersion [0] = (pdata[10] & 0xFF);

                        // Three 12-byte blocks start at bytes 11, 23 and 35, one for each index 0
                        // to 2. The first five bytes of each block are added to totals that run
                        // across frames. The rest replace the previous values, ending with a
                        // little-endian 16-bit amplitude.
                        MyVar.mFwdTx [0][0] += (pdata[11] & 0xFF);
                        MyVar.mRevTx [0][0] += (pdata[12] & 0xFF);
                        MyVar.mFwdRx [0][0] += (pdata[13] & 0xFF);
                        MyVar.mRevRx [0][0] += (pdata[14] & 0xFF);
                        MyVar.mCrcErr [0][0] += (pdata[15] & 0xFF);
                        MyVar.mLpFwdLast[0] = ( pdata[16] & 0xFF );
                        MyVar.mLpRevLast[0] = ( pdata[17] & 0xFF );
                        MyVar.mLpSnrCnt[0] = ( pdata[18] & 0xFF );
                        MyVar.mLpDataCnt[0] = ( pdata[19] & 0xFF );
                        MyVar.mLpOverld[0] = ( pdata[20] & 0xFF );
                        MyVar.mLpAmp [0] = ( ( pdata[21] & 0xFF ) | ( ( pdata[22] << 8) & 0x0000FF00 ) );

                        MyVar.mFwdTx[1][0] += (pdata[23] & 0xFF);
                        MyVar.mRevTx[1][0] += (pdata[24] & 0xFF);
                        MyVar.mFwdRx[1][0] += (pdata[25] & 0xFF);
                        MyVar.mRevRx[1][0] += (pdata[26] & 0xFF);
                        MyVar.mCrcErr[1][0] += (pdata[27] & 0xFF);
                        MyVar.mLpFwdLast[1] = (pdata[28] & 0xFF);
                        MyVar.mLpRevLast[1] = (pdata[29] & 0xFF);
                        MyVar.mLpSnrCnt[1] = (pdata[30] & 0xFF);
                        MyVar.mLpDataCnt[1] = (pdata[31] & 0xFF);
                        MyVar.mLpOverld[1] = (pdata[32] & 0xFF);
                        MyVar.mLpAmp [1] = ( ( pdata[33] & 0xFF ) | ( ( pdata[34] << 8) & 0x0000FF00 ) );

                        MyVar.mFwdTx[2][0] += (pdata[35] & 0xFF);
                        MyVar.mRevTx[2][0] += (pdata[36] & 0xFF);
                        MyVar.mFwdRx[2][0] += (pdata[37] & 0xFF);
                        MyVar.mRevRx[2][0] += (pdata[38] & 0xFF);
                        MyVar.mCrcErr[2][0] += (pdata[39] & 0xFF);
                        MyVar.mLpFwdLast[2] = (pdata[40] & 0xFF);
                        MyVar.mLpRevLast[2] = (pdata[41] & 0xFF);
                        MyVar.mLpSnrCnt[2] = (pdata[42] & 0xFF);
                        MyVar.mLpDataCnt[2] = (pdata[43] & 0xFF);
                        MyVar.mLpOverld[2] = (pdata[44] & 0xFF);
                        MyVar.mLpAmp [2] = ( ( pdata[45] & 0xFF ) | ( ( pdata[46] << 8) & 0x0000FF00 ) );

                        // Sixteen 5-byte entries run from byte 47 to byte 126. Each is a
                        // little-endian 32-bit value followed by a logic byte; every byte is
                        // masked after shifting, so a negative byte cannot spill into the higher
                        // bits.
                        MyVar.mSnrRpm [0] = ((pdata[47] & 0xFF) | ((pdata[48] << 8) & 0x0000FF00) | ((pdata[49] << 16) & 0x00FF0000) | ((pdata[50] << 24) & 0xFF000000));
                        MyVar.mSnrLogic [0] = (pdata[51] & 0xFF);
                        MyVar.mSnrRpm [1] = ((pdata[52] & 0xFF) | ((pdata[53] << 8) & 0x0000FF00) | ((pdata[54] << 16) & 0x00FF0000) | ((pdata[55] << 24) & 0xFF000000));
                        MyVar.mSnrLogic [1] = (pdata[56] & 0xFF);
                        MyVar.mSnrRpm [2] = ((pdata[57] & 0xFF) | ((pdata[58] << 8) & 0x0000FF00) | ((pdata[59] << 16) & 0x00FF0000) | ((pdata[60] << 24) & 0xFF000000));
                        MyVar.mSnrLogic [2] = (pdata[61] & 0xFF);
                        MyVar.mSnrRpm [3] = ((pdata[62] & 0xFF) | ((pdata[63] << 8) & 0x0000FF00) | ((pdata[64] << 16) & 0x00FF0000) | ((pdata[65] << 24) & 0xFF000000));
                        MyVar.mSnrLogic [3] = (pdata[66] & 0xFF);
                        MyVar.mSnrRpm [4] = ((pdata[67] & 0xFF) | ((pdata[68] << 8) & 0x0000FF00) | ((pdata[69] << 16) & 0x00FF0000) | ((pdata[70] << 24) & 0xFF000000));
                        MyVar.mSnrLogic [4] = (pdata[71] & 0xFF);
                        MyVar.mSnrRpm [5] = ((pdata[72] & 0xFF) | ((pdata[73] << 8) & 0x0000FF00) | ((pdata[74] << 16) & 0x00FF0000) | ((pdata[75] << 24) & 0xFF000000));
                        MyVar.mSnrLogic [5] = (pdata[76] & 0xFF);
                        MyVar.mSnrRpm [6] = ((pdata[77] & 0xFF) | ((pdata[78] << 8) & 0x0000FF00) | ((pdata[79] << 16) & 0x00FF0000) | ((pdata[80] << 24) & 0xFF000000));
                        MyVar.mSnrLogic [6] = (pdata[81] & 0xFF);
                        MyVar.mSnrRpm [7] = ((pdata[82] & 0xFF) | ((pdata[83] << 8) & 0x0000FF00) | ((pdata[84] << 16) & 0x00FF0000) | ((pdata[85] << 24) & 0xFF000000));
                        MyVar.mSnrLogic [7] = (pdata[86] & 0xFF);
                        MyVar.mSnrRpm [8] = ((pdata[87] & 0xFF) | ((pdata[88] << 8) & 0x0000FF00) | ((pdata[89] << 16) & 0x00FF0000) | ((pdata[90] << 24) & 0xFF000000));
                        // For entries 8 and 9 the low bit of the logic byte is inverted on
                        // reading; all other entries are taken as sent.
                        MyVar.mSnrLogic [8] = ((pdata[91] & 0xFF) ^ 0x01);
                        MyVar.mSnrRpm [9] = ((pdata[92] & 0xFF) | ((pdata[93] << 8) & 0x0000FF00) | ((pdata[94] << 16) & 0x00FF0000) | ((pdata[95] << 24) & 0xFF000000));
                        MyVar.mSnrLogic [9] = ((pdata[96] & 0xFF) ^ 0x01);
                        MyVar.mSnrRpm [10] = ((pdata[97] & 0xFF) | ((pdata[98] << 8) & 0x0000FF00) | ((pdata[99] << 16) & 0x00FF0000) | ((pdata[100] << 24) & 0xFF000000));
                        MyVar.mSnrLogic [10] = (pdata[101] & 0xFF);
                        MyVar.mSnrRpm [11] = ((pdata[102] & 0xFF) | ((pdata[103] << 8) & 0x0000FF00) | ((pdata[104] << 16) & 0x00FF0000) | ((pdata[105] << 24) & 0xFF000000));
                        MyVar.mSnrLogic [11] = (pdata[106] & 0xFF);
                        MyVar.mSnrRpm [12] = ((pdata[107] & 0xFF) | ((pdata[108] << 8) & 0x0000FF00) | ((pdata[109] << 16) & 0x00FF0000) | ((pdata[110] << 24) & 0xFF000000));
                        MyVar.mSnrLogic [12] = (pdata[111] & 0xFF);
                        MyVar.mSnrRpm [13] = ((pdata[112] & 0xFF) | ((pdata[113] << 8) & 0x0000FF00) | ((pdata[114] << 16) & 0x00FF0000) | ((pdata[115] << 24) & 0xFF000000));
                        MyVar.mSnrLogic [13] = (pdata[116] & 0xFF);
                        MyVar.mSnrRpm [14] = ((pdata[117] & 0xFF) | ((pdata[118] << 8) & 0x0000FF00) | ((pdata[119] << 16) & 0x00FF0000) | ((pdata[120] << 24) & 0xFF000000));
                        MyVar.mSnrLogic [14] = (pdata[121] & 0xFF);
                        MyVar.mSnrRpm [15] = ((pdata[122] & 0xFF) | ((pdata[123] << 8) & 0x0000FF00) | ((pdata[124] << 16) & 0x00FF0000) | ((pdata[125] << 24) & 0xFF000000));
                        MyVar.mSnrLogic [15] = (pdata[126] & 0xFF);

                        // mSectType decides how the 3 x 12 section table mSct is set. Type 0
                        // clears it, type 2 copies sensor logic bits, and type 3 compares sensor
                        // RPM with SECT_RPM_OFF. Any other value leaves the table as it was.
                        if ( MyVar.mSectType == 0 ) {
                            MyVar.mSct [0][0] = MyVar.mSct [0][1] = MyVar.mSct [0][2] = MyVar.mSct [0][3] =
                                    MyVar.mSct [0][4] = MyVar.mSct [0][5] = MyVar.mSct [0][6] = MyVar.mSct [0][7] =
                                    MyVar.mSct [0][8] = MyVar.mSct [0][9] = MyVar.mSct [0][10] = MyVar.mSct [0][11] = 0;
                            MyVar.mSct [1][0] = MyVar.mSct [1][1] = MyVar.mSct [1][2] = MyVar.mSct [1][3] =
                                    MyVar.mSct [1][4] = MyVar.mSct [1][5] = MyVar.mSct [1][6] = MyVar.mSct [1][7] =
                                    MyVar.mSct [1][8] = MyVar.mSct [1][9] = MyVar.mSct [1][10] = MyVar.mSct [1][11] = 0;
                            MyVar.mSct [2][0] = MyVar.mSct [2][1] = MyVar.mSct [2][2] = MyVar.mSct [2][3] =
                                    MyVar.mSct [2][4] = MyVar.mSct [2][5] = MyVar.mSct [2][6] = MyVar.mSct [2][7] =
                                    MyVar.mSct [2][8] = MyVar.mSct [2][9] = MyVar.mSct [2][10] = MyVar.mSct [2][11] = 0;
                        }
                        else if ( MyVar.mSectType == 2 ) {
                            //  Sections follow the sensor logic inputs
                            if ( MyVar.mSct [0][0] != ( MyVar.mSnrLogic [3] ^ MyVar.mSectLogic ) ) {
                                // A section whose new value differs from row 0 reloads all three
                                // mWorkDelay entries from mSeedDelay. Sections map to sensors 3,
                                // 2, 1, 0, 7, 6, 5, 4, 11, 10, 12 and 15 in order, each XORed with
                                // mSectLogic. The result is copied to all three rows, but only row
                                // 0 is compared.
                                MyVar.mWorkDelay [0] = MyVar.mSeedDelay [0];
                                MyVar.mWorkDelay [1] = MyVar.mSeedDelay [1];
                                MyVar.mWorkDelay [2] = MyVar.mSeedDelay [2];
                            }
                            // Example: with mSectLogic 1 and a logic value of 0 for sensor 3,
                            // section 0 becomes 1 in every row.
                            MyVar.mSct [2][0] = MyVar.mSct [1][0] = MyVar.mSct [0][0] = MyVar.mSnrLogic [3] ^ MyVar.mSectLogic;
                            if ( MyVar.mSct [0][1] != ( MyVar.mSnrLogic [2] ^ MyVar.mSectLogic ) ) {
                                MyVar.mWorkDelay [0] = MyVar.mSeedDelay [0];
                                MyVar.mWorkDelay [1] = MyVar.mSeedDelay [1];
                                MyVar.mWorkDelay [2] = MyVar.mSeedDelay [2];
                            }
                            MyVar.mSct [2][1] = MyVar.mSct [1][1] = MyVar.mSct [0][1] = MyVar.mSnrLogic [2] ^ MyVar.mSectLogic;
                            if ( MyVar.mSct [0][2] != ( MyVar.mSnrLogic [1] ^ MyVar.mSectLogic ) ) {
                                MyVar.mWorkDelay [0] = MyVar.mSeedDelay [0];
                                MyVar.mWorkDelay [1] = MyVar.mSeedDelay [1];
                                MyVar.mWorkDelay [2] = MyVar.mSeedDelay [2];
                            }
                            MyVar.mSct [2][2] = MyVar.mSct [1][2] = MyVar.mSct [0][2] = MyVar.mSnrLogic [1] ^ MyVar.mSectLogic;
                            if ( MyVar.mSct [0][3] != ( MyVar.mSnrLogic [0] ^ MyVar.mSectLogic ) ) {
                                MyVar.mWorkDelay [0] = MyVar.mSeedDelay [0];
                                MyVar.mWorkDelay [1] = MyVar.mSeedDelay [1];
                                MyVar.mWorkDelay [2] = MyVar.mSeedDelay [2];
                            }
                            MyVar.mSct [2][3] = MyVar.mSct [1][3] = MyVar.mSct [0][3] = MyVar.mSnrLogic [0] ^ MyVar.mSectLogic;
                            if ( MyVar.mSct [0][4] != ( MyVar.mSnrLogic [7] ^ MyVar.mSectLogic ) ) {
                                MyVar.mWorkDelay [0] = MyVar.mSeedDelay [0];
                                MyVar.mWorkDelay [1] = MyVar.mSeedDelay [1];
                                MyVar.mWorkDelay [2] = MyVar.mSeedDelay [2];
                            }
                            MyVar.mSct [2][4] = MyVar.mSct [1][4] = MyVar.mSct [0][4] = MyVar.mSnrLogic [7] ^ MyVar.mSectLogic;
                            if ( MyVar.mSct [0][5] != ( MyVar.mSnrLogic [6] ^ MyVar.mSectLogic ) ) {
                                MyVar.mWorkDelay [0] = MyVar.mSeedDelay [0];
                                MyVar.mWorkDelay [1] = MyVar.mSeedDelay [1];
                                MyVar.mWorkDelay [2] = MyVar.mSeedDelay [2];
                            }
                            MyVar.mSct [2][5] = MyVar.mSct [1][5] = MyVar.mSct [0][5] = MyVar.mSnrLogic [6] ^ MyVar.mSectLogic;
                            if ( MyVar.mSct [0][6] != ( MyVar.mSnrLogic [5] ^ MyVar.mSectLogic ) ) {
                                MyVar.mWorkDelay [0] = MyVar.mSeedDelay [0];
                                MyVar.mWorkDelay [1] = MyVar.mSeedDelay [1];
                                MyVar.mWorkDelay [2] = MyVar.mSeedDelay [2];
                            }
                            MyVar.mSct [2][6] = MyVar.mSct [1][6] = MyVar.mSct [0][6] = MyVar.mSnrLogic [5] ^ MyVar.mSectLogic;
                            if ( MyVar.mSct [0][7] != ( MyVar.mSnrLogic [4] ^ MyVar.mSectLogic ) ) {
                                MyVar.mWorkDelay [0] = MyVar.mSeedDelay [0];
                                MyVar.mWorkDelay [1] = MyVar.mSeedDelay [1];
                                MyVar.mWorkDelay [2] = MyVar.mSeedDelay [2];
                            }
                            MyVar.mSct [2][7] = MyVar.mSct [1][7] = MyVar.mSct [0][7] = MyVar.mSnrLogic [4] ^ MyVar.mSectLogic;
                            if ( MyVar.mSct [0][8] != ( MyVar.mSnrLogic [11] ^ MyVar.mSectLogic ) ) {
                                MyVar.mWorkDelay [0] = MyVar.mSeedDelay [0];
                                MyVar.mWorkDelay [1] = MyVar.mSeedDelay [1];
                                MyVar.mWorkDelay [2] = MyVar.mSeedDelay [2];
                            }
                            MyVar.mSct [2][8] = MyVar.mSct [1][8] = MyVar.mSct [0][8] = MyVar.mSnrLogic [11] ^ MyVar.mSectLogic;
                            if ( MyVar.mSct [0][9] != ( MyVar.mSnrLogic [10] ^ MyVar.mSectLogic ) ) {
                                MyVar.mWorkDelay [0] = MyVar.mSeedDelay [0];
                                MyVar.mWorkDelay [1] = MyVar.mSeedDelay [1];
                                MyVar.mWorkDelay [2] = MyVar.mSeedDelay [2];
                            }
                            MyVar.mSct [2][9] = MyVar.mSct [1][9] = MyVar.mSct [0][9] = MyVar.mSnrLogic [10] ^ MyVar.mSectLogic;
                            if ( MyVar.mSct [0][10] != ( MyVar.mSnrLogic [12] ^ MyVar.mSectLogic ) ) {
                                MyVar.mWorkDelay [0] = MyVar.mSeedDelay [0];
                                MyVar.mWorkDelay [1] = MyVar.mSeedDelay [1];
                                MyVar.mWorkDelay [2] = MyVar.mSeedDelay [2];
                            }
                            MyVar.mSct [2][10] = MyVar.mSct [1][10] = MyVar.mSct [0][10] = MyVar.mSnrLogic [12] ^ MyVar.mSectLogic;
                            if ( MyVar.mSct [0][11] != ( MyVar.mSnrLogic [15] ^ MyVar.mSectLogic ) ) {
                                MyVar.mWorkDelay [0] = MyVar.mSeedDelay [0];
                                MyVar.mWorkDelay [1] = MyVar.mSeedDelay [1];
                                MyVar.mWorkDelay [2] = MyVar.mSeedDelay [2];
                            }
                            MyVar.mSct [2][11] = MyVar.mSct [1][11] = MyVar.mSct [0][11] = MyVar.mSnrLogic [15] ^ MyVar.mSectLogic;
                        }
                        else if ( MyVar.mSectType == 3 ) {
                            //  Sections follow the sensor RPM (below 1000 means on)
                            if ( MyVar.mSnrRpm [3] < GlobalVariables.SECT_RPM_OFF ) {
                                // Uses the same sensor order as type 2, but a section is on when
                                // its RPM is below SECT_RPM_OFF rather than when a logic bit is
                                // set. A change in either direction reloads the work delays, and
                                // all three rows are set to 1 or 0.
                                if ( MyVar.mSct [0][0] == 0 ) {
                                    MyVar.mWorkDelay [0] = MyVar.mSeedDelay [0];
                                    MyVar.mWorkDelay [1] = MyVar.mSeedDelay [1];
                                    MyVar.mWorkDelay [2] = MyVar.mSeedDelay [2];
                                }
                                MyVar.mSct [2][0] = MyVar.mSct [1][0] = MyVar.mSct [0][0] = 1;
                            }
                            else {
                                if ( MyVar.mSct [0][0] == 1 ) {
                                    MyVar.mWorkDelay[0] = MyVar.mSeedDelay [0];
                                    MyVar.mWorkDelay [1] = MyVar.mSeedDelay [1];
                                    MyVar.mWorkDelay [2] = MyVar.mSeedDelay [2];
                                }
                                MyVar.mSct [2][0] = MyVar.mSct [1][0] = MyVar.mSct [0][0] = 0;
                            }

                            if ( MyVar.mSnrRpm [2] < GlobalVariables.SECT_RPM_OFF ) {
                                if ( MyVar.mSct [0][1] == 0 ) {
                                    MyVar.mWorkDelay [0] = MyVar.mSeedDelay [0];
                                    MyVar.mWorkDelay [1] = MyVar.mSeedDelay [1];
                                    MyVar.mWorkDelay [2] = MyVar.mSeedDelay [2];
                                }
                                MyVar.mSct [2][1] = MyVar.mSct [1][1] = MyVar.mSct [0][1] = 1;
                            }
                            else {
                                if ( MyVar.mSct [0][1] == 1 ) {
                                    MyVar.mWorkDelay [0] = MyVar.mSeedDelay [0];
                                    MyVar.mWorkDelay [1] = MyVar.mSeedDelay [1];
                                    MyVar.mWorkDelay [2] = MyVar.mSeedDelay [2];
                                }
                                MyVar.mSct [2][1] = MyVar.mSct [1][1] = MyVar.mSct [0][1] = 0;
                            }
                            if ( MyVar.mSnrRpm [1] < GlobalVariables.SECT_RPM_OFF ) {
                                if ( MyVar.mSct [0][2] == 0 ) {
                                    MyVar.mWorkDelay [0] = MyVar.mSeedDelay [0];
                                    MyVar.mWorkDelay [1] = MyVar.mSeedDelay [1];
                                    MyVar.mWorkDelay [2] = MyVar.mSeedDelay [2];
                                }
                                MyVar.mSct [2][2] = MyVar.mSct [1][2] = MyVar.mSct [0][2] = 1;
                            }
                            else {
                                if ( MyVar.mSct [0][2] == 1 ) {
                                    MyVar.mWorkDelay [0] = MyVar.mSeedDelay [0];
                                    MyVar.mWorkDelay [1] = MyVar.mSeedDelay [1];
                                    MyVar.mWorkDelay [2] = MyVar.mSeedDelay [2];
                                }
                                MyVar.mSct [2][2] = MyVar.mSct [1][2] = MyVar.mSct [0][2] = 0;
                            }
                            if ( MyVar.mSnrRpm [0] < GlobalVariables.SECT_RPM_OFF ) {
                                if ( MyVar.mSct [0][3] == 0 ) {
                                    MyVar.mWorkDelay [0] = MyVar.mSeedDelay [0];
                                    MyVar.mWorkDelay [1] = MyVar.mSeedDelay [1];
                                    MyVar.mWorkDelay [2] = MyVar.mSeedDelay [2];
                                }
                                MyVar.mSct [2][3] = MyVar.mSct [1][3] = MyVar.mSct [0][3] = 1;
                            }
                            else {
                                if ( MyVar.mSct [0][3] == 1 ) {
                                    MyVar.mWorkDelay [0] = MyVar.mSeedDelay [0];
                                    MyVar.mWorkDelay [1] = MyVar.mSeedDelay [1];
                                    MyVar.mWorkDelay [2] = MyVar.mSeedDelay [2];
                                }
                                MyVar.mSct [2][3] = MyVar.mSct [1][3] = MyVar.mSct [0][3] = 0;
                            }

                            if ( MyVar.mSnrRpm [7] < GlobalVariables.SECT_RPM_OFF ) {
                                if ( MyVar.mSct [0][4] == 0 ) {
                                    MyVar.mWorkDelay [0] = MyVar.mSeedDelay [0];
                                    MyVar.mWorkDelay [1] = MyVar.mSeedDelay [1];
                                    MyVar.mWorkDelay [2] = MyVar.mSeedDelay [2];
                                }
                                MyVar.mSct [2][4] = MyVar.mSct [1][4] = MyVar.mSct [0][4] = 1;
                            }
                            else {
                                if ( MyVar.mSct [0][4] == 1 ) {
                                    MyVar.mWorkDelay [0] = MyVar.mSeedDelay [0];
                                    MyVar.mWorkDelay [1] = MyVar.mSeedDelay [1];
                                    MyVar.mWorkDelay [2] = MyVar.mSeedDelay [2];
                                }
                                MyVar.mSct [2][4] = MyVar.mSct [1][4] = MyVar.mSct [0][4] = 0;
                            }
                            if ( MyVar.mSnrRpm [6] < GlobalVariables.SECT_RPM_OFF ) {
                                if ( MyVar.mSct [0][5] == 0 ) {
                                    MyVar.mWorkDelay [0] = MyVar.mSeedDelay [0];
                                    MyVar.mWorkDelay [1] = MyVar.mSeedDelay [1];
                                    MyVar.mWorkDelay [2] = MyVar.mSeedDelay [2];
                                }
                                MyVar.mSct [2][5] = MyVar.mSct [1][5] = MyVar.mSct [0][5] = 1;
                            }
                            else {
                                if ( MyVar.mSct [0][5] == 1 ) {
                                    MyVar.mWorkDelay [0] = MyVar.mSeedDelay [0];
                                    MyVar.mWorkDelay [1] = MyVar.mSeedDelay [1];
                                    MyVar.mWorkDelay [2] = MyVar.mSeedDelay [2];
                                }
                                MyVar.mSct [2][5] = MyVar.mSct [1][5] = MyVar.mSct [0][5] = 0;
                            }
                            if ( MyVar.mSnrRpm [5] < GlobalVariables.SECT_RPM_OFF ) {
                                if ( MyVar.mSct [0][6] == 0 ) {
                                    MyVar.mWorkDelay [0] = MyVar.mSeedDelay [0];
                                    MyVar.mWorkDelay [1] = MyVar.mSeedDelay [1];
                                    MyVar.mWorkDelay [2] = MyVar.mSeedDelay [2];
                                }
                                MyVar.mSct [2][6] = MyVar.mSct [1][6] = MyVar.mSct [0][6] = 1;
                            }
                            else {
                                if ( MyVar.mSct [0][6] == 1 ) {
                                    MyVar.mWorkDelay [0] = MyVar.mSeedDelay [0];
                                    MyVar.mWorkDelay [1] = MyVar.mSeedDelay [1];
                                    MyVar.mWorkDelay [2] = MyVar.mSeedDelay [2];
                                }
                                MyVar.mSct [2][6] = MyVar.mSct [1][6] = MyVar.mSct [0][6] = 0;
                            }
                            if ( MyVar.mSnrRpm [4] < GlobalVariables.SECT_RPM_OFF ) {
                                if ( MyVar.mSct [0][7] == 0 ) {
                                    MyVar.mWorkDelay [0] = MyVar.mSeedDelay [0];
                                    MyVar.mWorkDelay [1] = MyVar.mSeedDelay [1];
                                    MyVar.mWorkDelay [2] = MyVar.mSeedDelay [2];
                                }
                                MyVar.mSct [2][7] = MyVar.mSct [1][7] = MyVar.mSct [0][7] = 1;
                            }
                            else {
                                if ( MyVar.mSct [0][7] == 1 ) {
                                    MyVar.mWorkDelay [0] = MyVar.mSeedDelay [0];
                                    MyVar.mWorkDelay [1] = MyVar.mSeedDelay [1];
                                    MyVar.mWorkDelay [2] = MyVar.mSeedDelay [2];
                                }
                                MyVar.mSct [2][7] = MyVar.mSct [1][7] = MyVar.mSct [0][7] = 0;
                            }

                            if ( MyVar.mSnrRpm [11] < GlobalVariables.SECT_RPM_OFF ) {
                                if ( MyVar.mSct [0][8] == 0 ) {
                                    MyVar.mWorkDelay [0] = MyVar.mSeedDelay [0];
                                    MyVar.mWorkDelay [1] = MyVar.mSeedDelay [1];
                                    MyVar.mWorkDelay [2] = MyVar.mSeedDelay [2];
                                }
                                MyVar.mSct [2][8] = MyVar.mSct [1][8] = MyVar.mSct [0][8] = 1;
                            }
                            else {
                                if ( MyVar.mSct [0][8] == 1 ) {
                                    MyVar.mWorkDelay [0] = MyVar.mSeedDelay [0];
                                    MyVar.mWorkDelay [1] = MyVar.mSeedDelay [1];
                                    MyVar.mWorkDelay [2] = MyVar.mSeedDelay [2];
                                }
                                MyVar.mSct [2][8] = MyVar.mSct [1][8] = MyVar.mSct [0][8] = 0;
                            }
                            if ( MyVar.mSnrRpm [10] < GlobalVariables.SECT_RPM_OFF ) {
                                if ( MyVar.mSct [0][9] == 0 ) {
                                    MyVar.mWorkDelay [0] = MyVar.mSeedDelay [0];
                                    MyVar.mWorkDelay [1] = MyVar.mSeedDelay [1];
                                    MyVar.mWorkDelay [2] = MyVar.mSeedDelay [2];
                                }
                                MyVar.mSct [2][9] = MyVar.mSct [1][9] = MyVar.mSct [0][9] = 1;
                            }
                            else {
                                if ( MyVar.mSct [0][9] == 1 ) {
                                    MyVar.mWorkDelay [0] = MyVar.mSeedDelay [0];
                                    MyVar.mWorkDelay [1] = MyVar.mSeedDelay [1];
                                    MyVar.mWorkDelay [2] = MyVar.mSeedDelay [2];
                                }
                                MyVar.mSct [2][9] = MyVar.mSct [1][9] = MyVar.mSct [0][9] = 0;
                            }
                            if ( MyVar.mSnrRpm [12] < GlobalVariables.SECT_RPM_OFF ) {
                                if ( MyVar.mSct [0][10] == 0 ) {
                                    MyVar.mWorkDelay [0] = MyVar.mSeedDelay [0];
                                    MyVar.mWorkDelay [1] = MyVar.mSeedDelay [1];
                                    MyVar.mWorkDelay [2] = MyVar.mSeedDelay [2];
                                }
                                MyVar.mSct [2][10] = MyVar.mSct [1][10] = MyVar.mSct [0][10] = 1;
                            }
                            else {
                                if ( MyVar.mSct [0][10] == 1 ) {
                                    MyVar.mWorkDelay [0] = MyVar.mSeedDelay [0];
                                    MyVar.mWorkDelay [1] = MyVar.mSeedDelay [1];
                                    MyVar.mWorkDelay [2] = MyVar.mSeedDelay [2];
                                }
                                MyVar.mSct [2][10] = MyVar.mSct [1][10] = MyVar.mSct [0][10] = 0;
                            }
                            if ( MyVar.mSnrRpm [15] < GlobalVariables.SECT_RPM_OFF ) {
                                if ( MyVar.mSct [0][11] == 0 ) {
                                    MyVar.mWorkDelay [0] = MyVar.mSeedDelay [0];
                                    MyVar.mWorkDelay [1] = MyVar.mSeedDelay [1];
                                    MyVar.mWorkDelay [2] = MyVar.mSeedDelay [2];
                                }
                                MyVar.mSct [2][11] = MyVar.mSct [1][11] = MyVar.mSct [0][11] = 1;
                            }
                            else {
                                if ( MyVar.mSct [0][11] == 1 ) {
                                    MyVar.mWorkDelay [0] = MyVar.mSeedDelay [0];
                                    MyVar.mWorkDelay [1] = MyVar.mSeedDelay [1];
                                    MyVar.mWorkDelay [2] = MyVar.mSeedDelay [2];
                                }
                                MyVar.mSct [2][11] = MyVar.mSct [1][11] = MyVar.mSct [0][11] = 0;
                            }
                        }
                        // For an extended loop the count byte at 127 is halved; fitSnrCnt then
                        // limits the count to what the buffer and the arrays can hold.
                        if ( MyVar.mLpType [0] == 1 )
                            MyVar.mSnrCnt [0] = fitSnrCnt ( ( pdata[127] & 0x00FF ) / 2, 0, 128, pdata.length );
                        else
                            MyVar.mSnrCnt [0] = fitSnrCnt ( pdata[127] & 0x00FF, 0, 128, pdata.length );
                        // x walks the frame from byte 128 and keeps its position across all three
                        // loops, so each loop's count byte is read where the previous loop ended.
                        int x = 128;
                        for ( int y = 0; y < MyVar.mSnrCnt [0]; y++ ) {
                            MyVar.mSnrSw [0][y] = ( pdata[x++] & 0x00FF );
                            MyVar.mSnrHw [0][y] = ( pdata[x++] & 0xFF );
                            MyVar.mType [0][y] = ( pdata[x++] & 0xFF );
                            // Several x++ in one expression read the bytes in order, low to high,
                            // because Java evaluates operands left to right.
                            MyVar.mSeedCnt [0][y] = ( pdata[x++] & 0x000000FF ) | ( ( pdata[x++] << 8 ) & 0x0000FF00 ) | ( ( pdata[x++] << 16 ) & 0x00FF0000 ) | ( ( pdata[x++] << 24 ) & 0xFF000000 );
                            // The rate is a little-endian 32-bit integer scaled by 1/1000: raw
                            // 12345 gives 12.345.
                            MyVar.mSeedRate[0][y] = (float)( ( pdata[x++] & 0xFF ) | ( ( pdata[x++] << 8 ) & 0x0000FF00 ) | ( ( pdata[x++] << 16 ) & 0x00FF0000 ) | ( ( pdata[x++] << 24 ) & 0xFF000000 ) ) / 1000;
                            MyVar.mSnrVin [0][y] = ( pdata[x++] & 0xFF );
                            MyVar.mSnrTemp [0][y] = ( pdata[x++] & 0x00FF );
                            MyVar.mSnrVreg [0][y] = ( pdata[x++] & 0xFF );
                            MyVar.mSnrTime [0][y] = ( pdata[x++] & 0xFF ) | ( ( pdata[x++] << 8 ) & 0x0000FF00 ) | ( ( pdata[x++] << 16 ) & 0x00FF0000 ) | ( ( pdata[x++] << 24 ) & 0xFF000000 );
                            MyVar.mSnrAtd1 [0][y] = ( pdata[x++] & 0xFF ) | ( ( pdata[x++] << 8 ) & 0x0000FF00 );
                            MyVar.mSnrAtd2 [0][y] = ( pdata[x++] & 0xFF ) | ( ( pdata[x++] << 8 ) & 0x0000FF00 );
                            MyVar.mEye1Level [0][y] = ( pdata[x++] & 0xFF );
                            MyVar.mEye2Level [0][y] = ( pdata[x++] & 0xFF );
                            MyVar.mLedLevel [0][y] = ( pdata[x++] & 0xFF );
                            MyVar.mSnrSerial [0][y] = ( pdata[x++] & 0xFF ) | ( ( pdata[x++] << 8 ) & 0x0000FF00 ) | ( ( pdata[x++] << 16 ) & 0x00FF0000 ) | ( ( pdata[x++] << 24 ) & 0xFF000000 );
                            if ( MyVar.mLpType [0] == 1 ) {            // Extended record: second seed count and rate
                                // The extended tail is 29 bytes: 3 skipped, then a second count
                                // and rate that are added to the first, then 18 skipped.
                                x += 3;
                                MyVar.mSeedCnt [0][y] += ( pdata[x++] & 0xFF ) | ( ( pdata[x++] << 8 ) & 0x0000FF00 ) | ( ( pdata[x++] << 16 ) & 0x00FF0000 ) | ( ( pdata[x++] << 24 ) & 0xFF000000 );
                                MyVar.mSeedRate[0][y] += (float)( ( pdata[x++] & 0xFF ) | ( ( pdata[x++] << 8 ) & 0x0000FF00 ) | ( ( pdata[x++] << 16 ) & 0x00FF0000 ) | ( ( pdata[x++] << 24 ) & 0xFF000000 ) ) / 1000;
                                x += 18;
                            }
                        }
                        // The count byte is consumed by x++ before x is passed, since arguments
                        // are evaluated left to right, so fitSnrCnt measures the room from the
                        // first record.
                        if ( MyVar.mLpType [1] == 1 )
                            MyVar.mSnrCnt [1] = fitSnrCnt ( ( pdata[x++] & 0x00FF ) / 2, 1, x, pdata.length );
                        else
                            MyVar.mSnrCnt [1] = fitSnrCnt ( pdata[x++] & 0x00FF, 1, x, pdata.length );
                        for ( int y = 0; y < MyVar.mSnrCnt [1]; y++ ) {
                            MyVar.mSnrSw [1][y] = ( pdata[x++] & 0x00FF );
                            MyVar.mSnrHw [1][y] = ( pdata[x++] & 0xFF );
                            MyVar.mType [1][y] = ( pdata[x++] & 0xFF );
                            MyVar.mSeedCnt [1][y] = ( pdata[x++] & 0x000000FF ) | ( ( pdata[x++] << 8 ) & 0x0000FF00 ) | ( ( pdata[x++] << 16 ) & 0x00FF0000 ) | ( ( pdata[x++] << 24 ) & 0xFF000000 );
                            MyVar.mSeedRate[1][y] = (float)( ( pdata[x++] & 0xFF ) | ( ( pdata[x++] << 8 ) & 0x0000FF00 ) | ( ( pdata[x++] << 16 ) & 0x00FF0000 ) | ( ( pdata[x++] << 24 ) & 0xFF000000 ) ) / 1000;
                            MyVar.mSnrVin [1][y] = ( pdata[x++] & 0xFF );
                            MyVar.mSnrTemp [1][y] = ( pdata[x++] & 0x00FF );
                            MyVar.mSnrVreg [1][y] = ( pdata[x++] & 0xFF );
                            MyVar.mSnrTime [1][y] = ( pdata[x++] & 0xFF ) | ( ( pdata[x++] << 8 ) & 0x0000FF00 ) | ( ( pdata[x++] << 16 ) & 0x00FF0000 ) | ( ( pdata[x++] << 24 ) & 0xFF000000 );
                            MyVar.mSnrAtd1  [1][y] = ( pdata[x++] & 0xFF ) | ( ( pdata[x++] << 8 ) & 0x0000FF00 );
                            MyVar.mSnrAtd2  [1][y] = ( pdata[x++] & 0xFF ) | ( ( pdata[x++] << 8 ) & 0x0000FF00 );
                            MyVar.mEye1Level [1][y] = ( pdata[x++] & 0xFF );
                            MyVar.mEye2Level [1][y] = ( pdata[x++] & 0xFF );
                            MyVar.mLedLevel [1][y] = ( pdata[x++] & 0xFF );
                            MyVar.mSnrSerial [1][y] = ( pdata[x++] & 0xFF ) | ( ( pdata[x++] << 8 ) & 0x0000FF00 ) | ( ( pdata[x++] << 16 ) & 0x00FF0000 ) | ( ( pdata[x++] << 24 ) & 0xFF000000 );
                            if ( MyVar.mLpType [1] == 1 ) {            // Extended record: second seed count and rate
                                x += 3;
                                MyVar.mSeedCnt [1][y] += ( pdata[x++] & 0xFF ) | ( ( pdata[x++] << 8 ) & 0x0000FF00 ) | ( ( pdata[x++] << 16 ) & 0x00FF0000 ) | ( ( pdata[x++] << 24 ) & 0xFF000000 );
                                MyVar.mSeedRate[1][y] += (float)( ( pdata[x++] & 0xFF ) | ( ( pdata[x++] << 8 ) & 0x0000FF00 ) | ( ( pdata[x++] << 16 ) & 0x00FF0000 ) | ( ( pdata[x++] << 24 ) & 0xFF000000 ) ) / 1000;
                                x += 18;
                            }
                        }
                        // The third loop is read the same way, starting where the second ended.
                        if ( MyVar.mLpType [2] == 1 )
                            MyVar.mSnrCnt [2] = fitSnrCnt ( ( pdata[x++] & 0x00FF ) / 2, 2, x, pdata.length );
                        else
                            MyVar.mSnrCnt [2] = fitSnrCnt ( pdata[x++] & 0x00FF, 2, x, pdata.length );
                        for ( int y = 0; y < MyVar.mSnrCnt [2]; y++ ) {
                            MyVar.mSnrSw [2][y] = ( pdata[x++] & 0x00FF );
                            MyVar.mSnrHw [2][y] = ( pdata[x++] & 0xFF );
                            MyVar.mType [2][y] = ( pdata[x++] & 0xFF );
                            MyVar.mSeedCnt [2][y] = ( pdata[x++] & 0x000000FF ) | ( ( pdata[x++] << 8 ) & 0x0000FF00 ) | ( ( pdata[x++] << 16 ) & 0x00FF0000 ) | ( ( pdata[x++] << 24 ) & 0xFF000000 );
                            MyVar.mSeedRate[2][y] = (float)( ( pdata[x++] & 0xFF ) | ( ( pdata[x++] << 8 ) & 0x0000FF00 ) | ( ( pdata[x++] << 16 ) & 0x00FF0000 ) | ( ( pdata[x++] << 24 ) & 0xFF000000 ) ) / 1000;
                            MyVar.mSnrVin [2][y] = ( pdata[x++] & 0xFF );
                            MyVar.mSnrTemp [2][y] = ( pdata[x++] & 0x00FF );
                            MyVar.mSnrVreg [2][y] = ( pdata[x++] & 0xFF );
                            MyVar.mSnrTime [2][y] = ( pdata[x++] & 0xFF ) | ( ( pdata[x++] << 8 ) & 0x0000FF00 ) | ( ( pdata[x++] << 16 ) & 0x00FF0000 ) | ( ( pdata[x++] << 24 ) & 0xFF000000 );
                            MyVar.mSnrAtd1  [2][y] = ( pdata[x++] & 0xFF ) | ( ( pdata[x++] << 8 ) & 0x0000FF00 );
                            MyVar.mSnrAtd2  [2][y] = ( pdata[x++] & 0xFF ) | ( ( pdata[x++] << 8 ) & 0x0000FF00 );
                            MyVar.mEye1Level [2][y] = ( pdata[x++] & 0xFF );
                            MyVar.mEye2Level [2][y] = ( pdata[x++] & 0xFF );
                            MyVar.mLedLevel [2][y] = ( pdata[x++] & 0xFF );
                            MyVar.mSnrSerial [2][y] = ( pdata[x++] & 0xFF ) | ( ( pdata[x++] << 8 ) & 0x0000FF00 ) | ( ( pdata[x++] << 16 ) & 0x00FF0000 ) | ( ( pdata[x++] << 24 ) & 0xFF000000 );
                            if ( MyVar.mLpType [2] == 1 ) {            // Extended record: second seed count and rate
                                x += 3;
                                MyVar.mSeedCnt [2][y] += ( pdata[x++] & 0xFF ) | ( ( pdata[x++] << 8 ) & 0x0000FF00 ) | ( ( pdata[x++] << 16 ) & 0x00FF0000 ) | ( ( pdata[x++] << 24 ) & 0xFF000000 );
                                MyVar.mSeedRate[2][y] += (float)( ( pdata[x++] & 0xFF ) | ( ( pdata[x++] << 8 ) & 0x0000FF00 ) | ( ( pdata[x++] << 16 ) & 0x00FF0000 ) | ( ( pdata[x++] << 24 ) & 0xFF000000 ) ) / 1000;
                                x += 18;
                            }
                        }
                        // The last four bytes after the third loop hold the device's little-endian
                        // transmit count; the final byte uses x without ++ because nothing follows
                        // it.
                        MyVar.mWifiTx = ( ( pdata[x++] & 0xFF ) | ( ( pdata[x++] << 8 ) & 0x0000FF00 ) | ( ( pdata[x++] << 16 ) & 0x00FF0000 ) | ( ( pdata[x] << 24 ) & 0xFF000000 ) );
                        // A mark larger than the count just received is reset to 0, so it never
                        // stays ahead of it.
                        if ( MyVar.mWifiTXMark > MyVar.mWifiTx )
                            MyVar.mWifiTXMark = 0;
                    }
                }
                // The acknowledgement goes out even when the frame failed its checks. Byte 1 is
                // the negation of byte 0, so the two sum to 0 mod 256: 0xFA + 0x06 = 0x100.
                pdata [0] = (byte) 0xFA;
                pdata [1] = (byte)( 0 - pdata [0] );
                // Update_TCP_Data keeps a reference to this buffer and the number of bytes to
                // send; the call goes to the networktask of MyVar.mWifiService.
                MyVar.mWifiService.networktask.Update_TCP_Data ( pdata, 2 );
                break;
            case GlobalVariables.REQ_DATA:
                // The reply header is built the same way (0xF8 + 0x08 = 0x100) and followed by two
                // mLpInpCnt and two mSens values, each cast to a byte, so only the low 8 bits of
                // each survive.
                pdata [0] = (byte) 0xF8;
                pdata [1] = (byte)( 0 - pdata [0] );
                pdata [2] = (byte) MyVar.mLpInpCnt [0];
                pdata [3] = (byte) MyVar.mLpInpCnt [1];
                pdata [4] = (byte) MyVar.mSens [0];
                pdata [5] = (byte) MyVar.mSens [1];
                MyVar.mWifiService.networktask.Update_TCP_Data ( pdata, 6 );
                break;
            // A firmware update is armed (mIAPflag 1) only when bytes 3 and 4 are 0 and 1, no
            // transfer sits in states 1 to 4, and mFileService.mPermission is set; otherwise the
            // frame is ignored.
            case GlobalVariables.IAP_DATA:
                //  Device requests a firmware update
                if ( ( pdata [3] & 0xFF ) == 0 && ( pdata [4] & 0xFF ) == 1
                        && ( MyVar.mFileService.mIAPflag == 0 || MyVar.mFileService.mIAPflag >= 5 )
                        && MyVar.mFileService.mPermission )
                    MyVar.mFileService.mIAPflag = 1;
                break;
        }
    }
    /**
     * Background loop that joins the device's network and then makes one request and reads one
     * reply per new socket; doInBackground never returns.
     */
    private class NetworkTask extends AsyncTask<Void, Void, Void> {
        Socket nsocket = null;
        InputStream nis = null;
        OutputStream nos = null;
        /**
         * tx and tx_size hold the last buffer and length passed to Update_TCP_Data.
         */
        byte [] tx, defbuf = new byte[6];
        int tx_size = 6;
        @Override
        protected void onPreExecute() {
            Log.i(TAG, "Async Thread PreExecuted.");
            // onPreExecute runs on the thread that calls execute, before the loop starts.
            // Disconnecting here means the loop's first check usually finds the supplicant away
            // from COMPLETED and goes through the connect branch.
            wifi.disconnect();
        }
        /**
         * Keeps the caller's array itself, not a copy, so later writes to that array are visible
         * here.
         */
        public void Update_TCP_Data ( byte[] data_p, int size ) {
            tx = data_p;
            tx_size = size;
        }
        @Override
        protected Void doInBackground(Void... params) {
            // Counts failures in a row; five of them close the TCP loop, disconnect Wi-Fi and log
            // a lost connection.
            int recon_cnt = 0;
            while (true) {
                // TCP runs only when the phone is associated and the USB accessory link is not
                // talking to the device; each entry into this branch logs a new connection.
                if (wifi.getConnectionInfo().getSupplicantState() == SupplicantState.COMPLETED && !MyVar.mUsbAccessoryService.EcuComm ) {
                    mTcp_state = TCP_PORT_OPEN;
                    UpdateNetworkConnection (WIFI_CX_NEW, MyVar.mWifiService.current_ssid);
                    // Exits only when mTcp_state changes, through five failures here or through
                    // switchconnect, or through a break after a failed write. After a break the
                    // state stays OPEN, so the outer loop comes back after two seconds and logs
                    // another new connection.
                    while ( mTcp_state == TCP_PORT_OPEN ) {
                        // Pause after this exchange: 1 s normally, 0 after a good firmware reply
                        // so records stream back to back, 2 s after a receive timeout and 2.5 s
                        // after a socket failure.
                        int sleepTime = 1000;
                        try {
                            Log.i ( TAG, "Creating TCP Socket Attempt Number: " + ( recon_cnt + 1 ) );
                            InetSocketAddress sockaddr = new InetSocketAddress(TCP_HOST, TCP_PORT);
                            nsocket = new Socket();
                            // Each exchange opens a new socket with 10 s to connect and 5 s per
                            // read before a SocketTimeoutException, which the IOException catches
                            // below handle. A linger time of 0 makes close reset the connection at
                            // once instead of draining it.
                            nsocket.connect(sockaddr, 10000);
                            nsocket.setTcpNoDelay(true);
                            nsocket.setSoTimeout ( 5000 );
                            nsocket.setSoLinger(true, 0);
                            nsocket.setReceiveBufferSize ( 24000 );               //  Setup device TCP port
                            nis = nsocket.getInputStream();
                            nos = nsocket.getOutputStream();
                            // One buffer per exchange, large enough for a packed firmware message;
                            // case 36 stops adding records once 15000 bytes are reached.
                            byte [] data_p = new byte[16500];
                            // State 3 sends a 7-byte start message: bytes 2 and 3 end up as 0 and
                            // 6, bytes 4 and 5 as 0 and 1, and byte 6 holds the low 8 bits of the
                            // sum of bytes 0 to 5. Here 0x28 + 0xD8 + 6 + 1 = 0x107, so byte 6 is
                            // 0x07.
                            if ( MyVar.mFileService.mIAPflag == 3 ) {               //  Initiate IAP
                                data_p [0] = (byte) 0x28;
                                data_p [1] = (byte) 0xD8;
                                data_p [2] = (byte) 0;
                                data_p [3] = (byte) 0;
                                data_p [4] = (byte) 0;
                                data_p [5] = (byte) 1;            //  IAP Starting Command
                                data_p [2] = (byte) 0;
                                data_p [3] = (byte)6;
                                data_p [6] = (byte)0;
                                for ( int z = 0; z < 6; z++ )
                                    data_p [6] += data_p [z];
                                try {
                                    nos.write(data_p , 0, 7 );
                                    Log.i ( TAG, "Tx'd IAP Init Message Size: " + 7 + " bytes" );
                                } catch ( Exception e ) {
                                    Log.e ( TAG, "TCP Port Failed to Write Stream", e );
                                    break;
                                }
                                try {
                                    byte[] buf_rx_size = new byte[100];
                                    int actual = 0;
                                    try {
                                        // A reply starts with a 4-byte header whose bytes 1 and 2
                                        // hold the little-endian total length. The remaining
                                        // length - 4 bytes, which must number 1 to 9999, are read
                                        // over the start of the same buffer. Example: a header
                                        // length of 20 means 16 more bytes. A good reply moves the
                                        // flag to 4.
                                        if ( nis.read(buf_rx_size, 0, 4 ) == 4 ) {
                                            actual = ( buf_rx_size[1] & 0xFF ) | ( ( buf_rx_size[2] << 8) &  0x0000FF00 );
                                            actual -= 4;               //  Exclude the 4-byte header
                                            if ( actual > 0 && actual < 10000 ) {
                                                // A read can return fewer bytes than requested; that
                                                // counts as a data error and leaves the flag at 3,
                                                // so the start message is sent again on the next
                                                // pass.
                                                if ( nis.read(buf_rx_size, 0, actual ) >= actual ) {
                                                    Log.i ( TAG, "Rx'd Message: " + (buf_rx_size [0] & 0xFF ) + " Size: " + actual + " bytes" );
                                                    MyVar.mFileService.mIAPflag = 4;
                                                    recon_cnt = 0;
                                                }
                                                else
                                                    Log.e ( TAG, "TCP Device RX Data Error" );
                                            }
                                            else
                                                Log.e ( TAG, "TCP Device RX No Data Error" );
                                        }
                                        else
                                            Log.e ( TAG, "TCP Device RX Header Error" );
                                    } catch ( IOException e ) {
                                        // A timeout here counts toward the five failures and sets
                                        // the next pause to 2 s.
                                        Log.e ( TAG, "TCP Socket Rx Timeout Rx'd: " + 0 + " bytes" + " of: "+ actual + " bytes", e);
                                        recon_cnt++;
                                        sleepTime = 2000;
                                    }
                                    nos.flush();
                                } catch ( Exception e ) {
                                    Log.e ( TAG, "TCP Port Failed to Close Write Stream", e );
                                }
                                try {
                                    // The socket is closed once the exchange is done.
                                    nsocket.close();
                                    Log.i ( TAG, "Closing TCP Socket");
                                } catch ( IOException e ) {
                                    Log.e( TAG, "TCP Socket Failed to Close", e);
                                }
                            }
                            else if ( MyVar.mFileService.mIAPflag == 4 ) {          //  Transmit Fw Updates
                                // State 4 resumes from mIAPidx, which advances only after the
                                // device answers, so after a lost or bad reply the same records
                                // are sent again on the next pass.
                                current_iap_idx = MyVar.mFileService.mIAPidx;
                                data_p [0] = (byte) 0x28;
                                data_p [1] = (byte) 0xD8;
                                data_p [2] = (byte) 0x00;
                                data_p [3] = (byte) 0x00;
                                int datlen = 4;
                                // The record's first two values form a 16-bit command with the
                                // first value as the high byte: 0x00 and 0x24 give 36.
                                int pcmd = MyVar.mFileService.mIAPbuf[current_iap_idx][1] &  0x00FF  | MyVar.mFileService.mIAPbuf[current_iap_idx][0] << 8 & 0xFF00;
                                // Commands 15 and 32 send 6 and 10 values of one record, 36 packs
                                // a run of records, and any other command sends 2 values. mIAPbuf
                                // values are cast to bytes, so only their low 8 bits are sent.
                                switch ( pcmd ) {
                                    case 15:
                                        for ( int x = 0; x < 6; x++ )
                                            data_p[datlen++] = (byte) MyVar.mFileService.mIAPbuf[current_iap_idx][x];
                                        current_iap_idx ++;
                                        break;
                                    case 32:
                                        for ( int x = 0; x < 10; x++ )
                                            data_p[datlen++] = (byte) MyVar.mFileService.mIAPbuf[current_iap_idx][x];
                                        current_iap_idx ++;
                                        break;
                                    case 36:                                   //  Pack consecutive records into one message
                                        // A record's length is its value at index 6 plus 7; for
                                        // example 128 + 7 gives 135 bytes. Packing stops at 15000
                                        // bytes, past mIAPendidx, or at the first record with a
                                        // different command, which then goes out on the next pass.
                                        // The 15000 check runs before each record, so a message
                                        // can exceed it by one record.
                                        while ( datlen < 15000 && current_iap_idx <= MyVar.mFileService.mIAPendidx && pcmd == 36 ) {
                                            for ( int x = 0; x < MyVar.mFileService.mIAPbuf[current_iap_idx][6] + 7; x++ )
                                                data_p[datlen++] = (byte) MyVar.mFileService.mIAPbuf[current_iap_idx][x];
                                            current_iap_idx ++;
                                            pcmd = MyVar.mFileService.mIAPbuf[current_iap_idx][1] &  0x00FF  | MyVar.mFileService.mIAPbuf[current_iap_idx][0] << 8 & 0xFF00;
                                        }
                                        break;
                                    default:
                                        for ( int x = 0; x < 2; x++ )
                                            data_p[datlen++] = (byte) MyVar.mFileService.mIAPbuf[current_iap_idx][x];
                                        current_iap_idx ++;
                                        break;
                                }
                                // Bytes 2 and 3 hold the big-endian length of everything before
                                // the checksum, and the checksum byte keeps the low 8 bits of the
                                // sum of all those bytes. Example for command 15: 4 + 6 = 10, so
                                // the length bytes are 0x00 0x0A, the checksum sits at index 10
                                // and 11 bytes are written.
                                data_p [2] = (byte) (datlen >> 8);
                                data_p [3] = (byte) (datlen);
                                data_p [datlen] = (byte) 0;
                                for ( int z = 0; z < datlen; z++ )
                                    data_p [datlen] += data_p [z];
                                datlen++;
                                try {
                                    nos.write(data_p, 0, datlen );
                                    Log.i (TAG, "Tx'd IAP Data Message: " + current_iap_idx + " of " + MyVar.mFileService.mIAPendidx + " Size: " + datlen + " bytes" );
                                } catch ( Exception e ) {
                                    Log.e ( TAG, "TCP Port Failed to Write Stream", e );
                                    break;
                                }
                                try {
                                    byte[] buf_rx_size = new byte[24000];
                                    int actual = 0;
                                    try {
                                        if ( nis.read(buf_rx_size, 0, 4 ) == 4 ) {
                                            actual = ( buf_rx_size[1] & 0xFF ) | ( ( buf_rx_size[2] << 8) &  0x0000FF00 );
                                            // Uses the same reply framing as the start message; a
                                            // full reply commits current_iap_idx to mIAPidx and
                                            // sets the pause to 0, so the next records follow at
                                            // once.
                                            actual -= 4;
                                            if ( actual > 0 && actual < 10000 ) {
                                                if ( nis.read(buf_rx_size, 0, actual ) >= actual ) {
                                                    Log.i ( TAG, "Rx'd Message: " + (buf_rx_size [0] & 0xFF ) + " Size: " + actual + " bytes" );
                                                    MyVar.mFileService.mIAPidx = current_iap_idx;
                                                    recon_cnt = 0;
                                                    sleepTime = 0;
                                                }
                                                else
                                                    Log.e ( TAG, "TCP Device RX Data Error" );
                                            }
                                            else
                                                Log.e ( TAG, "TCP Device RX No Data Error" );
                                        }
                                        else
                                            Log.e ( TAG, "TCP Device RX Header Error" );
                                    } catch ( IOException e ) {
                                        Log.e ( TAG, "TCP Socket Rx Timeout Rx'd: " + 0 + " bytes" +" of: "+actual + " bytes", e);
                                        recon_cnt++;
                                        sleepTime = 2000;
                                    }
                                    nos.flush();
                                } catch ( Exception e ) {
                                    Log.e ( TAG, "TCP Port Failed to Close Write Stream", e );
                                }
                                try {
                                    nsocket.close();
                                    Log.i ( TAG, "Closing TCP Socket");
                                } catch ( IOException e ) {
                                    Log.e( TAG, "TCP Socket Failed to Close", e);
                                }
                                // Once past the last record the transfer moves to state 5, which
                                // the next pass turns back to 0. It pauses 2.5 s here, and the
                                // usual pause follows.
                                if ( current_iap_idx > MyVar.mFileService.mIAPendidx ) {
                                    MyVar.mFileService.mIAPflag = 5;
                                    try {
                                        Thread.sleep(2500);
                                    } catch (InterruptedException e) {
                                        Log.e ( TAG, "Thread Failed to Sleep", e);
                                    }
                                }
                            }
                            else if ( MyVar.mFileService.mIAPflag == 5 ) {
                                MyVar.mFileService.mIAPflag = 0;
                            }
                            else if ( MyVar.mFileService.mIAPflag == 6 ) {
                                MyVar.mFileService.mIAPidx = 0;
                                MyVar.mFileService.mIAPflag = 3;
                            }
                            else {
                                // Normal poll. When the device reported ECU_VERSION, the request
                                // carries three mSens and three mRowCnt values (10 bytes plus the
                                // checksum); for version 0 it carries only the three mSens values
                                // (7 bytes plus the checksum).
                                int datlen;
                                if ( MyVar.mLpVersion [0] == GlobalVariables.ECU_VERSION ) {
                                    data_p [0] = (byte) 0xF8;
                                    data_p [1] = (byte) ( 0 - data_p [0] );
                                    data_p [2] = (byte) 0;
                                    data_p [3] = (byte) 0;
                                    data_p [4] = (byte) MyVar.mSens [0];
                                    data_p [5] = (byte) MyVar.mSens [1];
                                    data_p [6] = (byte) MyVar.mSens [2];
                                    data_p [7] = (byte) MyVar.mRowCnt [0];
                                    data_p [8] = (byte) MyVar.mRowCnt [1];
                                    data_p [9] = (byte) MyVar.mRowCnt [2];
                                    datlen = 10;
                                }
                                else if ( MyVar.mLpVersion [0] == 0 ) {
                                    data_p [0] = (byte) 0xF8;
                                    data_p [1] = (byte) ( 0 - data_p [0] );
                                    data_p [2] = (byte) 0;
                                    data_p [3] = (byte) 0;
                                    data_p [4] = (byte) MyVar.mSens [0];
                                    data_p [5] = (byte) MyVar.mSens [1];
                                    data_p [6] = (byte) MyVar.mSens [2];
                                    datlen = 7;
                                }
                                else {
                                    // Any other version arms a firmware update (flag 1) and sends
                                    // a single checksum byte of 0, since no bytes come before it.
                                    MyVar.mFileService.mIAPflag = 1;
                                    datlen = 0;
                                }
                                // The checksum starts at byte 2, but bytes 0 and 1 sum to 0x100
                                // (0xF8 + 0x08), so the result equals a sum over all bytes.
                                // Example for version 0: bytes 2 to 6 are summed into byte 7 and 8
                                // bytes are written.
                                data_p [datlen] = (byte)0;
                                for ( int z = 2; z < datlen; z++ )
                                    data_p [datlen] += data_p [z];
                                datlen++;
                                try {
                                    nos.write(data_p, 0, datlen );
                                    Log.i ( TAG, "Tx'd Message Size: " + datlen + " bytes" );
                                } catch ( Exception e ) {
                                    Log.e ( TAG, "TCP Port Failed to Write Stream", e );
                                    // A failed write is logged as a TX error and leaves the TCP
                                    // loop.
                                    UpdateNetworkConnection ( WIFI_CX_TX_ERROR, MyVar.mWifiService.current_ssid);
                                    break;
                                }
                                try {
                                    byte[] buf_rx_size = new byte[24000];
                                    int size_so_far = 0;
                                    int block_size = 0;
                                    try {
                                        // The first read may return only part of the reply; the
                                        // total length is again in bytes 1 and 2.
                                        size_so_far = nis.read(buf_rx_size, 0, 24000);
                                        if (size_so_far > 0) {
                                            block_size = ( ( buf_rx_size[1] & 0xFF ) | ( ( buf_rx_size[2] << 8 ) & 0x0000FF00 ) );
                                            int retries = 0;
                                            while (true) {
                                                // Reads continue until the count reaches length - 1
                                                // or a read has returned nothing three times. A
                                                // stated length above 24000 skips these reads and
                                                // fails the size check below. A read that times out
                                                // throws instead and ends the exchange.
                                                if (size_so_far < block_size - 1 && block_size <= 24000) {
                                                    int actual = nis.read(buf_rx_size, size_so_far, 24000 - size_so_far);
                                                    if (actual > 0)
                                                        size_so_far += actual;
                                                    else
                                                        retries++;
                                                    if (retries <= 2)
                                                        continue;
                                                }
                                                // A reply is accepted at its stated length or one
                                                // byte short: a length of 300 accepts 299 or 300
                                                // bytes.
                                                if (size_so_far != block_size && size_so_far != block_size - 1) {
                                                    Log.i(TAG, "Bad Message: Size: " + size_so_far + " bytes of: " + block_size + " bytes");
                                                    break;
                                                }
                                                // Only an accepted reply marks the link alive,
                                                // updates MyVar and clears the failure count.
                                                mTcp_alive = TCP_PORT_OK;
                                                Log.i(TAG, "Rx'd Message: Size: " + size_so_far + " bytes");
                                                // UpdateVarViaTcp overwrites the start of
                                                // buf_rx_size with its reply before handing the
                                                // buffer on.
                                                UpdateVarViaTcp(buf_rx_size);
                                                recon_cnt = 0;
                                                break;
                                            }
                                        }
                                    } catch (IOException e) {
                                        // A receive timeout in the normal poll lengthens the next
                                        // pause but does not add to recon_cnt, so timeouts alone
                                        // never close the loop.
                                        Log.e(TAG, "TCP Socket Rx Timeout Rx'd: " + size_so_far + " bytes" + " of: " + block_size + " bytes", e);
                                        sleepTime = 2000;
                                    }
                                    nos.flush();
                                } catch (Exception e) {
                                    Log.e(TAG, "TCP Port Failed to Close Write Stream", e);
                                }
                                try {
                                    nsocket.close ();
                                    Log.i ( TAG, "Closing TCP Socket");

                                } catch ( IOException e ) {
                                    Log.e( TAG, "TCP Socket Failed to Close", e);
                                }
                            }
                        } catch (UnknownHostException e) {
                            // UnknownHostException is a subclass of IOException and is caught
                            // first; both count toward the five failures.
                            Log.e(TAG, "TCP Host nonresponsive");
                            recon_cnt++;
                            sleepTime = 2500;
                        } catch (IOException e) {
                            Log.e(TAG, "TCP Socket Creation error");
                            recon_cnt++;
                            sleepTime = 2500;
                        }
                        try {
                            // Runs after every exchange that did not break out of the loop,
                            // including failed ones.
                            Thread.sleep ( sleepTime );
                        } catch (InterruptedException e) {
                            Log.e ( TAG, "Thread Failed to Sleep", e);
                        }
                        // Five failures in a row set the state to CLOSED, which ends the inner
                        // loop. The outer loop reopens TCP once the supplicant reports COMPLETED
                        // again, and the disconnect here usually breaks that state first.
                        if ( recon_cnt >= 5 ) {
                            mTcp_state = TCP_PORT_CLOSED;
                            wifi.disconnect();
                            UpdateNetworkConnection(WIFI_CX_NONE, MyVar.mWifiService.current_ssid);
                            recon_cnt = 0;
                        }
                    }
                }
                else if ( current_ssid != null && !MyVar.mUsbAccessoryService.EcuComm ) {
                   // When the phone is not associated, a transfer in state 4 is marked 6 so it
                   // restarts from the beginning once TCP returns, and the link is reported down.
                   if ( MyVar.mFileService.mIAPflag == 4 )
                       MyVar.mFileService.mIAPflag = 6;
                    mTcp_alive = TCP_PORT_FAIL;
                    // On Android 10 and later the code offers a network suggestion and calls
                    // connectAndroidQ instead of using WifiConfiguration, and both use the SSID as
                    // the WPA2 passphrase. This runs on every pass while the phone is
                    // unassociated; connectAndroidQ returns early once its request is out.
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
                        String SSID = current_ssid;
                        String WPA2_PASSPHRASE = current_ssid;
                        WifiNetworkSuggestion suggestion = new WifiNetworkSuggestion.Builder()
                                .setSsid(SSID).setWpa2Passphrase(WPA2_PASSPHRASE)
                                .setIsAppInteractionRequired(true).build();
                        List<WifiNetworkSuggestion> suggestion_list = new ArrayList<WifiNetworkSuggestion>();
                        suggestion_list.add(suggestion);
                        // The status is only logged; a failed add still goes on to the specifier
                        // request.
                        int status = wifi.addNetworkSuggestions(suggestion_list);
                        if (status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
                            Log.i(TAG, current_ssid + "added: " + status);
                        } else {
                            Log.i(TAG, current_ssid + "Not added: " + status);
                        }
                        connectAndroidQ(current_ssid);
                    } else {
                        // Older versions walk the saved networks. A network whose SSID contains
                        // current_ssid is enabled with others disabled, reconnected and followed
                        // by a 10 s wait; every other saved network is removed.
                        boolean ssid_found = false;
                        int net_id;
                        List<WifiConfiguration> list = wifi.getConfiguredNetworks();
                        if (list != null) {
                            for ( WifiConfiguration i : list ) {
                                // Saved SSIDs carry surrounding quotes, and contains still matches
                                // them.
                                if (i.SSID.contains (current_ssid)) {
                                    wifi.disconnect();
                                    net_id = i.networkId;
                                    wifi.enableNetwork(net_id, true);
                                    wifi.reconnect();
                                    Log.i (TAG,"WiFi Connect to SSID: " + current_ssid + " Passphrase: " + current_ssid);
                                    ssid_found = true;
                                    try {
                                        Thread.sleep ( 10000 );
                                    } catch (InterruptedException e) {
                                        Log.e ( TAG, "Thread Failed to Sleep");
                                    }
                                } else
                                    wifi.removeNetwork(i.networkId);
                            }
                        }
                        // With no match, a quoted configuration is added but not enabled here; the
                        // next pass finds it in the saved list and enables it.
                        if (!ssid_found ) {
                            WifiConfiguration wifi_config = new WifiConfiguration();
                            wifi_config.status = WifiConfiguration.Status.ENABLED;
                            // WifiConfiguration expects ASCII SSIDs and passphrases wrapped in
                            // double quotes.
                            wifi_config.SSID = "\"" + current_ssid + "\"";
                            wifi_config.preSharedKey = "\"" + current_ssid + "\"";
                            wifi_config.status = WifiConfiguration.Status.ENABLED;
                            wifi_config.allowedKeyManagement.set ( WifiConfiguration.KeyMgmt.WPA_PSK );
                            wifi_config.allowedGroupCiphers.set ( WifiConfiguration.GroupCipher.TKIP );
                            wifi_config.allowedGroupCiphers.set ( WifiConfiguration.GroupCipher.CCMP );
                            wifi_config.allowedPairwiseCiphers.set ( WifiConfiguration.PairwiseCipher.TKIP );
                            wifi_config.allowedPairwiseCiphers.set ( WifiConfiguration.PairwiseCipher.CCMP );
                            wifi_config.allowedProtocols.set ( WifiConfiguration.Protocol.RSN );
                            wifi_config.allowedProtocols.set ( WifiConfiguration.Protocol.WPA );
                            wifi.addNetwork(wifi_config);
                        }
                    }
                }
                else
                    mTcp_alive = TCP_PORT_FAIL;
                try {
                    // Every outer pass ends with a 2 s wait, including the pass after the TCP loop
                    // exits.
                    Thread.sleep ( 2000 );
                } catch (InterruptedException e) {
                    Log.e ( TAG, "Thread Failed to Sleep");
                }
            }
        }
        /**
         * Only logs the cancellation.
         */
        @Override
        protected void onCancelled() {
            Log.i(TAG, "Async Thread Cancelled.");
        }
    }
}
