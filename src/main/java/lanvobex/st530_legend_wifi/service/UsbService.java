/*
 * Keeps a serial link over USB to one device through the D2xx library and runs a request/reply
 * exchange with it on a background AsyncTask, pausing two seconds between passes. The loop in
 * UsbTask moves DevStatus from disconnected to connected, then active, then configured, one step
 * per pass. Once configured, it packs values from the shared GlobalVariables object into a request
 * frame whose layout depends on the version byte last received. It writes the frame, reads a
 * six-byte header and a body, and hands the body to UpdateVarViaUsb, which checks a length and
 * checksum and decodes status, counters, per-sensor records, an optional settings block and speeds
 * back into the same GlobalVariables fields. A detach broadcast resets DevStatus so the loop
 * closes and re-enumerates, and UsbClient reports whether recent exchanges succeeded.
 */
package lanvobex.st530_legend_wifi.service;

import lanvobex.st530_legend_wifi.helper.GlobalVariables;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

/**
 * Each instance registers its own attach/detach receiver and starts its own polling loop from the
 * constructor, so creating an instance is enough to begin talking to the device.
 */
public class UsbService {
	private static final String TAG = "Usb_Service";
	
	/**
	 * Application object cast to GlobalVariables. Every value written into a request frame is read
	 * from it, and every decoded reply field is written back into it, so it is the main channel
	 * between this class and the rest of the app.
	 */
	protected GlobalVariables MyVar;
	
	/**
	 * Context passed to the constructor. It is used to enumerate and open devices, register the
	 * USB receiver and show toasts, and its application context supplies MyVar.
	 */
	private Context mMainAct;
	/**
	 * Written by the polling thread at the end of every pass. It is false in every non-configured
	 * state and after USB_MSG_ERR_TOLERANCE failed exchanges in a row, and true only once at least
	 * one reply has been read since the last error run.
	 */
	public boolean UsbClient;
	
	/**
	 * Library manager obtained in the constructor; the loop uses it to count matching devices and
	 * to open the first one by index.
	 */
	D2xxManager ftdid2xx;
	/**
	 * Handle to the opened device. openByIndex sets it in the CONNECT step, and the DISCONNECT
	 * step closes it before re-enumerating; both happen on the polling thread.
	 */
	FT_Device ftDev = null;
	
	/**
	 * Polling task started by the constructor. Its loop has no exit, so it holds an executor
	 * thread for as long as it runs.
	 */
	UsbTask usbtask;
	
	/**
	 * Connection state shared by two writers: the polling loop advances it, and mUsbReceiver
	 * forces it back to STATUS_DISCONNECT on a detach broadcast from the main thread.
	 */
	private int DevStatus = STATUS_DISCONNECT;
	/**
	 * States advance one step per loop pass: DISCONNECT to CONNECT to ACTIVE to CONFIGURED. A
	 * failed open or a closed port returns the state to DISCONNECT. Example: after the pass that
	 * first finds a device, three two-second sleeps pass before the first request goes out on the
	 * fourth pass.
	 */
	private static final int STATUS_DISCONNECT = 0;
	private static final int STATUS_CONNECT = 1;
	private static final int STATUS_ACTIVE = 2;
	private static final int STATUS_CONFIGURED = 3;
	
	/**
	 * Capacity of the reply body buffer. The header check accepts only sizes from 1 to 9999, so
	 * any body that is requested always fits.
	 */
	private static final int MAX_USB_BUF = 16384;
	/**
	 * Number of consecutive failed exchanges after which UsbClient turns false. The non-configured
	 * states also preset UsbRxErr to this value so that UsbClient is false there.
	 */
	private static final int USB_MSG_ERR_TOLERANCE = 10;
	/**
	 * Count of consecutive failed exchanges. A good reply resets it to 0, and it is clamped at
	 * USB_MSG_ERR_TOLERANCE, so endless failures cannot make it grow without bound.
	 */
	private int UsbRxErr;	
	

	/**
	 * Background loop that owns the device. On each pass it does one connection step, or it builds
	 * and writes the request frame and then reads and dispatches the reply. It then updates
	 * UsbClient and sleeps.
	 */
	private class UsbTask extends AsyncTask<Void, Void, Void>{		
		/**
		 * Reply header buffer. Six bytes are read into it: bytes 0 and 1 are the little-endian
		 * body length, and bytes 2 and 3 are passed to UpdateVarViaUsb as pgn and pdu. The seventh
		 * slot is never filled by the read.
		 */
		byte[] readheader = new byte[7];
		/**
		 * Reply body buffer reused for every read. A read of N bytes overwrites only the first N
		 * bytes, so later offsets keep whatever an earlier reply left there.
		 */
		byte[] readdata = new byte[MAX_USB_BUF];
		
		/**
		 * Runs on the main thread before doInBackground starts; it only logs.
		 */
		@Override
		protected void onPreExecute(){
			Log.i(TAG, "Async Thread PreExecuted.");
		}
		
		/**
		 * Runs on an executor thread and never reaches a return, so the Void result is never
		 * produced. Each pass handles exactly one state, so a state change made in one pass takes
		 * effect only on the next pass, after the sleep.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			// Body length taken from the header, plus the byte counts that write and read return;
			// each count is compared with the size that was requested.
			int readstatus, USB_size, writestatus;
			// Write position in mytx. After the payload is built, it is also the offset where the
			// checksum byte goes, and then the total length sent.
			int mytx_size = 0;						
			// Request frame buffer. The largest layout, version 7, fills 97 payload bytes plus one
			// checksum byte, using 98 of the 100 bytes.
			byte[] mytx = new byte[100];// 100 bytes
			
			
			// No exit condition: the loop does not check isCancelled, and an InterruptedException
			// during the sleep is only logged before the next pass.
			while (true) {
				// check if we are not connected
				if (DevStatus == STATUS_DISCONNECT) {
					// if we were already connected, then close it in order
					// to get a clean new start
					if (ftDev != null && ftDev.isOpen())
						ftDev.close();
					
					// look for a device
					int devCount = ftdid2xx.createDeviceInfoList(mMainAct);
					
					// if no devices available then remain disconnected
					if (devCount <= 0)
						DevStatus = STATUS_DISCONNECT;
					else {
						// we have found a device so lets try to connect
						if (DevStatus == STATUS_DISCONNECT) {
							// A positive device count lets the next pass try to open a device.
							// With zero devices, the state stays at DISCONNECT and enumeration
							// repeats every pass.
							DevStatus = STATUS_CONNECT;
						}
					}
					// No exchange can have succeeded while disconnected, so presetting the error
					// count to the tolerance makes UsbClient false at the end of this pass.
					UsbRxErr = USB_MSG_ERR_TOLERANCE;
				}
				else if (DevStatus == STATUS_CONNECT) {
					// connect to the first device
					if (DevStatus != STATUS_ACTIVE) {
						// Only the first listed device is opened; when several matching devices
						// are attached, index 0 is the one chosen.
						ftDev = ftdid2xx.openByIndex(mMainAct, 0);
						// A null handle means the open failed, so the next pass starts over with
						// enumeration.
						DevStatus = (ftDev != null) ? STATUS_ACTIVE : STATUS_DISCONNECT;
					}
					// Keeps UsbClient false while the port is still being opened and configured,
					// until the first reply arrives after configuration.
					UsbRxErr = USB_MSG_ERR_TOLERANCE;
				}
				else if (DevStatus == STATUS_ACTIVE && ftDev != null) {					
					// configure the port parameters
					if (ftDev.isOpen() == false) {
						// A handle whose port is not open cannot be configured, so the state falls
						// back and the next pass closes nothing and re-enumerates.
						Log.e("j2xx", "SetConfig: device not open");
						DevStatus = STATUS_DISCONNECT;
					}
					else {
						// Bit mode reset first, then the line settings. The return values of these
						// four calls are not checked, so the state moves to CONFIGURED even if one
						// of them fails.
						ftDev.setBitMode((byte) 0, D2xxManager.FT_BITMODE_RESET);
						// 500000 baud; both ends of the serial link have to use the same rate for
						// the frames to arrive intact.
						ftDev.setBaudRate(500000);
						// Eight data bits, with the stop-bit and parity arguments given as the
						// library's code 0 values.
						ftDev.setDataCharacteristics((byte) 8, (byte) 0, (byte) 0);
						// No flow control. The two trailing bytes are the XON and XOFF characters
						// the library takes as arguments; they matter only in XON/XOFF mode.
						ftDev.setFlowControl((short) D2xxManager.FT_FLOW_NONE, (byte) 0xb, (byte) 0xd);
						// Configuration happens once per connection. Later passes go straight to
						// the exchange branch until something resets the state.
						DevStatus = STATUS_CONFIGURED;
					}
					// The error count stays preset here too, so UsbClient remains false between
					// configuration and the first good reply.
					UsbRxErr = USB_MSG_ERR_TOLERANCE;
				}
				else if (DevStatus == STATUS_CONFIGURED && ftDev != null) {
					// Each pass rebuilds the whole frame from the current MyVar values, so a value
					// changed elsewhere in the app goes out with the next exchange.
					mytx_size = 0;					
					// If the port closed after configuration, the else branch drops to DISCONNECT
					// without sending anything.
					if (ftDev.isOpen()) {
						// The layout is chosen by mLpVersion[0], which UpdateVarViaUsb sets from
						// body byte 10 of each reply. The first request after start uses whatever
						// value the application object holds, and later requests follow the
						// device's latest answer.
						if (MyVar.mLpVersion[0] == 6){
							// Fixed six-byte lead-in shared by all three layouts. The checksum sum
							// below starts at offset 4, so it includes the last two of these
							// bytes.
							mytx[mytx_size++] = (byte) 0xff;						
							mytx[mytx_size++] = (byte) 0x0a;
							mytx[mytx_size++] = (byte) 0x92;
							mytx[mytx_size++] = (byte) 0x88;						
							mytx[mytx_size++] = (byte) 0xf8;
							// mytx[0] holds the byte 0xff, which Java reads as -1, so 0x100 - (-1)
							// = 257. The cast keeps the low eight bits, so the byte sent is 0x01.
							mytx[mytx_size++] = (byte) (0x100 - mytx[0]);
							// mEcuCtrl goes out at offset 6. UpdateVarViaUsb compares body byte 3
							// of the reply with this same value to decide whether to accept the
							// settings block.
							mytx[mytx_size++] = (byte) MyVar.mEcuCtrl;
							// Constant 2 at offset 7, the same in every layout.
							mytx[mytx_size++] = (byte) 2;					
							// Offsets 8 and 9 carry the two mSens bytes; the tower count rows
							// begin at offset 10.
							mytx[mytx_size++] = (byte) MyVar.mSens[0];
							mytx[mytx_size++] = (byte) MyVar.mSens[1];
							mytx[mytx_size++] = (byte) MyVar.mTowerSnrCnt[0][0]; //## Sensor Count, Position 1
							mytx[mytx_size++] = (byte) MyVar.mTowerSnrCnt[0][1]; //## Sensor Count, Position 2
							mytx[mytx_size++] = (byte) MyVar.mTowerSnrCnt[0][2]; //## Sensor Count, Position 3
							mytx[mytx_size++] = (byte) MyVar.mTowerSnrCnt[0][3]; //## Sensor Count, Position 4
							mytx[mytx_size++] = (byte) MyVar.mTowerSnrCnt[0][4]; //## Sensor Count, Position 5
							mytx[mytx_size++] = (byte) MyVar.mTowerSnrCnt[0][5]; //## Sensor Count, Position 6
							mytx[mytx_size++] = (byte) MyVar.mTowerSnrCnt[0][6]; //## Sensor Count, Position 7
							mytx[mytx_size++] = (byte) MyVar.mTowerSnrCnt[0][7]; //## Sensor Count, Position 8
							mytx[mytx_size++] = (byte) MyVar.mTowerSnrCnt[0][8]; //## Sensor Count, Position 9
							mytx[mytx_size++] = (byte) MyVar.mTowerSnrCnt[0][9]; //## Sensor Count, Position 10
							// In this layout, each ten-byte row is followed by two zero bytes. The
							// version 6 reply parser mirrors this by stepping over two bytes after
							// each row it reads.
							mytx[mytx_size++] = 0x00; //## always zero
							mytx[mytx_size++] = 0x00; //## always zero
							mytx[mytx_size++] = (byte) MyVar.mTowerSnrCnt[1][0]; //## Sensor Count, Position 1
							mytx[mytx_size++] = (byte) MyVar.mTowerSnrCnt[1][1]; //## Sensor Count, Position 2
							mytx[mytx_size++] = (byte) MyVar.mTowerSnrCnt[1][2]; //## Sensor Count, Position 3
							mytx[mytx_size++] = (byte) MyVar.mTowerSnrCnt[1][3]; //## Sensor Count, Position 4
							mytx[mytx_size++] = (byte) MyVar.mTowerSnrCnt[1][4]; //## Sensor Count, Position 5
							mytx[mytx_size++] = (byte) MyVar.mTowerSnrCnt[1][5]; //## Sensor Count, Position 6
							mytx[mytx_size++] = (byte) MyVar.mTowerSnrCnt[1][6]; //## Sensor Count, Position 7
							mytx[mytx_size++] = (byte) MyVar.mTowerSnrCnt[1][7]; //## Sensor Count, Position 8
							mytx[mytx_size++] = (byte) MyVar.mTowerSnrCnt[1][8]; //## Sensor Count, Position 9
							mytx[mytx_size++] = (byte) MyVar.mTowerSnrCnt[1][9]; //## Sensor Count, Position 10
							mytx[mytx_size++] = 0x00; //## always zero
							mytx[mytx_size++] = 0x00; //## always zero
							// 16-bit little-endian. For example, 1234 = 0x04D2 goes out as 0xD2
							// then 0x04, and any bits above 16 are dropped.
							mytx[mytx_size++] = (byte) MyVar.mTestSpeed; //## Test Mode Speed Low Byte
							mytx[mytx_size++] = (byte) (MyVar.mTestSpeed >> 8); //## Test Mode Speed High Byte
							// Each boolean becomes one byte, 1 for true and 0 for false. The reply
							// parser treats exactly 1 as true.
							if (MyVar.mWsOn) //## Wheel Speed Mode
								mytx[mytx_size++] = 0x01;
							else 
								mytx[mytx_size++] = 0x00;
							if (MyVar.mExtWorkSrc)        //## External Work Source
								mytx[mytx_size++] = 0x01;
							else
								mytx[mytx_size++] = 0x00;
							if (MyVar.mExtWorkEn)        //## External Work Enable
								mytx[mytx_size++] = 0x01;
							else
								mytx[mytx_size++] = 0x00;
							if (MyVar.mPolarity)        //## External Work Polarity
								mytx[mytx_size++] = 0x01;
							else
								mytx[mytx_size++] = 0x00;
							// Written as one raw byte, so values above 255 lose their high bits.
							mytx[mytx_size++] = (byte) MyVar.mSpdInstalled; //## Speed Source
							if (MyVar.mSectType)        //## Sectional Control Logic
								mytx[mytx_size++] = 0x01;
							else
								mytx[mytx_size++] = 0x00;
							mytx[mytx_size++] = (byte) MyVar.mSectLogic; //## Sectional Control Logic Adjust
							// Four bytes of the value cast to int, least significant first. The
							// parser rebuilds them in the same order.
							mytx[mytx_size++] = (byte) (int) MyVar.mSpdCal;// SpdCal, Byte 0
							mytx[mytx_size++] = (byte) ((int) MyVar.mSpdCal >> 8); // SpdCal, Byte 1
							mytx[mytx_size++] = (byte) ((int) MyVar.mSpdCal >> 16); // SpdCal, Byte 2
							mytx[mytx_size++] = (byte) ((int) MyVar.mSpdCal >> 24); // SpdCal, Byte 3
							// Rate limits go out as 32-bit little-endian integers. Each
							// shift-and-cast keeps one byte, so 0x01020304 is sent as 04 03 02 01.
							mytx[mytx_size++] = (byte) MyVar.mRateHi[0]; //## Rate High 1, Byte 0
							mytx[mytx_size++] = (byte) (MyVar.mRateHi[0] >> 8); //## Rate High 1, Byte 1
							mytx[mytx_size++] = (byte) (MyVar.mRateHi[0] >> 16); //## Rate High 1, Byte 2
							mytx[mytx_size++] = (byte) (MyVar.mRateHi[0] >> 24); //## Rate High 1, Byte 3
							mytx[mytx_size++] = (byte) (MyVar.mRateHi[1]); //## Rate High 2, Byte 0
							mytx[mytx_size++] = (byte) (MyVar.mRateHi[1] >> 8); //## Rate High 2, Byte 1
							mytx[mytx_size++] = (byte) (MyVar.mRateHi[1] >> 16); //## Rate High 2, Byte 2
							mytx[mytx_size++] = (byte) (MyVar.mRateHi[1] >> 24); //## Rate High 2, Byte 3
							mytx[mytx_size++] = (byte) MyVar.mRateLo[0]; //## Rate Low 1, Byte 0
							mytx[mytx_size++] = (byte) (MyVar.mRateLo[0] >> 8); //## Rate Low 1, Byte 1
							mytx[mytx_size++] = (byte) (MyVar.mRateLo[0] >> 16); //## Rate Low 1, Byte 2
							mytx[mytx_size++] = (byte) (MyVar.mRateLo[0] >> 24); //## Rate Low 1, Byte 3
							mytx[mytx_size++] = (byte) MyVar.mRateLo[1]; //## Rate Low 2, Byte 0
							mytx[mytx_size++] = (byte) (MyVar.mRateLo[1] >> 8); //## Rate Low 2, Byte 1
							mytx[mytx_size++] = (byte) (MyVar.mRateLo[1] >> 16); //## Rate Low 2, Byte 2
							mytx[mytx_size++] = (byte) (MyVar.mRateLo[1] >> 24); //## Rate Low 2, Byte 3
							// The fraction is scaled by 1E07 and converted to int, so 0.5 becomes
							// 5000000; the parser divides by 1E07 to restore it. A scaled value
							// beyond the int range becomes Integer.MAX_VALUE or MIN_VALUE under
							// Java's double-to-int conversion.
							int ratetemp1 = (int) (MyVar.mRateWiz[0] * 1E07);
							mytx[mytx_size++] = (byte) ratetemp1; //## Rate Wiz, Byte 0
							mytx[mytx_size++] = (byte) (ratetemp1 >> 8); //## Rate Wiz, Byte 1
							mytx[mytx_size++] = (byte) (ratetemp1 >> 16); //## Rate Wiz, Byte 2
							mytx[mytx_size++] = (byte) (ratetemp1 >> 24); //## Rate Wiz, Byte 3
							// Second channel with the same scaling; the temporary variable is
							// reused.
							ratetemp1 = (int) (MyVar.mRateWiz[1] * 1E07);
							mytx[mytx_size++] = (byte) ratetemp1; //## Rate Wiz, Byte 0
							mytx[mytx_size++] = (byte) (ratetemp1 >> 8); //## Rate Wiz, Byte 1
							mytx[mytx_size++] = (byte) (ratetemp1 >> 16); //## Rate Wiz, Byte 2
							mytx[mytx_size++] = (byte) (ratetemp1 >> 24); //## Rate Wiz, Byte 3
							// These are the last four bytes of this layout, at offsets 71 to 74,
							// so the checksum lands at offset 75 and the frame is 76 bytes long.
							mytx[mytx_size++] = (byte) (int) MyVar.mSatSpeed; //## Sat Speed, Byte 0
							mytx[mytx_size++] = (byte) ((int) MyVar.mSatSpeed >> 8);//## Sat Speed, Byte 1
							mytx[mytx_size++] = (byte) ((int) MyVar.mSatSpeed >> 16);//## Sat Speed, Byte 2
							mytx[mytx_size++] = (byte) ((int) MyVar.mSatSpeed >> 24);//## Sat Speed, Byte 3
						}
						else if (MyVar.mLpVersion[0] == 7){
							// Same lead-in and offsets 0 to 9 as the version 6 frame.
							mytx[mytx_size++] = (byte) 0xff;						
							mytx[mytx_size++] = (byte) 0x0a;
							mytx[mytx_size++] = (byte) 0x92;
							mytx[mytx_size++] = (byte) 0x88;						
							mytx[mytx_size++] = (byte) 0xf8;
							mytx[mytx_size++] = (byte) (0x100 - mytx[0]);
							mytx[mytx_size++] = (byte) MyVar.mEcuCtrl;
							mytx[mytx_size++] = (byte) 2;					
							mytx[mytx_size++] = (byte) MyVar.mSens[0];
							mytx[mytx_size++] = (byte) MyVar.mSens[1];
							mytx[mytx_size++] = (byte) MyVar.mTowerSnrCnt[0][0]; //## Sensor Count, Position 1
							mytx[mytx_size++] = (byte) MyVar.mTowerSnrCnt[0][1]; //## Sensor Count, Position 2
							mytx[mytx_size++] = (byte) MyVar.mTowerSnrCnt[0][2]; //## Sensor Count, Position 3
							mytx[mytx_size++] = (byte) MyVar.mTowerSnrCnt[0][3]; //## Sensor Count, Position 4
							mytx[mytx_size++] = (byte) MyVar.mTowerSnrCnt[0][4]; //## Sensor Count, Position 5
							mytx[mytx_size++] = (byte) MyVar.mTowerSnrCnt[0][5]; //## Sensor Count, Position 6
							mytx[mytx_size++] = (byte) MyVar.mTowerSnrCnt[0][6]; //## Sensor Count, Position 7
							mytx[mytx_size++] = (byte) MyVar.mTowerSnrCnt[0][7]; //## Sensor Count, Position 8
							mytx[mytx_size++] = (byte) MyVar.mTowerSnrCnt[0][8]; //## Sensor Count, Position 9
							mytx[mytx_size++] = (byte) MyVar.mTowerSnrCnt[0][9]; //## Sensor Count, Position 10
							// Without padding, the second row starts at offset 20 instead of 22,
							// and every field after it sits four bytes earlier than in version 6.
							mytx[mytx_size++] = (byte) MyVar.mTowerSnrCnt[1][0]; //## Sensor Count, Position 1
							mytx[mytx_size++] = (byte) MyVar.mTowerSnrCnt[1][1]; //## Sensor Count, Position 2
							mytx[mytx_size++] = (byte) MyVar.mTowerSnrCnt[1][2]; //## Sensor Count, Position 3
							mytx[mytx_size++] = (byte) MyVar.mTowerSnrCnt[1][3]; //## Sensor Count, Position 4
							mytx[mytx_size++] = (byte) MyVar.mTowerSnrCnt[1][4]; //## Sensor Count, Position 5
							mytx[mytx_size++] = (byte) MyVar.mTowerSnrCnt[1][5]; //## Sensor Count, Position 6
							mytx[mytx_size++] = (byte) MyVar.mTowerSnrCnt[1][6]; //## Sensor Count, Position 7
							mytx[mytx_size++] = (byte) MyVar.mTowerSnrCnt[1][7]; //## Sensor Count, Position 8
							mytx[mytx_size++] = (byte) MyVar.mTowerSnrCnt[1][8]; //## Sensor Count, Position 9
							mytx[mytx_size++] = (byte) MyVar.mTowerSnrCnt[1][9]; //## Sensor Count, Position 10
							// Test speed occupies offsets 30 and 31 in this layout.
							mytx[mytx_size++] = (byte) MyVar.mTestSpeed; //## Test Mode Speed Low Byte
							mytx[mytx_size++] = (byte) (MyVar.mTestSpeed >> 8); //## Test Mode Speed High Byte
							if (MyVar.mWsOn) //## Wheel Speed Mode
								mytx[mytx_size++] = 0x01;
							else 
								mytx[mytx_size++] = 0x00;
							if (MyVar.mExtWorkSrc)        //## External Work Source
								mytx[mytx_size++] = 0x01;
							else
								mytx[mytx_size++] = 0x00;
							if (MyVar.mExtWorkEn)        //## External Work Enable
								mytx[mytx_size++] = 0x01;
							else
								mytx[mytx_size++] = 0x00;
							if (MyVar.mPolarity)        //## External Work Polarity
								mytx[mytx_size++] = 0x01;
							else
								mytx[mytx_size++] = 0x00;
							// Same single-byte truncation as in the version 6 frame.
							mytx[mytx_size++] = (byte) MyVar.mSpdInstalled; //## Speed Source
							if (MyVar.mSectType)        //## Sectional Control Logic
								mytx[mytx_size++] = 0x01;
							else
								mytx[mytx_size++] = 0x00;
							mytx[mytx_size++] = (byte) MyVar.mSectLogic; //## Sectional Control Logic Adjust
							mytx[mytx_size++] = (byte) (int) MyVar.mSpdCal;// SpdCal, Byte 0
							mytx[mytx_size++] = (byte) ((int) MyVar.mSpdCal >> 8); // SpdCal, Byte 1
							mytx[mytx_size++] = (byte) ((int) MyVar.mSpdCal >> 16); // SpdCal, Byte 2
							mytx[mytx_size++] = (byte) ((int) MyVar.mSpdCal >> 24); // SpdCal, Byte 3
							mytx[mytx_size++] = (byte) MyVar.mRateHi[0]; //## Rate High 1, Byte 0
							mytx[mytx_size++] = (byte) (MyVar.mRateHi[0] >> 8); //## Rate High 1, Byte 1
							mytx[mytx_size++] = (byte) (MyVar.mRateHi[0] >> 16); //## Rate High 1, Byte 2
							mytx[mytx_size++] = (byte) (MyVar.mRateHi[0] >> 24); //## Rate High 1, Byte 3
							mytx[mytx_size++] = (byte) (MyVar.mRateHi[1]); //## Rate High 2, Byte 0
							mytx[mytx_size++] = (byte) (MyVar.mRateHi[1] >> 8); //## Rate High 2, Byte 1
							mytx[mytx_size++] = (byte) (MyVar.mRateHi[1] >> 16); //## Rate High 2, Byte 2
							mytx[mytx_size++] = (byte) (MyVar.mRateHi[1] >> 24); //## Rate High 2, Byte 3
							mytx[mytx_size++] = (byte) MyVar.mRateLo[0]; //## Rate Low 1, Byte 0
							mytx[mytx_size++] = (byte) (MyVar.mRateLo[0] >> 8); //## Rate Low 1, Byte 1
							mytx[mytx_size++] = (byte) (MyVar.mRateLo[0] >> 16); //## Rate Low 1, Byte 2
							mytx[mytx_size++] = (byte) (MyVar.mRateLo[0] >> 24); //## Rate Low 1, Byte 3
							mytx[mytx_size++] = (byte) MyVar.mRateLo[1]; //## Rate Low 2, Byte 0
							mytx[mytx_size++] = (byte) (MyVar.mRateLo[1] >> 8); //## Rate Low 2, Byte 1
							mytx[mytx_size++] = (byte) (MyVar.mRateLo[1] >> 16); //## Rate Low 2, Byte 2
							mytx[mytx_size++] = (byte) (MyVar.mRateLo[1] >> 24); //## Rate Low 2, Byte 3
							// Same 1E07 scaling as in version 6, so the reply parser's division
							// restores the value.
							int ratetemp1 = (int) (MyVar.mRateWiz[0] * 1E07);
							mytx[mytx_size++] = (byte) ratetemp1; //## Rate Wiz, Byte 0
							mytx[mytx_size++] = (byte) (ratetemp1 >> 8); //## Rate Wiz, Byte 1
							mytx[mytx_size++] = (byte) (ratetemp1 >> 16); //## Rate Wiz, Byte 2
							mytx[mytx_size++] = (byte) (ratetemp1 >> 24); //## Rate Wiz, Byte 3
							ratetemp1 = (int) (MyVar.mRateWiz[1] * 1E07);
							mytx[mytx_size++] = (byte) ratetemp1; //## Rate Wiz, Byte 0
							mytx[mytx_size++] = (byte) (ratetemp1 >> 8); //## Rate Wiz, Byte 1
							mytx[mytx_size++] = (byte) (ratetemp1 >> 16); //## Rate Wiz, Byte 2
							mytx[mytx_size++] = (byte) (ratetemp1 >> 24); //## Rate Wiz, Byte 3
							// Seed delays are sent as raw 32-bit integers. UpdateVarViaUsb copies
							// these same fields into mWorkDelay whenever a section state changes.
							mytx[mytx_size++] = (byte) MyVar.mSeedDelay[0]; //## Seed Delay 1, Byte 0
							mytx[mytx_size++] = (byte) (MyVar.mSeedDelay[0] >> 8); //## Seed Delay 1, Byte 1
							mytx[mytx_size++] = (byte) (MyVar.mSeedDelay[0] >> 16); //## Seed Delay 1, Byte 2
							mytx[mytx_size++] = (byte) (MyVar.mSeedDelay[0] >> 24); //## Seed Delay 1, Byte 3
							mytx[mytx_size++] = (byte) MyVar.mSeedDelay[1]; //## Seed Delay 2, Byte 0
							mytx[mytx_size++] = (byte) (MyVar.mSeedDelay[1] >> 8); //## Seed Delay 2, Byte 1
							mytx[mytx_size++] = (byte) (MyVar.mSeedDelay[1] >> 16); //## Seed Delay 2, Byte 2
							mytx[mytx_size++] = (byte) (MyVar.mSeedDelay[1] >> 24); //## Seed Delay 2, Byte 3
							// One raw byte; the version 7 parser reads it back into the same field
							// when the settings block is accepted.
							mytx[mytx_size++] = (byte) MyVar.mTDEnable;       //## TD Enable
							// TD rates are scaled by 1000 and truncated, so 1.25 becomes 1250; the
							// parser divides by 1000.0 to restore them. Digits beyond the third
							// decimal are lost.
							int temp = (int) (MyVar.mTDSenRate[0] * 1000.0);
							mytx[mytx_size++] = (byte) temp; //## TD Rate 1, Byte 0
							mytx[mytx_size++] = (byte) (temp >> 8); //## TD Rate 1, Byte 1
							mytx[mytx_size++] = (byte) (temp >> 16); //## TD Rate 1, Byte 2
							mytx[mytx_size++] = (byte) (temp >> 24); //## TD Rate 1, Byte 3
							// The same scaling is repeated for each of the four TD rates, with the
							// temporary reused.
							temp = (int) (MyVar.mTDSenRate[1] * 1000.0);
							mytx[mytx_size++] = (byte) temp; //## TD Rate 2, Byte 0
							mytx[mytx_size++] = (byte) (temp >> 8); //## TD Rate 2, Byte 1
							mytx[mytx_size++] = (byte) (temp >> 16); //## TD Rate 2, Byte 2
							mytx[mytx_size++] = (byte) (temp >> 24); //## TD Rate 2, Byte 3
							temp = (int) (MyVar.mTDSenRate[2] * 1000.0);							
							mytx[mytx_size++] = (byte) temp; //## TD Rate 3, Byte 0
							mytx[mytx_size++] = (byte) (temp >> 8); //## TD Rate 3, Byte 1
							mytx[mytx_size++] = (byte) (temp >> 16); //## TD Rate 3, Byte 2
							mytx[mytx_size++] = (byte) (temp >> 24); //## TD Rate 3, Byte 3
							temp = (int) (MyVar.mTDSenRate[3] * 1000.0);
							mytx[mytx_size++] = (byte) temp; //## TD Rate 4, Byte 0
							mytx[mytx_size++] = (byte) (temp >> 8); //## TD Rate 4, Byte 1
							mytx[mytx_size++] = (byte) (temp >> 16); //## TD Rate 4, Byte 2
							mytx[mytx_size++] = (byte) (temp >> 24); //## TD Rate 4, Byte 3
							// Halved with integer division before sending and doubled on receipt,
							// so only even counts survive the round trip: 7 goes out as 3 and
							// comes back as 6.
							mytx[mytx_size++] = (byte) (MyVar.mLpInpCnt[2] / 2); //## Input Count Position 3, halved
							// Sat speed closes this layout at offsets 93 to 96, which puts the
							// checksum at offset 97 and the frame length at 98.
							mytx[mytx_size++] = (byte) (int) MyVar.mSatSpeed; //## Sat Speed, Byte 0
							mytx[mytx_size++] = (byte) ((int) MyVar.mSatSpeed >> 8);//## Sat Speed, Byte 1
							mytx[mytx_size++] = (byte) ((int) MyVar.mSatSpeed >> 16);//## Sat Speed, Byte 2
							mytx[mytx_size++] = (byte) ((int) MyVar.mSatSpeed >> 24);//## Sat Speed, Byte 3
						}
						else {
							mytx[mytx_size++] = (byte) 0xff;						
							mytx[mytx_size++] = (byte) 0x0a;
							mytx[mytx_size++] = (byte) 0x92;
							mytx[mytx_size++] = (byte) 0x88;						
							mytx[mytx_size++] = (byte) 0xf8;
							mytx[mytx_size++] = (byte) (0x100 - mytx[0]);
							mytx[mytx_size++] = (byte) MyVar.mEcuCtrl;
							mytx[mytx_size++] = (byte) 2;					
							mytx[mytx_size++] = (byte) MyVar.mSens[0];
							mytx[mytx_size++] = (byte) MyVar.mSens[1];
							mytx[mytx_size++] = (byte) 0; //## Sensor Count, Position 1
							mytx[mytx_size++] = (byte) 0; //## Sensor Count, Position 2
							mytx[mytx_size++] = (byte) 0; //## Sensor Count, Position 3
						}					
						// checksum over everything after the header bytes
						mytx[mytx_size] = 0;
						// Byte addition wraps modulo 256, so the checksum is the low eight bits of
						// the sum of offsets 4 through mytx_size-1. For the 13-byte fallback
						// payload, that covers offsets 4 through 12.
						for (int idx = 4; idx < mytx_size; idx++)
							mytx[mytx_size] += mytx[idx];
						// Counts the checksum byte into the length; the write below sends exactly
						// mytx_size bytes.
						mytx_size++;
					
						// Configure latency timer
						ftDev.setLatencyTimer((byte) 16);

						// Clear FTDI buffers
						ftDev.purge((byte) 2);
						// Purging both directions before every write means the header read below
						// sees only bytes that arrive after this request, not leftovers from an
						// earlier reply that timed out or was rejected.
						ftDev.purge((byte) 1);

						// Write message via usb
						writestatus = ftDev.write(mytx, mytx_size);
						// A short write is only logged. The reply read still follows, and only a
						// failed read adds to UsbRxErr.
						if (writestatus != mytx_size)
							Log.e(TAG, "USB Device TX Error");
						else
							Log.i(TAG, "Tx'd Message Size: " + Integer.toString(mytx_size) + " bytes");

						// Read header information
						readstatus = ftDev.read(readheader, 6, 3000);				
						// The read waits up to 3000 ms. Fewer than six header bytes counts as one
						// failed exchange, and the body is not read.
						if (readstatus == 6){
							// Bytes 0 and 1 form a little-endian length: header bytes 0x2C 0x01
							// give 0x012C = 300. Masking with 0xff and 0xff00 removes the sign
							// extension of Java bytes.
							USB_size = ((readheader[0] & 0xff) | ((readheader[1] << 8) & 0xff00)) ;								
							// If header is valid process message
							if (USB_size > 0 && USB_size < 10000) {					
								// Reads exactly the announced body length, again with a 3000 ms
								// timeout. A short read counts as a failure, and the partial body
								// is not parsed.
								readstatus = ftDev.read(readdata, USB_size, 3000);
								if (readstatus == USB_size) {									
									Log.i(TAG, "Rx'd Message: Size: " + Integer.toString(USB_size) + " bytes");
									// Header bytes 2 and 3 select the message type in
									// UpdateVarViaUsb. That method returns nothing, so a body that
									// fails its internal checksum still resets the error count
									// here.
									UpdateVarViaUsb(readheader[2], readheader[3], readdata);
									// A single good reply clears the whole error run, so UsbClient
									// becomes true again on this pass.
									UsbRxErr=0;
								}
								else {
									Log.e(TAG, "USB Device RX Data Error");
									// Each kind of read failure adds one to the same counter; the
									// three cases differ only in the log text.
									UsbRxErr++;
								}
							}
							else {
								// A zero length, or one of 10000 or more, is rejected without
								// reading the body. Any bytes still waiting in the chip are
								// discarded by the purge before the next request.
								Log.e(TAG, "USB Device RX No Data Error");
								UsbRxErr++;
							}
						}
						else {
							Log.e(TAG, "USB Device RX Header Error");
							UsbRxErr++;
						}						
					}
					else {
						Log.e("j2xx", "SetConfig: device not open");
						DevStatus = STATUS_DISCONNECT;
					}
				}	
				// Example: after a good reply, UsbRxErr is 0. Nine failures in a row leave it at 9
				// with UsbClient still true, and the tenth makes it 10 and turns UsbClient false.
				// The clamp stops the count from growing while failures continue.
				if (UsbRxErr >= USB_MSG_ERR_TOLERANCE){
					UsbClient = false;
					UsbRxErr = USB_MSG_ERR_TOLERANCE;
				}
				else 
					UsbClient = true;
				
				try {
				    // The sleep sets the polling period. When the header arrives but the body read
				    // times out, one pass can take about eight seconds: two 3000 ms reads plus
				    // this pause.
				    Thread.sleep(2000);
				} catch(InterruptedException e) {
				    // An interrupt does not end the loop; the next pass starts at once.
				    Log.e(TAG, "Thread Failed to Sleep", e);
				}
			}
		}
		
		/**
		 * Only logs; doInBackground does not check isCancelled.
		 */
		@Override
		protected void onCancelled(){
			Log.i(TAG, "Async Thread Cancelled.");
		}
	}

	/**
	 * Decodes a reply body into MyVar. Only pgn 0xff with pdu 0x0a is handled, and any other pair
	 * returns without changes. Body bytes 1 and 2 give the size used for the checksum, byte 3 is
	 * compared with mEcuCtrl, and bytes 4 to 11 hold status. Byte 10 also selects the layout of
	 * everything after offset 11.
	 */
	private void UpdateVarViaUsb(byte pgn, byte pdu, byte[] data) {
		// The cursor starts at 3 and is pre-incremented in each case, so the first field read is
		// at offset 4. Every later read advances it by the field's width, so the order of the
		// statements is the wire format.
		int index = 3;

		switch (pgn) {
			// The comparisons use byte casts because the parameters are signed bytes: 0xff arrives
			// as -1 and matches only (byte) 0xff.
			case (byte) (0xff):
				switch (pdu) {
					case (byte) (0x0a):
						// Little-endian size from body bytes 1 and 2. It is checked against
						// data.length, the whole 16384-byte buffer, rather than the length
						// actually read.
						int mMsgSize = (((data[1] & 0xff) | ((data[2] << 8) & 0xff00)));
						int chksum = 0;
						int snrCnt;
						// A size of 0, or one larger than the buffer, leaves the pdu switch with
						// nothing updated.
						if (mMsgSize < 1 || mMsgSize > data.length)
							break;
						// Sums offsets 3 through mMsgSize-3 and compares the low byte with offset
						// mMsgSize-1. For example, with mMsgSize 10, offsets 3 to 7 are summed,
						// offset 9 holds the checksum, and offset 8 is in neither.
						for (int idx = 3; idx < (mMsgSize - 2); idx++)
							chksum += (data[idx] & 0xff);

						// On a mismatch, nothing is decoded and MyVar keeps its previous values.
						if ((data[(mMsgSize - 1)] & 0xff) == (chksum & 0xff)) {
							// Offset 10 selects the layout: 7 and 6 carry full data, and any other
							// value updates only the fixed status fields at offsets 4 to 11.
							switch ((data[10] & 0xff)) {
							case 7:
								// Moves the cursor to offset 4; offsets 4 to 11 are laid out the
								// same way in all three cases.
								index++;
								MyVar.mEcuInVolt = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00));
								// The cast to short keeps the sign of the 16-bit value: bytes 0xF6
								// 0xFF give 0xFFF6, which is stored as -10.
								MyVar.mEcuTemp = (short) ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00));
								MyVar.mEcuRegVolt = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00));
								// This is the same byte the switch tested. Storing it also decides
								// which request layout the polling loop builds on its next pass.
								MyVar.mLpVersion[0] = (data[index++] & 0xff);
								// Last fixed status byte, at offset 11; the channel blocks begin
								// right after it.
								MyVar.mEcuInit = (data[index++] & 0xff);
								// Request
								MyVar.mFwdTx[0][0] += (data[index++] & 0xff);
								MyVar.mRevTx[0][0] += (data[index++] & 0xff);
								// Response											
								MyVar.mFwdRx[0][0] += (data[index++] & 0xff);
								MyVar.mRevRx[0][0] += (data[index++] & 0xff);
								MyVar.mCrcErr[0][0] += (data[index++] & 0xff);
								MyVar.mLpFwdLast[0] = (data[index++] & 0xff);
								MyVar.mLpRevLast[0] = (data[index++] & 0xff);
								MyVar.mLpSnrCnt[0] = (data[index++] & 0xff);
								MyVar.mLpDataCnt[0] = (data[index++] & 0xff);
								MyVar.mLpOverld[0] = (data[index++] & 0xff);
								// A 16-bit little-endian amplitude closes each channel block. Each
								// block is 12 bytes, and in this layout the blocks start at
								// offsets 12, 24 and 36.
								MyVar.mLpAmp[0] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00));
								// Request															
								MyVar.mFwdTx[1][0] += (data[index++] & 0xff);
								MyVar.mRevTx[1][0] += (data[index++] & 0xff);
								// Response											
								MyVar.mFwdRx[1][0] += (data[index++] & 0xff);
								MyVar.mRevRx[1][0] += (data[index++] & 0xff);
								MyVar.mCrcErr[1][0] += (data[index++] & 0xff);
								MyVar.mLpFwdLast[1] = (data[index++] & 0xff);
								MyVar.mLpRevLast[1] = (data[index++] & 0xff);
								MyVar.mLpSnrCnt[1] = (data[index++] & 0xff);
								MyVar.mLpDataCnt[1] = (data[index++] & 0xff);
								MyVar.mLpOverld[1] = (data[index++] & 0xff);
								MyVar.mLpAmp[1] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00));

								// Request															
								MyVar.mFwdTx[2][0] += (data[index++] & 0xff);
								MyVar.mRevTx[2][0] += (data[index++] & 0xff);
								// Response											
								MyVar.mFwdRx[2][0] += (data[index++] & 0xff);
								MyVar.mRevRx[2][0] += (data[index++] & 0xff);
								MyVar.mCrcErr[2][0] += (data[index++] & 0xff);
								MyVar.mLpFwdLast[2] = (data[index++] & 0xff);
								MyVar.mLpRevLast[2] = (data[index++] & 0xff);
								MyVar.mLpSnrCnt[2] = (data[index++] & 0xff);
								MyVar.mLpDataCnt[2] = (data[index++] & 0xff);
								MyVar.mLpOverld[2] = (data[index++] & 0xff);
								MyVar.mLpAmp[2] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00));

								// Sixteen inputs follow from offset 48, five bytes each: a 32-bit
								// little-endian rpm and one logic byte, ending at offset 127.
								MyVar.mSnrRpm[0] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
												| ((data[index++] << 16) & 0xff0000)
												| ((data[index++] << 24) & 0xFF000000));
								// Logic bytes are stored unmasked apart from the 0xff sign
								// removal; the section conversion below XORs them with mSectLogic.
								MyVar.mSnrLogic[0] = (data[index++] & 0xff);
								MyVar.mSnrRpm[1] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
												| ((data[index++] << 16) & 0xff0000)
												| ((data[index++] << 24) & 0xFF000000));
								MyVar.mSnrLogic[1] = (data[index++] & 0xff);
								MyVar.mSnrRpm[2] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
												| ((data[index++] << 16) & 0xff0000)
												| ((data[index++] << 24) & 0xFF000000));
								MyVar.mSnrLogic[2] = (data[index++] & 0xff);
								MyVar.mSnrRpm[3] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
												| ((data[index++] << 16) & 0xff0000)
												| ((data[index++] << 24) & 0xFF000000));
								MyVar.mSnrLogic[3] = (data[index++] & 0xff);
								MyVar.mSnrRpm[4] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
												| ((data[index++] << 16) & 0xff0000)
												| ((data[index++] << 24) & 0xFF000000));
								MyVar.mSnrLogic[4] = (data[index++] & 0xff);
								MyVar.mSnrRpm[5] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
												| ((data[index++] << 16) & 0xff0000)
												| ((data[index++] << 24) & 0xFF000000));
								MyVar.mSnrLogic[5] = (data[index++] & 0xff);
								MyVar.mSnrRpm[6] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
												| ((data[index++] << 16) & 0xff0000)
												| ((data[index++] << 24) & 0xFF000000));
								MyVar.mSnrLogic[6] = (data[index++] & 0xff);
								MyVar.mSnrRpm[7] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
												| ((data[index++] << 16) & 0xff0000)
												| ((data[index++] << 24) & 0xFF000000));
								MyVar.mSnrLogic[7] = (data[index++] & 0xff);
								MyVar.mSnrRpm[8] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
												| ((data[index++] << 16) & 0xff0000)
												| ((data[index++] << 24) & 0xFF000000));
								// Inputs 8 and 9 have their logic byte XORed with 1, which flips
								// the low bit: 0 becomes 1, 1 becomes 0 and 2 becomes 3.
								MyVar.mSnrLogic[8] = ((data[index++] & 0xff) ^ 1);
								MyVar.mSnrRpm[9] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
												| ((data[index++] << 16) & 0xff0000)
												| ((data[index++] << 24) & 0xFF000000));
								MyVar.mSnrLogic[9] = ((data[index++] & 0xff) ^ 1);
								MyVar.mSnrRpm[10] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
												| ((data[index++] << 16) & 0xff0000)
												| ((data[index++] << 24) & 0xFF000000));
								MyVar.mSnrLogic[10] = (data[index++] & 0xff);
								MyVar.mSnrRpm[11] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
												| ((data[index++] << 16) & 0xff0000)
												| ((data[index++] << 24) & 0xFF000000));
								MyVar.mSnrLogic[11] = (data[index++] & 0xff);
								MyVar.mSnrRpm[12] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
												| ((data[index++] << 16) & 0xff0000)
												| ((data[index++] << 24) & 0xFF000000));
								MyVar.mSnrLogic[12] = (data[index++] & 0xff);
								MyVar.mSnrRpm[13] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
												| ((data[index++] << 16) & 0xff0000)
												| ((data[index++] << 24) & 0xFF000000));
								MyVar.mSnrLogic[13] = (data[index++] & 0xff);
								MyVar.mSnrRpm[14] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
												| ((data[index++] << 16) & 0xff0000)
												| ((data[index++] << 24) & 0xFF000000));
								MyVar.mSnrLogic[14] = (data[index++] & 0xff);
								MyVar.mSnrRpm[15] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
												| ((data[index++] << 16) & 0xff0000)
												| ((data[index++] << 24) & 0xFF000000));
								MyVar.mSnrLogic[15] = (data[index++] & 0xff);
								// Section Control Conversion
								if (!MyVar.mSectType) {
									// The reload check must come before the assignment because it
									// compares the new value with the state left by the previous
									// reply. Any change reloads both work delays from the seed
									// delays.
									if (MyVar.mSct[0] != (MyVar.mSnrLogic[3] ^ MyVar.mSectLogic)){
										MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
										MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
									}
									// Stored unconditionally, so the next reply compares against
									// this value.
									MyVar.mSct[0] = (MyVar.mSnrLogic[3] ^ MyVar.mSectLogic);
									
									if (MyVar.mSct[1] != (MyVar.mSnrLogic[2] ^ MyVar.mSectLogic)){
										MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
										MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
									}
									MyVar.mSct[1] = (MyVar.mSnrLogic[2] ^ MyVar.mSectLogic);

									if (MyVar.mSct[2] != (MyVar.mSnrLogic[1] ^ MyVar.mSectLogic)){
										MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
										MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
									}
									MyVar.mSct[2] = (MyVar.mSnrLogic[1] ^ MyVar.mSectLogic);

									if (MyVar.mSct[3] != (MyVar.mSnrLogic[0] ^ MyVar.mSectLogic)){
										MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
										MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
									}
									MyVar.mSct[3] = (MyVar.mSnrLogic[0] ^ MyVar.mSectLogic);

									if (MyVar.mSct[4] != (MyVar.mSnrLogic[7] ^ MyVar.mSectLogic)){
										MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
										MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
									}
									MyVar.mSct[4] = (MyVar.mSnrLogic[7] ^ MyVar.mSectLogic);
									
									if (MyVar.mSct[5] != (MyVar.mSnrLogic[6] ^ MyVar.mSectLogic)){
										MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
										MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
									}
									MyVar.mSct[5] = (MyVar.mSnrLogic[6] ^ MyVar.mSectLogic);

									if (MyVar.mSct[6] != (MyVar.mSnrLogic[5] ^ MyVar.mSectLogic)){
										MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
										MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
									}
									MyVar.mSct[6] = (MyVar.mSnrLogic[5] ^ MyVar.mSectLogic);

									if (MyVar.mSct[7] != (MyVar.mSnrLogic[4] ^ MyVar.mSectLogic)){
										MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
										MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
									}
									MyVar.mSct[7] = (MyVar.mSnrLogic[4] ^ MyVar.mSectLogic);

									if (MyVar.mSct[8] != (MyVar.mSnrLogic[11] ^ MyVar.mSectLogic)){
										MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
										MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
									}
									MyVar.mSct[8] = (MyVar.mSnrLogic[11] ^ MyVar.mSectLogic);

									if (MyVar.mSct[9] != (MyVar.mSnrLogic[10] ^ MyVar.mSectLogic)){
										MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
										MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
									}
									MyVar.mSct[9] = (MyVar.mSnrLogic[10] ^ MyVar.mSectLogic);
								} else {
									// With mSectType true, the rpm decides instead: below 1000 the
									// section is 1, otherwise 0, so rpm 999 gives 1 and 1000 gives
									// 0. Delays reload only on a 0-to-1 or 1-to-0 change; a
									// previous value other than 0 or 1, possible after XOR mode,
									// reloads nothing.
									if (MyVar.mSnrRpm[3] < 1000) {
										if (MyVar.mSct[0] == 0){
											MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
											MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
										}									
										MyVar.mSct[0] = 1;
									}
									else {
										if (MyVar.mSct[0] == 1){
											MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
											MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
										}									
										MyVar.mSct[0] = 0;
									}

									if (MyVar.mSnrRpm[2] < 1000) {
										if (MyVar.mSct[1] == 0){
											MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
											MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
										}									
										MyVar.mSct[1] = 1;
									}
									else {
										if (MyVar.mSct[1] == 1){
											MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
											MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
										}									
										MyVar.mSct[1] = 0;
									}

									if (MyVar.mSnrRpm[1] < 1000) {
										if (MyVar.mSct[2] == 0){
											MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
											MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
										}									
										MyVar.mSct[2] = 1;
									}
									else {
										if (MyVar.mSct[2] == 1){
											MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
											MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
										}									
										MyVar.mSct[2] = 0;
									}

									if (MyVar.mSnrRpm[0] < 1000) {
										if (MyVar.mSct[3] == 0){
											MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
											MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
										}									
										MyVar.mSct[3] = 1;
									}
									else {
										if (MyVar.mSct[3] == 1){
											MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
											MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
										}									
										MyVar.mSct[3] = 0;
									}

									if (MyVar.mSnrRpm[7] < 1000) {
										if (MyVar.mSct[4] == 0){
											MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
											MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
										}									
										MyVar.mSct[4] = 1;
									}
									else {
										if (MyVar.mSct[4] == 1){
											MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
											MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
										}									
										MyVar.mSct[4] = 0;
									}

									if (MyVar.mSnrRpm[6] < 1000) {
										if (MyVar.mSct[5] == 0){
											MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
											MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
										}									
										MyVar.mSct[5] = 1;
									}
									else {
										if (MyVar.mSct[5] == 1){
											MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
											MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
										}									
										MyVar.mSct[5] = 0;
									}

									if (MyVar.mSnrRpm[5] < 1000) {
										if (MyVar.mSct[6] == 0){
											MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
											MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
										}									
										MyVar.mSct[6] = 1;
									}
									else {
										if (MyVar.mSct[6] == 1){
											MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
											MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
										}									
										MyVar.mSct[6] = 0;
									}

									if (MyVar.mSnrRpm[4] < 1000) {
										if (MyVar.mSct[7] == 0){
											MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
											MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
										}									
										MyVar.mSct[7] = 1;
									}
									else {
										if (MyVar.mSct[7] == 1){
											MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
											MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
										}									
										MyVar.mSct[7] = 0;
									}

									if (MyVar.mSnrRpm[11] < 1000) {
										if (MyVar.mSct[8] == 0){
											MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
											MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
										}									
										MyVar.mSct[8] = 1;
									}
									else {
										if (MyVar.mSct[8] == 1){
											MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
											MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
										}									
										MyVar.mSct[8] = 0;
									}

									if (MyVar.mSnrRpm[10] < 1000) {
										if (MyVar.mSct[9] == 0){
											MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
											MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
										}									
										MyVar.mSct[9] = 1;
									}
									else {
										if (MyVar.mSct[9] == 1){
											MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
											MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
										}									
										MyVar.mSct[9] = 0;
									}
								}

								// per-sensor data of position 1
								snrCnt = (data[index++] & 0xff);
								// A count larger than the position's array ends decoding of this
								// message here. Fields already assigned stay, while later
								// positions, the settings block and both speeds keep their old
								// values. A count equal to the array length still fits, because
								// the loop runs while idx is less than the count.
								if (snrCnt > MyVar.mSnrSw[0].length)
									break;
								// mSnrCnt is updated only after the bound check, so it never
								// exceeds the array length.
								MyVar.mSnrCnt[0] = snrCnt;
								// Each sensor record is 29 bytes: three single bytes, seed count
								// 4, seed rate 4, three single bytes, time 4, two 16-bit values,
								// three single bytes and serial 4. For example, four sensors take
								// 1 + 4 × 29 = 117 bytes including the count byte.
								for (int idx = 0; idx < MyVar.mSnrCnt[0]; idx++) {
									MyVar.mSnrSw[0][idx] = (data[index++] & 0xff);
									MyVar.mSnrHw[0][idx] = (data[index++] & 0xff);
									MyVar.mType[0][idx] = (data[index++] & 0xff);
									MyVar.mSeedCnt[0][idx] = ((data[index++] & 0xff)
													| ((data[index++] << 8) & 0xff00)
													| ((data[index++] << 16) & 0xff0000)
													| ((data[index++] << 24) & 0xFF000000));
									// The 32-bit raw value is divided by 1000, so 12345 becomes
									// 12.345. The inner float cast happens before the division, so
									// raw values above about seven significant digits lose
									// precision.
									MyVar.mSeedRate[0][idx] = (float) ((float) ((data[index++] & 0xff)
													| ((data[index++] << 8) & 0xff00)
													| ((data[index++] << 16) & 0xff0000)
													| ((data[index++] << 24) & 0xFF000000)) / 1000.0);
									MyVar.mSnrVin[0][idx] = (data[index++] & 0xff);
									MyVar.mSnrTemp[0][idx] = (data[index++] & 0xff);
									MyVar.mSnrVreg[0][idx] = (data[index++] & 0xff);
									MyVar.mSnrTime[0][idx] = ((data[index++] & 0xff)
													| ((data[index++] << 8) & 0xff00)
													| ((data[index++] << 16) & 0xff0000)
													| ((data[index++] << 24) & 0xFF000000));
									MyVar.mSnrAtd1[0][idx] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00));
									MyVar.mSnrAtd2[0][idx] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00));
									MyVar.mEye1Level[0][idx] = (data[index++] & 0xff);
									MyVar.mEye2Level[0][idx] = (data[index++] & 0xff);
									MyVar.mLedLevel[0][idx] = (data[index++] & 0xff);
									MyVar.mSnrSerial[0][idx] = ((data[index++] & 0xff)
													| ((data[index++] << 8) & 0xff00)
													| ((data[index++] << 16) & 0xff0000)
													| ((data[index++] << 24) & 0xFF000000));
								}
								// per-sensor data of position 2
								snrCnt = (data[index++] & 0xff);
								// The second position's records follow directly after the first
								// position's last record, with the same 29-byte layout and the
								// same bound check.
								if (snrCnt > MyVar.mSnrSw[1].length)
									break;
								MyVar.mSnrCnt[1] = snrCnt;
								for (int idx = 0; idx < MyVar.mSnrCnt[1]; idx++) {
									MyVar.mSnrSw[1][idx] = (data[index++] & 0xff);
									MyVar.mSnrHw[1][idx] = (data[index++] & 0xff);
									MyVar.mType[1][idx] = (data[index++] & 0xff);
									MyVar.mSeedCnt[1][idx] = ((data[index++] & 0xff)
													| ((data[index++] << 8) & 0xff00)
													| ((data[index++] << 16) & 0xff0000)
													| ((data[index++] << 24) & 0xFF000000));
									MyVar.mSeedRate[1][idx] = (float) ((float) ((data[index++] & 0xff)
													| ((data[index++] << 8) & 0xff00)
													| ((data[index++] << 16) & 0xff0000)
													| ((data[index++] << 24) & 0xFF000000)) / 1000.0);
									MyVar.mSnrVin[1][idx] = (data[index++] & 0xff);
									MyVar.mSnrTemp[1][idx] = (data[index++] & 0xff);
									MyVar.mSnrVreg[1][idx] = (data[index++] & 0xff);
									MyVar.mSnrTime[1][idx] = ((data[index++] & 0xff)
													| ((data[index++] << 8) & 0xff00)
													| ((data[index++] << 16) & 0xff0000)
													| ((data[index++] << 24) & 0xFF000000));
									MyVar.mSnrAtd1[1][idx] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00));
									MyVar.mSnrAtd2[1][idx] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00));
									MyVar.mEye1Level[1][idx] = (data[index++] & 0xff);
									MyVar.mEye2Level[1][idx] = (data[index++] & 0xff);
									MyVar.mLedLevel[1][idx] = (data[index++] & 0xff);
									MyVar.mSnrSerial[1][idx] = ((data[index++] & 0xff)
													| ((data[index++] << 8) & 0xff00)
													| ((data[index++] << 16) & 0xff0000)
													| ((data[index++] << 24) & 0xFF000000));
								}
								// per-sensor data of position 3
								snrCnt = (data[index++] & 0xff);
								// Only the version 7 layout carries this third position.
								if (snrCnt > MyVar.mSnrSw[2].length)
									break;
								MyVar.mSnrCnt[2] = snrCnt;
								for (int idx = 0; idx < MyVar.mSnrCnt[2]; idx++) {
									MyVar.mSnrSw[2][idx] = (data[index++] & 0xff);
									MyVar.mSnrHw[2][idx] = (data[index++] & 0xff);
									MyVar.mType[2][idx] = (data[index++] & 0xff);
									MyVar.mSeedCnt[2][idx] = ((data[index++] & 0xff)
													| ((data[index++] << 8) & 0xff00)
													| ((data[index++] << 16) & 0xff0000)
													| ((data[index++] << 24) & 0xFF000000));
									MyVar.mSeedRate[2][idx] = (float) ((float) ((data[index++] & 0xff)
													| ((data[index++] << 8) & 0xff00)
													| ((data[index++] << 16) & 0xff0000)
													| ((data[index++] << 24) & 0xFF000000)) / 1000.0);
									MyVar.mSnrVin[2][idx] = (data[index++] & 0xff);
									MyVar.mSnrTemp[2][idx] = (data[index++] & 0xff);
									MyVar.mSnrVreg[2][idx] = (data[index++] & 0xff);
									MyVar.mSnrTime[2][idx] = ((data[index++] & 0xff)
													| ((data[index++] << 8) & 0xff00)
													| ((data[index++] << 16) & 0xff0000)
													| ((data[index++] << 24) & 0xFF000000));
									MyVar.mSnrAtd1[2][idx] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00));
									MyVar.mSnrAtd2[2][idx] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00));
									MyVar.mEye1Level[2][idx] = (data[index++] & 0xff);
									MyVar.mEye2Level[2][idx] = (data[index++] & 0xff);
									MyVar.mLedLevel[2][idx] = (data[index++] & 0xff);
									MyVar.mSnrSerial[2][idx] = ((data[index++] & 0xff)
													| ((data[index++] << 8) & 0xff00)
													| ((data[index++] << 16) & 0xff0000)
													| ((data[index++] << 24) & 0xFF000000));
								}
								// Body byte 3 is stored every time, whether or not the block below
								// is accepted.
								MyVar.mEcuCtrlBuf = (data[3] & 0xff);
								// settings block is only taken over when it answers our own control request
								if (MyVar.mEcuCtrl <= 0 || MyVar.mEcuCtrl == 2 || (data[3] & 0xff) != MyVar.mEcuCtrl)
									index += 86;
								else {
									// The block is skipped unless mEcuCtrl is positive, not 2, and
									// equal to body byte 3. The skip length of 86 equals the bytes
									// read here (3 + 20 + 2 + 4 + 3 + 4 + 24 + 8 + 1 + 16 + 1), so
									// mGndSpeed and mWheelSpeed are found at the same offset
									// either way.
									MyVar.mSens[0] = (data[index++] & 0xff);
									MyVar.mSens[1] = (data[index++] & 0xff);
									MyVar.mSens[2] = (data[index++] & 0xff);
									MyVar.mTowerSnrCnt[0][0] = (data[index++] & 0xff);
									MyVar.mTowerSnrCnt[0][1] = (data[index++] & 0xff);
									MyVar.mTowerSnrCnt[0][2] = (data[index++] & 0xff);
									MyVar.mTowerSnrCnt[0][3] = (data[index++] & 0xff);
									MyVar.mTowerSnrCnt[0][4] = (data[index++] & 0xff);
									MyVar.mTowerSnrCnt[0][5] = (data[index++] & 0xff);
									MyVar.mTowerSnrCnt[0][6] = (data[index++] & 0xff);
									MyVar.mTowerSnrCnt[0][7] = (data[index++] & 0xff);
									MyVar.mTowerSnrCnt[0][8] = (data[index++] & 0xff);
									MyVar.mTowerSnrCnt[0][9] = (data[index++] & 0xff);																	
									MyVar.mTowerSnrCnt[1][0] = (data[index++] & 0xff);
									MyVar.mTowerSnrCnt[1][1] = (data[index++] & 0xff);
									MyVar.mTowerSnrCnt[1][2] = (data[index++] & 0xff);
									MyVar.mTowerSnrCnt[1][3] = (data[index++] & 0xff);
									MyVar.mTowerSnrCnt[1][4] = (data[index++] & 0xff);
									MyVar.mTowerSnrCnt[1][5] = (data[index++] & 0xff);
									MyVar.mTowerSnrCnt[1][6] = (data[index++] & 0xff);
									MyVar.mTowerSnrCnt[1][7] = (data[index++] & 0xff);
									MyVar.mTowerSnrCnt[1][8] = (data[index++] & 0xff);
									MyVar.mTowerSnrCnt[1][9] = (data[index++] & 0xff);
									// Reads back the field the version 7 request sends in the same
									// relative order, as 16-bit little-endian.
									MyVar.mTestSpeed = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00));
									// Only the value 1 counts as true; any other byte, not just 0,
									// sets false.
									if ((data[index++] & 0xff) == 1)
										MyVar.mWsOn = true;
									else
										MyVar.mWsOn = false;
									if ((data[index++] & 0xff) == 1)
										MyVar.mExtWorkSrc = true;
									else
										MyVar.mExtWorkSrc = false;
									if ((data[index++] & 0xff) == 1)
										MyVar.mExtWorkEn = true;
									else
										MyVar.mExtWorkEn = false;
									if ((data[index++] & 0xff) == 1)
										MyVar.mPolarity = true;
									else
										MyVar.mPolarity = false;									
									
									// Accepting this block also changes mSectType and mSectLogic,
									// which the section conversion uses from the next reply on.
									MyVar.mSpdInstalled = (data[index++] & 0xff);
									if ((data[index++] & 0xff) == 1)
										MyVar.mSectType = true;
									else
										MyVar.mSectType = false;									
									MyVar.mSectLogic = (data[index++] & 0xff);
									// mSpdCal
									MyVar.mSpdCal = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
											| ((data[index++] << 16) & 0xff0000)
											| ((data[index++] << 24) & 0xFF000000));
									// The rate limits are rebuilt from four little-endian bytes,
									// the inverse of the shifts in the request builder.
									MyVar.mRateHi[0] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
											| ((data[index++] << 16) & 0xff0000)
											| ((data[index++] << 24) & 0xFF000000));
									MyVar.mRateHi[1] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
											| ((data[index++] << 16) & 0xff0000)
											| ((data[index++] << 24) & 0xFF000000));
									MyVar.mRateLo[0] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
											| ((data[index++] << 16) & 0xff0000)
											| ((data[index++] << 24) & 0xFF000000));
									MyVar.mRateLo[1] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
											| ((data[index++] << 16) & 0xff0000)
											| ((data[index++] << 24) & 0xFF000000));
									// Divided by 1E07, the inverse of the request-side scaling, so
									// 5000000 becomes 0.5.
									MyVar.mRateWiz[0] = (float) (((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
													| ((data[index++] << 16) & 0xff0000)
													| ((data[index++] << 24) & 0xFF000000)) / 1E07);
									MyVar.mRateWiz[1] = (float) (((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
													| ((data[index++] << 16) & 0xff0000)
													| ((data[index++] << 24) & 0xFF000000)) / 1E07);
									// New seed delays take effect in mWorkDelay only at the next
									// section state change.
									MyVar.mSeedDelay[0] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
											| ((data[index++] << 16) & 0xff0000) | ((data[index++] << 24) & 0xFF000000));
									MyVar.mSeedDelay[1] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
											| ((data[index++] << 16) & 0xff0000) | ((data[index++] << 24) & 0xFF000000));
									MyVar.mTDEnable = (data[index++] & 0xff);
									// Divided by 1000.0, so 1250 becomes 1.25.
									MyVar.mTDSenRate[0] = (float) (((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
													| ((data[index++] << 16) & 0xff0000)
													| ((data[index++] << 24) & 0xFF000000)) / 1000.0);
									MyVar.mTDSenRate[1] = (float) (((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
													| ((data[index++] << 16) & 0xff0000)
													| ((data[index++] << 24) & 0xFF000000)) / 1000.0);
									MyVar.mTDSenRate[2] = (float) (((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
													| ((data[index++] << 16) & 0xff0000)
													| ((data[index++] << 24) & 0xFF000000)) / 1000.0);
									MyVar.mTDSenRate[3] = (float) (((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
													| ((data[index++] << 16) & 0xff0000)
													| ((data[index++] << 24) & 0xFF000000)) / 1000.0);
									// Doubled on receipt to undo the halving applied when sending.
									MyVar.mLpInpCnt[2] = (data[index++] & 0xff) * 2;
								}																								
								// Ground and wheel speed are the last eight bytes, read after the
								// settings block whether it was accepted or skipped. A version 7
								// body with n sensors in total ends just before offset 225 + 29n;
								// with six sensors that is 399.
								MyVar.mGndSpeed = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00) | ((data[index++] << 16) & 0xff0000) | ((data[index++] << 24) & 0xFF000000));
								MyVar.mWheelSpeed = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00) | ((data[index++] << 16) & 0xff0000) | ((data[index++] << 24) & 0xFF000000));
								break;
							// Version 6 layout: like version 7 but with only two channel blocks
							// and two sensor positions, so the input table starts at offset 36.
							case 6:
								index++;
								// The fixed status fields at offsets 4 to 11 are decoded exactly
								// as in the version 7 case.
								MyVar.mEcuInVolt = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00));
								MyVar.mEcuTemp = (short) ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00));
								MyVar.mEcuRegVolt = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00));
								MyVar.mLpVersion[0] = (data[index++] & 0xff);
								MyVar.mEcuInit = (data[index++] & 0xff);
								// Request
								MyVar.mFwdTx[0][0] += (data[index++] & 0xff);
								MyVar.mRevTx[0][0] += (data[index++] & 0xff);
								// Response											
								MyVar.mFwdRx[0][0] += (data[index++] & 0xff);
								MyVar.mRevRx[0][0] += (data[index++] & 0xff);
								MyVar.mCrcErr[0][0] += (data[index++] & 0xff);
								MyVar.mLpFwdLast[0] = (data[index++] & 0xff);
								MyVar.mLpRevLast[0] = (data[index++] & 0xff);
								MyVar.mLpSnrCnt[0] = (data[index++] & 0xff);
								MyVar.mLpDataCnt[0] = (data[index++] & 0xff);
								MyVar.mLpOverld[0] = (data[index++] & 0xff);
								// The first 12-byte channel block spans offsets 12 to 23, and the
								// second spans 24 to 35.
								MyVar.mLpAmp[0] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00));
								// Request															
								MyVar.mFwdTx[1][0] += (data[index++] & 0xff);
								MyVar.mRevTx[1][0] += (data[index++] & 0xff);
								// Response											
								MyVar.mFwdRx[1][0] += (data[index++] & 0xff);
								MyVar.mRevRx[1][0] += (data[index++] & 0xff);
								MyVar.mCrcErr[1][0] += (data[index++] & 0xff);
								MyVar.mLpFwdLast[1] = (data[index++] & 0xff);
								MyVar.mLpRevLast[1] = (data[index++] & 0xff);
								MyVar.mLpSnrCnt[1] = (data[index++] & 0xff);
								MyVar.mLpDataCnt[1] = (data[index++] & 0xff);
								MyVar.mLpOverld[1] = (data[index++] & 0xff);
								MyVar.mLpAmp[1] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00));
								
								// Sixteen five-byte inputs from offset 36 to 115, with the same
								// inversion on inputs 8 and 9 as in version 7.
								MyVar.mSnrRpm[0] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
												| ((data[index++] << 16) & 0xff0000)
												| ((data[index++] << 24) & 0xFF000000));
								MyVar.mSnrLogic[0] = (data[index++] & 0xff);
								MyVar.mSnrRpm[1] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
												| ((data[index++] << 16) & 0xff0000)
												| ((data[index++] << 24) & 0xFF000000));
								MyVar.mSnrLogic[1] = (data[index++] & 0xff);
								MyVar.mSnrRpm[2] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
												| ((data[index++] << 16) & 0xff0000)
												| ((data[index++] << 24) & 0xFF000000));
								MyVar.mSnrLogic[2] = (data[index++] & 0xff);
								MyVar.mSnrRpm[3] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
												| ((data[index++] << 16) & 0xff0000)
												| ((data[index++] << 24) & 0xFF000000));
								MyVar.mSnrLogic[3] = (data[index++] & 0xff);
								MyVar.mSnrRpm[4] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
												| ((data[index++] << 16) & 0xff0000)
												| ((data[index++] << 24) & 0xFF000000));
								MyVar.mSnrLogic[4] = (data[index++] & 0xff);
								MyVar.mSnrRpm[5] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
												| ((data[index++] << 16) & 0xff0000)
												| ((data[index++] << 24) & 0xFF000000));
								MyVar.mSnrLogic[5] = (data[index++] & 0xff);
								MyVar.mSnrRpm[6] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
												| ((data[index++] << 16) & 0xff0000)
												| ((data[index++] << 24) & 0xFF000000));
								MyVar.mSnrLogic[6] = (data[index++] & 0xff);
								MyVar.mSnrRpm[7] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
												| ((data[index++] << 16) & 0xff0000)
												| ((data[index++] << 24) & 0xFF000000));
								MyVar.mSnrLogic[7] = (data[index++] & 0xff);
								MyVar.mSnrRpm[8] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
												| ((data[index++] << 16) & 0xff0000)
												| ((data[index++] << 24) & 0xFF000000));
								MyVar.mSnrLogic[8] = ((data[index++] & 0xff) ^ 1);
								MyVar.mSnrRpm[9] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
												| ((data[index++] << 16) & 0xff0000)
												| ((data[index++] << 24) & 0xFF000000));
								MyVar.mSnrLogic[9] = ((data[index++] & 0xff) ^ 1);
								MyVar.mSnrRpm[10] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
												| ((data[index++] << 16) & 0xff0000)
												| ((data[index++] << 24) & 0xFF000000));
								MyVar.mSnrLogic[10] = (data[index++] & 0xff);
								MyVar.mSnrRpm[11] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
												| ((data[index++] << 16) & 0xff0000)
												| ((data[index++] << 24) & 0xFF000000));
								MyVar.mSnrLogic[11] = (data[index++] & 0xff);
								MyVar.mSnrRpm[12] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
												| ((data[index++] << 16) & 0xff0000)
												| ((data[index++] << 24) & 0xFF000000));
								MyVar.mSnrLogic[12] = (data[index++] & 0xff);
								MyVar.mSnrRpm[13] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
												| ((data[index++] << 16) & 0xff0000)
												| ((data[index++] << 24) & 0xFF000000));
								MyVar.mSnrLogic[13] = (data[index++] & 0xff);
								MyVar.mSnrRpm[14] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
												| ((data[index++] << 16) & 0xff0000)
												| ((data[index++] << 24) & 0xFF000000));
								MyVar.mSnrLogic[14] = (data[index++] & 0xff);
								MyVar.mSnrRpm[15] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
												| ((data[index++] << 16) & 0xff0000)
												| ((data[index++] << 24) & 0xFF000000));
								MyVar.mSnrLogic[15] = (data[index++] & 0xff);
								// Section Control Conversion
								if (!MyVar.mSectType) {
									if (MyVar.mSct[0] != (MyVar.mSnrLogic[3] ^ MyVar.mSectLogic)){
										MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
										MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
									}
									MyVar.mSct[0] = (MyVar.mSnrLogic[3] ^ MyVar.mSectLogic);
									
									if (MyVar.mSct[1] != (MyVar.mSnrLogic[2] ^ MyVar.mSectLogic)){
										MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
										MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
									}
									MyVar.mSct[1] = (MyVar.mSnrLogic[2] ^ MyVar.mSectLogic);

									if (MyVar.mSct[2] != (MyVar.mSnrLogic[1] ^ MyVar.mSectLogic)){
										MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
										MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
									}
									MyVar.mSct[2] = (MyVar.mSnrLogic[1] ^ MyVar.mSectLogic);

									if (MyVar.mSct[3] != (MyVar.mSnrLogic[0] ^ MyVar.mSectLogic)){
										MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
										MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
									}
									MyVar.mSct[3] = (MyVar.mSnrLogic[0] ^ MyVar.mSectLogic);

									if (MyVar.mSct[4] != (MyVar.mSnrLogic[7] ^ MyVar.mSectLogic)){
										MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
										MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
									}
									MyVar.mSct[4] = (MyVar.mSnrLogic[7] ^ MyVar.mSectLogic);
									
									if (MyVar.mSct[5] != (MyVar.mSnrLogic[6] ^ MyVar.mSectLogic)){
										MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
										MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
									}
									MyVar.mSct[5] = (MyVar.mSnrLogic[6] ^ MyVar.mSectLogic);

									if (MyVar.mSct[6] != (MyVar.mSnrLogic[5] ^ MyVar.mSectLogic)){
										MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
										MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
									}
									MyVar.mSct[6] = (MyVar.mSnrLogic[5] ^ MyVar.mSectLogic);

									if (MyVar.mSct[7] != (MyVar.mSnrLogic[4] ^ MyVar.mSectLogic)){
										MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
										MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
									}
									MyVar.mSct[7] = (MyVar.mSnrLogic[4] ^ MyVar.mSectLogic);

									if (MyVar.mSct[8] != (MyVar.mSnrLogic[11] ^ MyVar.mSectLogic)){
										MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
										MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
									}
									MyVar.mSct[8] = (MyVar.mSnrLogic[11] ^ MyVar.mSectLogic);

									if (MyVar.mSct[9] != (MyVar.mSnrLogic[10] ^ MyVar.mSectLogic)){
										MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
										MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
									}
									MyVar.mSct[9] = (MyVar.mSnrLogic[10] ^ MyVar.mSectLogic);
								} else {
									// The rpm threshold and transition rule are the same as in the
									// version 7 branch.
									if (MyVar.mSnrRpm[3] < 1000) {
										if (MyVar.mSct[0] == 0){
											MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
											MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
										}									
										MyVar.mSct[0] = 1;
									}
									else {
										if (MyVar.mSct[0] == 1){
											MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
											MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
										}									
										MyVar.mSct[0] = 0;
									}

									if (MyVar.mSnrRpm[2] < 1000) {
										if (MyVar.mSct[1] == 0){
											MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
											MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
										}									
										MyVar.mSct[1] = 1;
									}
									else {
										if (MyVar.mSct[1] == 1){
											MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
											MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
										}									
										MyVar.mSct[1] = 0;
									}

									if (MyVar.mSnrRpm[1] < 1000) {
										if (MyVar.mSct[2] == 0){
											MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
											MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
										}									
										MyVar.mSct[2] = 1;
									}
									else {
										if (MyVar.mSct[2] == 1){
											MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
											MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
										}									
										MyVar.mSct[2] = 0;
									}

									if (MyVar.mSnrRpm[0] < 1000) {
										if (MyVar.mSct[3] == 0){
											MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
											MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
										}									
										MyVar.mSct[3] = 1;
									}
									else {
										if (MyVar.mSct[3] == 1){
											MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
											MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
										}									
										MyVar.mSct[3] = 0;
									}

									if (MyVar.mSnrRpm[7] < 1000) {
										if (MyVar.mSct[4] == 0){
											MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
											MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
										}									
										MyVar.mSct[4] = 1;
									}
									else {
										if (MyVar.mSct[4] == 1){
											MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
											MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
										}									
										MyVar.mSct[4] = 0;
									}

									if (MyVar.mSnrRpm[6] < 1000) {
										if (MyVar.mSct[5] == 0){
											MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
											MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
										}									
										MyVar.mSct[5] = 1;
									}
									else {
										if (MyVar.mSct[5] == 1){
											MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
											MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
										}									
										MyVar.mSct[5] = 0;
									}

									if (MyVar.mSnrRpm[5] < 1000) {
										if (MyVar.mSct[6] == 0){
											MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
											MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
										}									
										MyVar.mSct[6] = 1;
									}
									else {
										if (MyVar.mSct[6] == 1){
											MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
											MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
										}									
										MyVar.mSct[6] = 0;
									}

									if (MyVar.mSnrRpm[4] < 1000) {
										if (MyVar.mSct[7] == 0){
											MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
											MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
										}									
										MyVar.mSct[7] = 1;
									}
									else {
										if (MyVar.mSct[7] == 1){
											MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
											MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
										}									
										MyVar.mSct[7] = 0;
									}

									if (MyVar.mSnrRpm[11] < 1000) {
										if (MyVar.mSct[8] == 0){
											MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
											MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
										}									
										MyVar.mSct[8] = 1;
									}
									else {
										if (MyVar.mSct[8] == 1){
											MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
											MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
										}									
										MyVar.mSct[8] = 0;
									}

									if (MyVar.mSnrRpm[10] < 1000) {
										if (MyVar.mSct[9] == 0){
											MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
											MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
										}									
										MyVar.mSct[9] = 1;
									}
									else {
										if (MyVar.mSct[9] == 1){
											MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0];
											MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1];										
										}									
										MyVar.mSct[9] = 0;
									}
								}

								// per-sensor data of position 1
								snrCnt = (data[index++] & 0xff);
								// Same bound check as in version 7. With only two positions here,
								// failing it also leaves the settings block and both speeds
								// unread.
								if (snrCnt > MyVar.mSnrSw[0].length)
									break;
								MyVar.mSnrCnt[0] = snrCnt;
								// Same 29-byte record layout as in version 7.
								for (int idx = 0; idx < MyVar.mSnrCnt[0]; idx++) {
									MyVar.mSnrSw[0][idx] = (data[index++] & 0xff);
									MyVar.mSnrHw[0][idx] = (data[index++] & 0xff);
									MyVar.mType[0][idx] = (data[index++] & 0xff);
									MyVar.mSeedCnt[0][idx] = ((data[index++] & 0xff)
													| ((data[index++] << 8) & 0xff00)
													| ((data[index++] << 16) & 0xff0000)
													| ((data[index++] << 24) & 0xFF000000));
									// Same /1000 scaling as in version 7, with the same float
									// precision limit.
									MyVar.mSeedRate[0][idx] = (float) ((float) ((data[index++] & 0xff)
													| ((data[index++] << 8) & 0xff00)
													| ((data[index++] << 16) & 0xff0000)
													| ((data[index++] << 24) & 0xFF000000)) / 1000.0);
									MyVar.mSnrVin[0][idx] = (data[index++] & 0xff);
									MyVar.mSnrTemp[0][idx] = (data[index++] & 0xff);
									MyVar.mSnrVreg[0][idx] = (data[index++] & 0xff);
									MyVar.mSnrTime[0][idx] = ((data[index++] & 0xff)
													| ((data[index++] << 8) & 0xff00)
													| ((data[index++] << 16) & 0xff0000)
													| ((data[index++] << 24) & 0xFF000000));
									MyVar.mSnrAtd1[0][idx] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00));
									MyVar.mSnrAtd2[0][idx] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00));
									MyVar.mEye1Level[0][idx] = (data[index++] & 0xff);
									MyVar.mEye2Level[0][idx] = (data[index++] & 0xff);
									MyVar.mLedLevel[0][idx] = (data[index++] & 0xff);
									MyVar.mSnrSerial[0][idx] = ((data[index++] & 0xff)
													| ((data[index++] << 8) & 0xff00)
													| ((data[index++] << 16) & 0xff0000)
													| ((data[index++] << 24) & 0xFF000000));
								}
								// per-sensor data of position 2
								snrCnt = (data[index++] & 0xff);
								// The second and last sensor position in this layout.
								if (snrCnt > MyVar.mSnrSw[1].length)
									break;
								MyVar.mSnrCnt[1] = snrCnt;
								for (int idx = 0; idx < MyVar.mSnrCnt[1]; idx++) {
									MyVar.mSnrSw[1][idx] = (data[index++] & 0xff);
									MyVar.mSnrHw[1][idx] = (data[index++] & 0xff);
									MyVar.mType[1][idx] = (data[index++] & 0xff);
									MyVar.mSeedCnt[1][idx] = ((data[index++] & 0xff)
													| ((data[index++] << 8) & 0xff00)
													| ((data[index++] << 16) & 0xff0000)
													| ((data[index++] << 24) & 0xFF000000));
									MyVar.mSeedRate[1][idx] = (float) ((float) ((data[index++] & 0xff)
													| ((data[index++] << 8) & 0xff00)
													| ((data[index++] << 16) & 0xff0000)
													| ((data[index++] << 24) & 0xFF000000)) / 1000.0);
									MyVar.mSnrVin[1][idx] = (data[index++] & 0xff);
									MyVar.mSnrTemp[1][idx] = (data[index++] & 0xff);
									MyVar.mSnrVreg[1][idx] = (data[index++] & 0xff);
									MyVar.mSnrTime[1][idx] = ((data[index++] & 0xff)
													| ((data[index++] << 8) & 0xff00)
													| ((data[index++] << 16) & 0xff0000)
													| ((data[index++] << 24) & 0xFF000000));
									MyVar.mSnrAtd1[1][idx] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00));
									MyVar.mSnrAtd2[1][idx] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00));
									MyVar.mEye1Level[1][idx] = (data[index++] & 0xff);
									MyVar.mEye2Level[1][idx] = (data[index++] & 0xff);
									MyVar.mLedLevel[1][idx] = (data[index++] & 0xff);
									MyVar.mSnrSerial[1][idx] = ((data[index++] & 0xff)
													| ((data[index++] << 8) & 0xff00)
													| ((data[index++] << 16) & 0xff0000)
													| ((data[index++] << 24) & 0xFF000000));
								}
								// Stored every time, as in version 7, before the acceptance test
								// below.
								MyVar.mEcuCtrlBuf = (data[3] & 0xff);
								// settings block is only taken over when it answers our own control request
								if (MyVar.mEcuCtrl <= 0 || MyVar.mEcuCtrl == 2 || (data[3] & 0xff) != MyVar.mEcuCtrl)
									index += 63;
								else {
									// Accepted under the same mEcuCtrl test. This block is 63
									// bytes (2 + 10 + 2 + 10 + 2 + 2 + 4 + 3 + 4 + 24), matching
									// the skip length so the speeds line up.
									MyVar.mSens[0] = (data[index++] & 0xff);
									MyVar.mSens[1] = (data[index++] & 0xff);
									MyVar.mTowerSnrCnt[0][0] = (data[index++] & 0xff);
									MyVar.mTowerSnrCnt[0][1] = (data[index++] & 0xff);
									MyVar.mTowerSnrCnt[0][2] = (data[index++] & 0xff);
									MyVar.mTowerSnrCnt[0][3] = (data[index++] & 0xff);
									MyVar.mTowerSnrCnt[0][4] = (data[index++] & 0xff);
									MyVar.mTowerSnrCnt[0][5] = (data[index++] & 0xff);
									MyVar.mTowerSnrCnt[0][6] = (data[index++] & 0xff);
									MyVar.mTowerSnrCnt[0][7] = (data[index++] & 0xff);
									MyVar.mTowerSnrCnt[0][8] = (data[index++] & 0xff);
									MyVar.mTowerSnrCnt[0][9] = (data[index++] & 0xff);							
									// Two bytes after each tower row are stepped over, mirroring
									// the two zero bytes the version 6 request places there.
									index++; // skipped
									index++; // skipped
									MyVar.mTowerSnrCnt[1][0] = (data[index++] & 0xff);
									MyVar.mTowerSnrCnt[1][1] = (data[index++] & 0xff);
									MyVar.mTowerSnrCnt[1][2] = (data[index++] & 0xff);
									MyVar.mTowerSnrCnt[1][3] = (data[index++] & 0xff);
									MyVar.mTowerSnrCnt[1][4] = (data[index++] & 0xff);
									MyVar.mTowerSnrCnt[1][5] = (data[index++] & 0xff);
									MyVar.mTowerSnrCnt[1][6] = (data[index++] & 0xff);
									MyVar.mTowerSnrCnt[1][7] = (data[index++] & 0xff);
									MyVar.mTowerSnrCnt[1][8] = (data[index++] & 0xff);
									MyVar.mTowerSnrCnt[1][9] = (data[index++] & 0xff);
									index++; // skipped
									index++; // skipped
									// From here on, the order matches the version 6 request: test
									// speed, four flags, speed source, section type and logic,
									// then four 32-bit values.
									MyVar.mTestSpeed = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00));
									if ((data[index++] & 0xff) == 1)
										MyVar.mWsOn = true;
									else
										MyVar.mWsOn = false;
									if ((data[index++] & 0xff) == 1)
										MyVar.mExtWorkSrc = true;
									else
										MyVar.mExtWorkSrc = false;
									if ((data[index++] & 0xff) == 1)
										MyVar.mExtWorkEn = true;
									else
										MyVar.mExtWorkEn = false;
									if ((data[index++] & 0xff) == 1)
										MyVar.mPolarity = true;
									else
										MyVar.mPolarity = false;									
									
									MyVar.mSpdInstalled = (data[index++] & 0xff);
									if ((data[index++] & 0xff) == 1)
										MyVar.mSectType = true;
									else
										MyVar.mSectType = false;									
									MyVar.mSectLogic = (data[index++] & 0xff);
									// mSpdCal
									MyVar.mSpdCal = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
											| ((data[index++] << 16) & 0xff0000)
											| ((data[index++] << 24) & 0xFF000000));
									MyVar.mRateHi[0] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
											| ((data[index++] << 16) & 0xff0000)
											| ((data[index++] << 24) & 0xFF000000));
									MyVar.mRateHi[1] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
											| ((data[index++] << 16) & 0xff0000)
											| ((data[index++] << 24) & 0xFF000000));
									MyVar.mRateLo[0] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
											| ((data[index++] << 16) & 0xff0000)
											| ((data[index++] << 24) & 0xFF000000));
									MyVar.mRateLo[1] = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
											| ((data[index++] << 16) & 0xff0000)
											| ((data[index++] << 24) & 0xFF000000));
									// Same 1E07 scaling as on the request side.
									MyVar.mRateWiz[0] = (float) (((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
													| ((data[index++] << 16) & 0xff0000)
													| ((data[index++] << 24) & 0xFF000000)) / 1E07);
									MyVar.mRateWiz[1] = (float) (((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00)
													| ((data[index++] << 16) & 0xff0000)
													| ((data[index++] << 24) & 0xFF000000)) / 1E07);
								}																								
								// Speeds close the version 6 reply as in version 7. A version 6
								// body with n sensors in total ends just before offset 189 + 29n.
								MyVar.mGndSpeed = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00) | ((data[index++] << 16) & 0xff0000) | ((data[index++] << 24) & 0xFF000000));
								MyVar.mWheelSpeed = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00) | ((data[index++] << 16) & 0xff0000) | ((data[index++] << 24) & 0xFF000000));
								break;
							default:
								// Unknown layouts only refresh the status fields. Because
								// mLpVersion[0] is then neither 6 nor 7, the next request uses the
								// short fallback frame.
								index++;
								MyVar.mEcuInVolt = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00));
								MyVar.mEcuTemp = (short) ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00));
								MyVar.mEcuRegVolt = ((data[index++] & 0xff) | ((data[index++] << 8) & 0xff00));
								// Stored even in this case, so the next request layout follows
								// whatever version byte the device reported.
								MyVar.mLpVersion[0] = (data[index++] & 0xff);
								MyVar.mEcuInit = (data[index++] & 0xff);
							}
						}
						break;
				}
				break;
		}
	}
	
	/**
	 * Maps the state machine to 0 when configured and 4 otherwise. It does not reflect whether
	 * replies arrive; UsbClient tracks that.
	 */
	public int UpdateUsbConnectionImage(){
		if (DevStatus == STATUS_CONFIGURED)
			return 0;
		else 
			return 4;
	}
	
	/**
	 * MyVar and ftdid2xx, both read by the loop on its first pass, are assigned before the task is
	 * started at the end of the constructor.
	 */
	public UsbService(Context s) {
		Log.i(TAG, "Service Started");
		mMainAct = s;
		// Requires the app's application object to be a GlobalVariables; otherwise this cast
		// throws ClassCastException.
		MyVar = (GlobalVariables) mMainAct.getApplicationContext();
		
		try {
			// If getInstance throws, the exception is only printed and ftdid2xx stays null.
			ftdid2xx = D2xxManager.getInstance(s);
		} catch (D2xxManager.D2xxException ex) {
			ex.printStackTrace();
		}
		
		// Adds this vendor/product ID pair to the library's device table so createDeviceInfoList
		// can count such devices; a false result is only logged.
		if (!ftdid2xx.setVIDPID(1027, 0xada1))
			Log.i("ftdid2xx-java", "setVIDPID Error");
		
		// Watch for USB attach and detach events
		IntentFilter filter = new IntentFilter();
		// Both attach and detach are observed, but only detach changes state. Finding an attached
		// device is left to the polling loop's enumeration.
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		// The priority only affects ordering among receivers of ordered broadcasts.
		filter.setPriority(500);
		mMainAct.registerReceiver(mUsbReceiver, filter);

		// Start the USB polling task
		usbtask = new UsbTask();
		// From API level 11 on, the task runs on the thread pool executor, so its endless loop
		// does not hold the single serial executor that plain execute uses on those versions.
		if (Build.VERSION.SDK_INT >= 11)
			usbtask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			usbtask.execute();
	}
	
	/**
	 * Runs on the main thread. A detach sets DevStatus to DISCONNECT, so the next loop pass closes
	 * the open handle and enumerates again. The filter does not check which device was detached,
	 * so any USB detach has this effect.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				DevStatus = STATUS_DISCONNECT;
				// The toast uses the constructor's context rather than the one passed to
				// onReceive.
				Toast.makeText(mMainAct, "USB DETACHED...", Toast.LENGTH_SHORT).show();	
			}
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				// Attach only shows a message; the loop picks up the device on its next pass in
				// the disconnected state.
				Toast.makeText(mMainAct, "USB ATTACHED...", Toast.LENGTH_SHORT).show();				
			}
		}
	};
}
