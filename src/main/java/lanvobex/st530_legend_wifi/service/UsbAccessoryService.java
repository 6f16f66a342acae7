/*
 * Bridges an Android USB accessory link to the shared application state held in GlobalVariables.
 * The Context constructor registers a receiver for permission and detach broadcasts.
 * ResumeAccessory checks the first attached accessory's identity strings, then either opens it or
 * asks for permission, and the permission reply also leads to OpenAccessory. OpenAccessory starts
 * a reader thread that appends every received byte to the circular myrxdata buffer, and a writer
 * thread that sends an 8-byte UART configuration once and then polls with a 15-byte request, waits
 * for a length-prefixed reply and decodes it into MyVar. EcuComm reports recent success, and
 * DestroyAccessory clears READ_ENABLE so both loops stop before the streams are closed.
 */
package lanvobex.st530_legend_wifi.service;

import lanvobex.st530_legend_wifi.helper.GlobalVariables;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class UsbAccessoryService {
	
	private static final String TAG = "Usb_Accessory_Service";
	
	/* Message Controls */
	private static final int MAX_USB_BUF = 16384;
	/**
	 * Number of failed exchanges counted in the writer's local_timeout before EcuComm is cleared.
	 */
	private static final int USB_MSG_ERR_TOLERANCE = 10;

	/* Manufacturer, Model & Version must match those defined in Accessory */
	public static String ManufacturerString = "mManufacturer=FTDI";
	/**
	 * An accessory passes the model check when its toString() contains either model string; the
	 * manufacturer and version strings must also appear. These are public and non-final, so other
	 * code can change what is accepted.
	 */
	public static String ModelString1 = "mModel=FTDIUARTDemo";
	public static String ModelString2 = "mModel=Android Accessory FT312D";
	public static String VersionString = "mVersion=1.0";

	/**
	 * Both streams wrap this one descriptor. ResumeAccessory treats "both streams non-null" as
	 * already open, and CloseAccessory sets all three back to null.
	 */
	public ParcelFileDescriptor filedescriptor = null;
	public FileInputStream inputstream = null;
	public FileOutputStream outputstream = null;

	/**
	 * The PendingIntent and the receiver's IntentFilter both use this action, so they must stay
	 * equal for the permission reply to reach mUsbAccessoryReceiver.
	 */
	private static final String ACTION_USB_PERMISSION = "com.UARTLoopback.USB_PERMISSION";
	public PendingIntent mPermissionIntent;
	/**
	 * Set when requestPermission is issued and cleared when the reply arrives, so repeated
	 * ResumeAccessory calls raise only one request at a time.
	 */
	public boolean mPermissionRequestPending = false;

	public UsbManager usbmanager;
	public UsbAccessory usbaccessory;

	/**
	 * Outgoing frame buffer shared by SetConfig and the writer thread; only its first 8 (config)
	 * or 15 (request) bytes are ever written out.
	 */
	private byte[] mytx = new byte[MAX_USB_BUF];
	/**
	 * Scratch buffer for a single read, which takes at most 1024 bytes even though the array is
	 * larger.
	 */
	private byte[] myrx = new byte[MAX_USB_BUF];
	/**
	 * Reassembled reply; the reader stores each byte at writeIndex and wraps at MAX_USB_BUF, and
	 * each reply is expected to start at index 0 after readInputStreamWithTimeout resets
	 * writeIndex.
	 */
	private byte[] myrxdata = new byte[MAX_USB_BUF];

	/**
	 * Shared by both threads: the reader advances it as bytes arrive, and the writer resets it and
	 * polls it to learn how much of a reply has arrived.
	 */
	private volatile int writeIndex;
	private int readcount;
	/**
	 * False until the configuration frame has been written; DestroyAccessory clears it, so the
	 * next open sends the configuration again.
	 */
	private boolean setupflag;

	/**
	 * Set true by the writer after a good exchange, set false after USB_MSG_ERR_TOLERANCE failures
	 * and by CloseAccessory, and read by UpdateUsbConnectionImage.
	 */
	public boolean EcuComm = false;
	/**
	 * Loop condition for both threads; OpenAccessory starts threads only while it is false, so a
	 * second open does not start a second pair.
	 */
	public boolean READ_ENABLE = false;
	private Context mMainAct;
	
	/**
	 * Application object that supplies the outgoing mSens and mRowCnt values and receives every
	 * decoded reply field.
	 */
	protected GlobalVariables MyVar;
	public int current_iap_idx;

	/**
	 * Only the Context constructor sets usbmanager, mMainAct and MyVar, which ResumeAccessory and
	 * the threads use, so instances made here must not reach those methods.
	 */
	public UsbAccessoryService() {

	}

	/*
	 * Constructor: Allocate Resource and register broadcast receiver
	 */
	public UsbAccessoryService(Context context) {

		Log.i(TAG, "Service Started");
		
		mMainAct = context;
		// The cast requires the application's Application class to be GlobalVariables; any other
		// class throws ClassCastException here.
		MyVar = ((GlobalVariables)context.getApplicationContext());
		setupflag = false;
		
		usbmanager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		// The system sends this broadcast back with EXTRA_ACCESSORY and EXTRA_PERMISSION_GRANTED
		// once the user answers the permission request.
		mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);

		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
		filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
		// Permission replies and detach events arrive on the registering context's main thread and
		// are handled by mUsbAccessoryReceiver.
		context.registerReceiver(mUsbAccessoryReceiver, filter);
	}

	/*
	 * Load UART Configuration into Message
	 *  @param baud Baudrate
	 *  @param dataBits Databits 5/6/7/8
	 *  @param stopBits Stopbits 1/2
	 *  @param parity Even(1), Odd(2)
	 *  @param flowCTRL Flow Control
	 */
	public void SetConfig(int baud, byte dataBits, byte stopBits, byte parity, byte flowCTRL) {
		// Baud is packed little-endian into four bytes: 500000 is 0x0007A120, giving 0x20, 0xA1,
		// 0x07, 0x00, and the four settings bytes follow at indexes 4 to 7.
		mytx[0] = (byte) baud;
		mytx[1] = (byte) (baud >> 8);
		mytx[2] = (byte) (baud >> 16);
		mytx[3] = (byte) (baud >> 24);
		mytx[4] = dataBits;
		mytx[5] = stopBits;
		mytx[6] = parity;
		mytx[7] = flowCTRL;
		return;
	}

	/*
	 * Check Accessory & Get Permission
	 */
	public int ResumeAccessory() {
		
		Log.i(TAG, "Resume Accessory");
		
		// Return codes: 1 when already open or when an identity string does not match, 2 when no
		// accessory is listed, and 0 when the accessory was opened or permission was requested or
		// is still pending.
		if (inputstream != null && outputstream != null) return 1;
		
		UsbAccessory[] accessories = usbmanager.getAccessoryList();
		if (accessories == null) return 2;
		Toast.makeText(mMainAct, "Accessory Attached", Toast.LENGTH_SHORT).show();
		
		// Only the first accessory in the list is considered.
		UsbAccessory accessory = (accessories == null ? null : accessories[0]);
		if (accessory == null) return 0;
		
		// Identity checks are plain substring searches on the accessory's toString() text; the
		// first failing check shows a toast and returns 1.
		if (-1 == accessory.toString().indexOf(ManufacturerString)) {
			Toast.makeText(mMainAct, "Manufacturer is not matched!",Toast.LENGTH_SHORT).show();
			return 1;
		}
		if ((-1 == accessory.toString().indexOf(ModelString1)) && (-1 == accessory.toString().indexOf(ModelString2))) {
			Toast.makeText(mMainAct, "Model is not matched!", Toast.LENGTH_SHORT)
					.show();
			return 1;
		}
		if (-1 == accessory.toString().indexOf(VersionString)) {
			Toast.makeText(mMainAct, "Version is not matched!",Toast.LENGTH_SHORT).show();
			return 1;
		}

		Toast.makeText(mMainAct, "Manufacturer, Model & Version are matched!", Toast.LENGTH_SHORT).show();

		// With permission already granted the accessory opens right away; otherwise OpenAccessory
		// runs later from the receiver when the grant broadcast arrives.
		if (usbmanager.hasPermission(accessory)) {
			OpenAccessory(accessory);
		} else {
			// Inside the receiver's onReceive, "this" is this same receiver object, so both places
			// hold one lock while reading or changing mPermissionRequestPending.
			synchronized (mUsbAccessoryReceiver) {
				if (!mPermissionRequestPending) {
					Toast.makeText(mMainAct, "Request USB Permission", Toast.LENGTH_SHORT).show();
					usbmanager.requestPermission(accessory, mPermissionIntent);
					mPermissionRequestPending = true;
				}
			}
		}
		return 0;
	}

	/*
	 * Stop read thread and release accessory
	 */
	public void DestroyAccessory() {
		Log.i(TAG, "Destroy Accessory");
		// Clearing READ_ENABLE ends both thread loops at their next check, and clearing setupflag
		// makes the next open resend the configuration.
		READ_ENABLE = false;
		setupflag = false;
		
		/* Give thread time to exit before releasing resource */
		try {
			// The threads are not joined; this short pause only lets a loop that is between
			// iterations see READ_ENABLE false, so a sleeping or reading thread can still run
			// after the streams are nulled, which is why both threads null-check the streams.
			Thread.sleep(10);
		} catch (Exception e) {
		};
		CloseAccessory();
	}

	/*
	 * Start Read & Write threads
	 */
	public void OpenAccessory(UsbAccessory accessory) {
		Log.i(TAG, "Open Accessory");
		
		/* Allocate Resources */
		filedescriptor = usbmanager.openAccessory(accessory);
		// When openAccessory returns null, no state changes and no threads start, so the caller
		// sees the accessory as still closed.
		if (filedescriptor != null) {
			usbaccessory = accessory;
			FileDescriptor fd = filedescriptor.getFileDescriptor();
			// Input and output share the single descriptor from openAccessory.
			outputstream = new FileOutputStream(fd);
			inputstream = new FileInputStream(fd);
			/* If allocation succeeded, start read and write thread */
			if (inputstream != null && outputstream != null && !READ_ENABLE) {
				// READ_ENABLE is set before start() so neither loop exits at once, and the guard
				// keeps a second call, for example from both ResumeAccessory and the grant
				// broadcast, from starting duplicate threads.
				READ_ENABLE = true;
				readThread = new read_thread();
				readThread.start();
				writeThread = new write_thread();
				writeThread.start();
				// EcuComm stays false until the writer completes an exchange.
				EcuComm = false;
			}
		}
		return;
	}

	/*
	 * Terminate Read & Write threads & Release Accessory Resources
	 */
	private void CloseAccessory() {
		Log.i(TAG, "Close Accessory");
		try {
			// Each close has its own try, so a failure on one still lets the others be attempted;
			// the exceptions are ignored.
			if (filedescriptor != null) {
				filedescriptor.close();
			}
		} catch (IOException e) {
		}

		try {
			if (inputstream != null) {
				inputstream.close();
			}
		} catch (IOException e) {
		}

		try {
			if (outputstream != null) {
				outputstream.close();
			}
		} catch (IOException e) {
		}

		// Nulling the references makes ResumeAccessory treat the accessory as closed and makes
		// both threads skip I/O.
		filedescriptor = null;
		inputstream = null;
		outputstream = null;
		EcuComm = false;

		return;
	}

	/*
	 * UART Read thread
	 */
	public read_thread readThread;

	/**
	 * Runs at maximum priority, copying raw bytes into myrxdata without framing; message
	 * boundaries are found only by readInputStreamWithTimeout.
	 */
	private class read_thread extends Thread {

		private read_thread() {
			setPriority(Thread.MAX_PRIORITY);
		}

		public void run() {
			int i;
			while (READ_ENABLE) /* Exit Condition: See DestroyAccessory Function */
			{
				try {
					FileInputStream in = inputstream;	// a detach may clear the field meanwhile
					if (in != null) {
						// A return of zero or less, such as -1 at end of stream, copies nothing
						// and the loop simply reads again.
						readcount = in.read(myrx, 0, 1024);
						if (readcount > 0) {
							for (i = 0; i < readcount; i++) {
								/* Load Byte received through USB Accessory into Message Buffer */
								myrxdata[writeIndex] = myrx[i];
								writeIndex++;
								// Wraps the index: at 10999 the increment gives 11000, and the
								// modulo brings it back to 0, so a longer stream overwrites the
								// start of the buffer.
								writeIndex %= MAX_USB_BUF;
							}
						}
					}
				} catch (IOException e) {
					// A read error is logged and the loop keeps going while READ_ENABLE is still
					// set.
					Log.e(TAG,"Msg Rx Error");
				}
			}
			Log.i(TAG,"Exit Rx Thread");
			
			return;
		}
	}

	/* LP Write thread */
	public write_thread writeThread;

	/**
	 * Drives the exchange: a one-time config frame, then a request, a wait for the reply,
	 * decoding, and status tracking, repeated until READ_ENABLE is cleared.
	 */
	private class write_thread extends Thread {

		private write_thread() {
			setPriority(Thread.MAX_PRIORITY);
		}

		public void run() {
			int local_timeout=0;
			int mytx_len=0;
			
			try {
				// Waits 2 s after opening before sending the first configuration frame.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				Log.e(TAG,"Thread Failed to Sleep");
			}
			
			while (READ_ENABLE) {
				/* STH04 Initialization Sequence: Call Once */
				if (setupflag == false ) {
					// Sends 500000 baud, 8 data bits, 1 stop bit, parity 0 and flow control 0 as 8
					// bytes. setupflag becomes true whenever no exception is thrown, even if
					// outputstream was null and nothing was written.
					SetConfig(500000, (byte) 8, (byte) 1, (byte) 0, (byte) 0); //Set UART to 500k bps, i.e. UART Baudrate for STH04 NG1.5
                    try
                    {
                    	FileOutputStream out = outputstream;	// a detach may clear the field meanwhile
                    	if(out != null) {
                    		out.write(mytx, 0, 8);
                    	}
                    	Log.i(TAG,"UART Init");
                    	setupflag = true;
                    }
                    catch (IOException e)
                    {
                    	Log.e(TAG,"UART Init TX Error");
                        // A failed configuration write counts toward local_timeout and is retried
                        // on the next pass after the pause below.
                        local_timeout ++;
                    }
                    
                    try {
        				// The 2.5 s pause follows every configuration attempt, whether it
        				// succeeded or not.
        				Thread.sleep(2500);
        			} catch (InterruptedException e) {
        				Log.e(TAG,"Thread Failed to Sleep");
        			}
                 }
                 else
                 {                 	
            	    /* STH04 Toolbar Data Acquisition Sequence */
                 	//Copy Data in proper order for Tx to STH04 NG1.5
                	mytx[0]=GlobalVariables.USB_DATA;
	                // Bytes 1 and 2 are placeholders here; they are overwritten with the frame
	                // length a few steps later.
	                mytx[1]=0x00;
	                mytx[2]=0x00;
	                mytx[3]=(byte)0xFF;
	                mytx[4]=GlobalVariables.USB_DATA;
	                mytx[5]=(byte)0xFF;
	                mytx[6]=0x0A;
	                mytx[7]=0;	//packet position 7
	                // The casts keep only the low 8 bits of each mSens and mRowCnt value.
	                mytx[8]=(byte)MyVar.mSens[0];
	                mytx[9]=(byte)MyVar.mSens[1];
	                mytx[10]=(byte)MyVar.mSens[2];
	                mytx[11]=(byte)MyVar.mRowCnt[0];
	                mytx[12]=(byte)MyVar.mRowCnt[1];
	                mytx[13]=(byte)MyVar.mRowCnt[2];	//packet position 13
	                
	                /* Calc & Load Checksum */
	                mytx_len = 14;
	                // The length 14 is written little-endian as 0x0E, 0x00 and counts bytes 0 to
	                // 13, excluding the checksum byte at index 14.
	                mytx[1] = (byte)(mytx_len);
	                mytx[2] = (byte)(mytx_len >> 8);
	                mytx[14] =0;	     //clear the checksum
	                
	                //Checksum summed as signed bytes; the byte sum wraps to 8 bits
	                for (mytx_len=8;mytx_len<(14-1);mytx_len++) {
	                	// The loop covers indexes 8 to 12 only. For example, bytes 100, 100, 100,
	                	// 0, 0 sum to 300, which is stored as 44.
	                	mytx[14] += mytx[mytx_len];
	                }
                    
	                try
	                {
	                	FileOutputStream out = outputstream;	// a detach may clear the field meanwhile
	                	if(out != null) {
	                		// 15 bytes: the 14-byte frame plus the checksum.
	                		out.write(mytx, 0, 15);
	                	}
	                	Log.i(TAG, "STH04 Tx Toolbar Msg " + 15 + " bytes");
	                	// The helper resets writeIndex to 0 so the reply fills myrxdata from its
	                	// start, then returns the size declared in the reply header, or -1.
	                	mytx_len = readInputStreamWithTimeout(6500);	 //Wait up to 6.5 s for the STH04 NG1.5 response
	                	// A size of 1 to 3, like -1, is counted as a failed exchange.
	                	if(mytx_len > 3) {
	                		Log.i(TAG,"Process Msg " + mytx_len + " bytes");
	                		UpdateToolbarVarViaUsb(myrxdata); //process the received message
	                		// Any reply larger than 3 resets the failure count, even if the
	                		// decoder later finds a checksum mismatch and changes nothing.
	                		local_timeout = 0;
	                	}
                		else {
                			Log.i(TAG,"Failed to Rx Msg " + mytx_len + " bytes");
                			local_timeout ++;
                		}
	                }
	                catch (IOException e)
	                {
	                	Log.e(TAG,"STH04 Data TX Error");
	                    local_timeout ++;
	                }
	                
	                try {
	    				// 500 ms between polls, so one cycle takes at least 0.5 s and up to about
	    				// 7 s when the reply times out.
	    				Thread.sleep(500);
	    			} catch (InterruptedException e) {
	    				Log.e(TAG,"Thread Failed to Sleep");
	    			}
                 }
                	
                 /* STH04 Communication Status */
                 if (local_timeout == 0) {
                 	// local_timeout is also still 0 after a configuration write that succeeded, so
                 	// EcuComm becomes true before the first reply.
                 	EcuComm = true;
                 	Log.i(TAG,"Ecu Communicating well");
                 }
                 else if (local_timeout >= USB_MSG_ERR_TOLERANCE) {
                     EcuComm = false;
                     Log.i(TAG,"Ecu Fails to Communicate");
                     // Resetting the counter to 1 rather than 0 keeps EcuComm from turning true
                     // until a real success, and it takes nine more failures to report the failure
                     // again.
                     local_timeout = 1;
                 }
            }
            // The link is closed: no exchange counts as communicating any more.
            EcuComm = false;
            
            Log.i(TAG,"Exit Tx Thread");
            
            return;
        }
    }
	                
	/**
	 * Maps EcuComm to a status code: 0 while communicating and 4 otherwise.
	 */
	public int UpdateUsbConnectionImage()    
	{
		if(EcuComm) {
       		return 0;
       	}
       	else {
       		return 4;
       	}
	}

	/* Handle Broadcast receiver for Accessory */
	private final BroadcastReceiver mUsbAccessoryReceiver = new BroadcastReceiver() {
		// Handles the permission reply and detach; an attach broadcast passes the filter but
		// reaches only the final log, and opening then happens through ResumeAccessory.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbAccessory accessory = intent
							.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						Toast.makeText(mMainAct, "Allow USB Permission",Toast.LENGTH_SHORT).show();
						// Opens the accessory carried in the broadcast extra, which starts the
						// threads if they are not already running.
						OpenAccessory(accessory);
					} else {
						Toast.makeText(mMainAct, "Deny USB Permission",Toast.LENGTH_SHORT).show();
						Log.d("LED", "permission denied for accessory "	+ accessory);
					}
					// Cleared whatever the answer was, so a later ResumeAccessory can ask again
					// after a denial.
					mPermissionRequestPending = false;
				}
			} else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
				// Detach stops both threads and closes the descriptor and streams.
				DestroyAccessory();
			} else {
				Log.d("LED", "....");
			}
		}
	};
	
	/**
     * Read response from input stream and provide timeout checking
     * @param timeout: timeout in msec
     * @return message size, or -1 in case of timeout or size error
     */
    private int readInputStreamWithTimeout(int timeout){
    	// Busy-waits without sleeping, checking writeIndex until the reply is complete or the
    	// deadline passes.
    	long deadline = System.currentTimeMillis() + timeout;
    	writeIndex = 0;
    	int msg_size;
    	
    	while(System.currentTimeMillis() < deadline) {
    		// At least three bytes are needed: a type byte followed by a little-endian size.
    		if (writeIndex >= 3) {
    			// Example: header bytes 0x58, 0x2C, 0x01 give 0x012C = 300; masking with 0xFF00
    			// removes the sign extension of the high byte.
    			msg_size =  (myrxdata[1] & 0xFF) | ((myrxdata[2] << 8) & 0xFF00);
    			// A size of 0, or one that could not fit the buffer, fails at once instead of
    			// waiting for the timeout.
    			if ((msg_size <= 0) || (msg_size >= MAX_USB_BUF)) {
    				Log.e(TAG,"Msg Size Error");
    				return -1;
    			}
    			 			
    			// The reply is complete once the header and the size bytes have arrived: a size of
    			// 300 needs writeIndex of at least 303. The size, not the total length, is
    			// returned.
    			if (writeIndex >= (msg_size + 3)) { 
    				Log.i(TAG,"Rx'd Message: " + (myrxdata[0] & 0xFF) + " Size: " + msg_size + " bytes" );
    				return msg_size;
    			}
    		}
    	}
    	Log.e(TAG,"Timeout Reading Msg Stream" );
        return -1;
    }
    
    /*
     * Copy Data collected from Toolbar thru USB
     */
    private void UpdateToolbarVarViaUsb(byte[] data)
    {
    	int i;
    	int msg_chksum=0, calc_chksum=0;
    	int msg_size=0;
    	    	
    	// Dispatches on the unsigned type byte; data is always the full myrxdata array, and types
    	// other than 0 and 0x58 are ignored.
    	switch ((data[0] & 0xFF)) {
    	case 00: //Take data inputted at position 7 of ack packet
    		// A type-0 frame sets mIAPflag to 1 only when bytes 7 and 8 are 0 and 1, byte 14 is at
    		// least 1, mIAPflag is 0 or at least 5, and mPermission is set.
    		if (((data[7] & 0xFF) == 0) && ((data[8] & 0xFF) == 1) ) {
    			if ( (data[14] & 0xFF) >= 1 ) {
    				if (MyVar.mFileService.mIAPflag == 0 || MyVar.mFileService.mIAPflag >= 5) {
    					if(MyVar.mFileService.mPermission) MyVar.mFileService.mIAPflag = 1;	//IAP Trigger
    				}
    			}
    		}
    		break;	
    	case GlobalVariables.USB_DATA:
	    	// This length comes from bytes 4 and 5, not from the bytes 1 and 2 that
	    	// readInputStreamWithTimeout used to decide the reply was complete.
	    	msg_size = (data[4]&0xFF) | ((data[5] << 8) & 0xFF00);
	    	// Makes sure the checksum byte at msg_size + 2 lies inside data before any indexing.
	    	if (msg_size + 2 >= data.length) {
	    		Log.e(TAG,"Msg Size Error");
	    		break;
	    	}
	    				
	    	//check checksum
	    	calc_chksum=0;
	    	// Sums bytes 6 through msg_size + 1 as unsigned values. Example: msg_size 8 and bytes
	    	// 0x08, 0x10, 0x20, 0xD0 sum to 0x108, which masks to 0x08 and must equal data[10].
	    	for(i=6;i<msg_size+2;i++) {
	    		calc_chksum+=(data[i] & 0xFF);
	    	}
	    	calc_chksum = (calc_chksum & 0xFF);		//Using 8-bit.
	    			
	    	msg_chksum=(data[msg_size+2] & 0xFF);
	    	if(msg_chksum == calc_chksum) { 
	    		Log.i(TAG,"Processed Toolbar Msg: " + (data[0] & 0xFF) + " Size: " + msg_size + " bytes" );
	    				
	    		// The full decode starts at index 6, so mLpVersion[0] always receives this 0x08
	    		// byte.
	    		if((data[6] & 0xFF) == GlobalVariables.ECU_VERSION) {
	    			i=6;
	    			MyVar.mLpVersion[0] = (data[i++]& 0xFF);
		    		// Each i++ is evaluated left to right, so the first byte read is the low byte
		    		// of these 16-bit values.
		    		MyVar.mEcuInVolt = ((data[i++]& 0xFF))|(((data[i++]&0xFF) << 8)&0xFF00);
		    		// The short cast applies before the offset: bytes 0x4B, 0x00 give 75 - 50 =
		    		// 25, and a raw value of 0x8000 or more becomes negative first.
		    		MyVar.mEcuTemp = (short)(((data[i++]& 0xFF))|(((data[i++] & 0xFF)<<8)&0xFF00))-50; //offset applied
		    		MyVar.mEcuRegVolt = ((data[i++]& 0xFF))|(((data[i++] & 0xFF)<<8)&0xFF00);
		    		// These five counters are added to, so they accumulate across replies, while
		    		// the fields after them are replaced.
		    		MyVar.mFwdTx[0][0] += (data[i++]& 0xFF);
		    		MyVar.mRevTx[0][0] += (data[i++]& 0xFF);
		    		MyVar.mFwdRx[0][0] += (data[i++]& 0xFF);
		    		MyVar.mRevRx[0][0] += (data[i++]& 0xFF);
		    		MyVar.mCrcErr[0][0] += (data[i++]& 0xFF);
		    		MyVar.mLpFwdLast[0] = (data[i++]& 0xFF);
		    		MyVar.mLpRevLast[0] = (data[i++]& 0xFF);
		    		MyVar.mLpSnrCnt[0] = (data[i++]& 0xFF);
		    		MyVar.mLpDataCnt[0] = (data[i++]& 0xFF);
		    		MyVar.mLpOverld[0] = (data[i++]& 0xFF);
		    		MyVar.mLpAmp[0] = (data[i++] & 0xFF) | ((data[i++] << 8) & 0xFF00) ;
		    		
		    		
		    		// Each of the three blocks is 12 bytes: five counters, five single-byte fields
		    		// and a 16-bit value. They start at offsets 13, 25 and 37.
		    		MyVar.mFwdTx[1][0] += (data[i++]& 0xFF);
		    		MyVar.mRevTx[1][0] += (data[i++]& 0xFF);
		    		MyVar.mFwdRx[1][0] += (data[i++]& 0xFF);
		    		MyVar.mRevRx[1][0] += (data[i++]& 0xFF);
		    		MyVar.mCrcErr[1][0] += (data[i++]& 0xFF);
		    		MyVar.mLpFwdLast[1] = (data[i++]& 0xFF);
		    		MyVar.mLpRevLast[1] = (data[i++]& 0xFF);
		    		MyVar.mLpSnrCnt[1] = (data[i++]& 0xFF);
		    		MyVar.mLpDataCnt[1] = (data[i++]& 0xFF);
		    		MyVar.mLpOverld[1] = (data[i++]& 0xFF);
		    		MyVar.mLpAmp[1] = (data[i++]& 0xFF) | (((data[i++] & 0xFF)<<8) & 0xFF00);
		    		
		    		MyVar.mFwdTx[2][0] += (data[i++]& 0xFF);
		    		MyVar.mRevTx[2][0] += (data[i++]& 0xFF);
		    		MyVar.mFwdRx[2][0] += (data[i++]& 0xFF);
		    		MyVar.mRevRx[2][0] += (data[i++]& 0xFF);
		    		MyVar.mCrcErr[2][0] += (data[i++]& 0xFF);
		    		MyVar.mLpFwdLast[2] = (data[i++]& 0xFF);
		    		MyVar.mLpRevLast[2] = (data[i++]& 0xFF);
		    		MyVar.mLpSnrCnt[2] = (data[i++]& 0xFF);
		    		MyVar.mLpDataCnt[2] = (data[i++]& 0xFF);
		    		MyVar.mLpOverld[2] = (data[i++]& 0xFF);
		    		MyVar.mLpAmp[2] = (data[i++]& 0xFF) | (((data[i++] & 0xFF)<<8) & 0xFF00);
		    		
		    		
		    		// Sixteen entries from offset 49, each a 4-byte little-endian rpm followed by
		    		// one logic byte, ending at offset 128.
		    		MyVar.mSnrRpm[0] = (data[i++]& 0xFF) | (((data[i++] & 0xFF)<<8) & 0xFF00) | (((data[i++] & 0xFF)<<16) & 0xFF0000) | (((data[i++] & 0xFF)<<24) & 0xFF000000);
		    		MyVar.mSnrLogic[0] = (data[i++] & 0xFF);
		    		MyVar.mSnrRpm[1] = (data[i++]& 0xFF) | (((data[i++] & 0xFF)<<8) & 0xFF00) | (((data[i++] & 0xFF)<<16) & 0xFF0000) | (((data[i++] & 0xFF)<<24) & 0xFF000000);
		    		MyVar.mSnrLogic[1] = (data[i++] & 0xFF);
		    		MyVar.mSnrRpm[2] = (data[i++]& 0xFF) | (((data[i++] & 0xFF)<<8) & 0xFF00) | (((data[i++] & 0xFF)<<16) & 0xFF0000) | (((data[i++] & 0xFF)<<24) & 0xFF000000);
		    		MyVar.mSnrLogic[2] = (data[i++] & 0xFF);
		    		MyVar.mSnrRpm[3] = (data[i++]& 0xFF) | (((data[i++] & 0xFF)<<8) & 0xFF00) | (((data[i++] & 0xFF)<<16) & 0xFF0000) | (((data[i++] & 0xFF)<<24) & 0xFF000000);
		    		MyVar.mSnrLogic[3] = (data[i++] & 0xFF);
		    		MyVar.mSnrRpm[4] = (data[i++]& 0xFF) | (((data[i++] & 0xFF)<<8) & 0xFF00) | (((data[i++] & 0xFF)<<16) & 0xFF0000) | (((data[i++] & 0xFF)<<24) & 0xFF000000);
		    		MyVar.mSnrLogic[4] = (data[i++] & 0xFF);
		    		MyVar.mSnrRpm[5] = (data[i++]& 0xFF) | (((data[i++] & 0xFF)<<8) & 0xFF00) | (((data[i++] & 0xFF)<<16) & 0xFF0000) | (((data[i++] & 0xFF)<<24) & 0xFF000000);
		    		MyVar.mSnrLogic[5] = (data[i++] & 0xFF);
		    		MyVar.mSnrRpm[6] = (data[i++]& 0xFF) | (((data[i++] & 0xFF)<<8) & 0xFF00) | (((data[i++] & 0xFF)<<16) & 0xFF0000) | (((data[i++] & 0xFF)<<24) & 0xFF000000);
		    		MyVar.mSnrLogic[6] = (data[i++] & 0xFF);
		    		MyVar.mSnrRpm[7] = (data[i++]& 0xFF) | (((data[i++] & 0xFF)<<8) & 0xFF00) | (((data[i++] & 0xFF)<<16) & 0xFF0000) | (((data[i++] & 0xFF)<<24) & 0xFF000000);
		    		MyVar.mSnrLogic[7] = (data[i++] & 0xFF);
		    		MyVar.mSnrRpm[8] = (data[i++]& 0xFF) | (((data[i++] & 0xFF)<<8) & 0xFF00) | (((data[i++] & 0xFF)<<16) & 0xFF0000) | (((data[i++] & 0xFF)<<24) & 0xFF000000);
		    		MyVar.mSnrLogic[8] = (data[i++] & 0xFF)^1; //invert sensor logic
		    		MyVar.mSnrRpm[9] = (data[i++]& 0xFF) | (((data[i++] & 0xFF)<<8) & 0xFF00) | (((data[i++] & 0xFF)<<16) & 0xFF0000) | (((data[i++] & 0xFF)<<24) & 0xFF000000);
		    		MyVar.mSnrLogic[9] = (data[i++] & 0xFF)^1; //invert sensor logic
		    		MyVar.mSnrRpm[10] = (data[i++]& 0xFF) | (((data[i++] & 0xFF)<<8) & 0xFF00) | (((data[i++] & 0xFF)<<16) & 0xFF0000) | (((data[i++] & 0xFF)<<24) & 0xFF000000);
		    		MyVar.mSnrLogic[10] = (data[i++] & 0xFF);
		    		MyVar.mSnrRpm[11] = (data[i++]& 0xFF) | (((data[i++] & 0xFF)<<8) & 0xFF00) | (((data[i++] & 0xFF)<<16) & 0xFF0000) | (((data[i++] & 0xFF)<<24) & 0xFF000000);
		    		MyVar.mSnrLogic[11] = (data[i++] & 0xFF);
		    		MyVar.mSnrRpm[12] = (data[i++]& 0xFF) | (((data[i++] & 0xFF)<<8) & 0xFF00) | (((data[i++] & 0xFF)<<16) & 0xFF0000) | (((data[i++] & 0xFF)<<24) & 0xFF000000);
		    		MyVar.mSnrLogic[12] = (data[i++] & 0xFF);
		    		MyVar.mSnrRpm[13] = (data[i++]& 0xFF) | (((data[i++] & 0xFF)<<8) & 0xFF00) | (((data[i++] & 0xFF)<<16) & 0xFF0000) | (((data[i++] & 0xFF)<<24) & 0xFF000000);
		    		MyVar.mSnrLogic[13] = (data[i++] & 0xFF);
		    		MyVar.mSnrRpm[14] = (data[i++]& 0xFF) | (((data[i++] & 0xFF)<<8) & 0xFF00) | (((data[i++] & 0xFF)<<16) & 0xFF0000) | (((data[i++] & 0xFF)<<24) & 0xFF000000);
		    		MyVar.mSnrLogic[14] = (data[i++] & 0xFF);
		    		MyVar.mSnrRpm[15] = (data[i++]& 0xFF) | (((data[i++] & 0xFF)<<8) & 0xFF00) | (((data[i++] & 0xFF)<<16) & 0xFF0000) | (((data[i++] & 0xFF)<<24) & 0xFF000000);
		    		MyVar.mSnrLogic[15] = (data[i++] & 0xFF);
		    		
		    		
		    		//Copy Logic States & Delayed Seeds from tool bar
		    		//check vs current seedbox types & perform variable assignment
		    		if (MyVar.mSectType == 0)	{		//Disabled. Everything is set to 0/OFF
		    			// Both rows of mSct are cleared; mWorkDelay is left unchanged in this
		    			// mode.
		    			MyVar.mSct[0][0] = 0; MyVar.mSct[0][1] = 0; MyVar.mSct[0][2] = 0; MyVar.mSct[0][3] = 0; //First 4 sensors - LHS
		    			MyVar.mSct[0][4] = 0; MyVar.mSct[0][5] = 0; MyVar.mSct[0][6] = 0; MyVar.mSct[0][7] = 0; //M/Mid 4 sensors
		    			MyVar.mSct[0][8] = 0; MyVar.mSct[0][9] = 0; MyVar.mSct[0][10] = 0; MyVar.mSct[0][11] = 0;	//Last 4 sensors - RHS
		    			MyVar.mSct[1][0] = 0; MyVar.mSct[1][1] = 0; MyVar.mSct[1][2] = 0; MyVar.mSct[1][3] = 0; //First 4 sensors - LHS
		    			MyVar.mSct[1][4] = 0; MyVar.mSct[1][5] = 0; MyVar.mSct[1][6] = 0; MyVar.mSct[1][7] = 0; //M/Mid 4 sensors
		    			MyVar.mSct[1][8] = 0; MyVar.mSct[1][9] = 0; MyVar.mSct[1][10] = 0; MyVar.mSct[1][11] = 0;	//Last 4 sensors - RHS
		    		}
		    		else if (MyVar.mSectType == 1)	//Sectional. Nothing to do here
		    			;
		    		else if (MyVar.mSectType == 2)	{	//Matrix
	    				// Each section takes a sensor's logic XOR mSectLogic, with sensors
	    				// reversed within groups: sections 0-3 use sensors 3,2,1,0, sections 4-7
	    				// use 7,6,5,4, and sections 8-11 use 11,10,12,15. Any change from row 0
	    				// reloads both mWorkDelay entries from mSeedDelay, and both rows get the
	    				// new value.
	    				if(MyVar.mSct[0][0] != (MyVar.mSnrLogic[3]^MyVar.mSectLogic))	{ MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0]; MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1]; }
		    			MyVar.mSct[0][0] = MyVar.mSct[1][0] = MyVar.mSnrLogic[3]^MyVar.mSectLogic;	//First 4 sensors - LHS
	    				if(MyVar.mSct[0][1] != (MyVar.mSnrLogic[2]^MyVar.mSectLogic))	{ MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0]; MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1]; }
		    			MyVar.mSct[0][1] = MyVar.mSct[1][1] = MyVar.mSnrLogic[2]^MyVar.mSectLogic;
	    				if(MyVar.mSct[0][2] != (MyVar.mSnrLogic[1]^MyVar.mSectLogic))	{ MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0]; MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1]; }
		    			MyVar.mSct[0][2] = MyVar.mSct[1][2] = MyVar.mSnrLogic[1]^MyVar.mSectLogic;
	    				if(MyVar.mSct[0][3] != (MyVar.mSnrLogic[0]^MyVar.mSectLogic))	{ MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0]; MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1]; }
		    			MyVar.mSct[0][3] = MyVar.mSct[1][3] = MyVar.mSnrLogic[0]^MyVar.mSectLogic;
	    				if(MyVar.mSct[0][4] != (MyVar.mSnrLogic[7]^MyVar.mSectLogic))	{ MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0]; MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1]; }
		    			MyVar.mSct[0][4] = MyVar.mSct[1][4] = MyVar.mSnrLogic[7]^MyVar.mSectLogic;	//M/Mid 4 sensors
	    				if(MyVar.mSct[0][5] != (MyVar.mSnrLogic[6]^MyVar.mSectLogic))	{ MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0]; MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1]; }
		    			MyVar.mSct[0][5] = MyVar.mSct[1][5] = MyVar.mSnrLogic[6]^MyVar.mSectLogic;
	    				if(MyVar.mSct[0][6] != (MyVar.mSnrLogic[5]^MyVar.mSectLogic))	{ MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0]; MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1]; }
		    			MyVar.mSct[0][6] = MyVar.mSct[1][6] = MyVar.mSnrLogic[5]^MyVar.mSectLogic;
	    				if(MyVar.mSct[0][7] != (MyVar.mSnrLogic[4]^MyVar.mSectLogic))	{ MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0]; MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1]; }
		    			MyVar.mSct[0][7] = MyVar.mSct[1][7] = MyVar.mSnrLogic[4]^MyVar.mSectLogic;
	    				if(MyVar.mSct[0][8] != (MyVar.mSnrLogic[11]^MyVar.mSectLogic))	{ MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0]; MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1]; }
		    			MyVar.mSct[0][8] = MyVar.mSct[1][8] = MyVar.mSnrLogic[11]^MyVar.mSectLogic;	//Last 4 sensors - RHS
	    				if(MyVar.mSct[0][9] != (MyVar.mSnrLogic[10]^MyVar.mSectLogic))	{ MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0]; MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1]; }	
		    			MyVar.mSct[0][9] = MyVar.mSct[1][9] = MyVar.mSnrLogic[10]^MyVar.mSectLogic;
		    			if(MyVar.mSct[0][10] != (MyVar.mSnrLogic[12]^MyVar.mSectLogic))	{ MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0]; MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1]; }
		    			MyVar.mSct[0][10] = MyVar.mSct[1][10] = MyVar.mSnrLogic[12]^MyVar.mSectLogic;
		    			if(MyVar.mSct[0][11] != (MyVar.mSnrLogic[15]^MyVar.mSectLogic))	{ MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0]; MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1]; }
		    			MyVar.mSct[0][11] = MyVar.mSct[1][11] = MyVar.mSnrLogic[15]^MyVar.mSectLogic;	    			
		    		}
		    		else if (MyVar.mSectType == 3)	{		//Step
	    				//a section is set on when its rpm input is below 1000
		    			if(MyVar.mSnrRpm[3] < GlobalVariables.SECT_RPM_OFF) {
		    				if(MyVar.mSct[0][0] == 0) { MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0]; MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1]; }
		    				MyVar.mSct[0][0] = MyVar.mSct[1][0] = 1;
		    			}
		    			else {
		    				if(MyVar.mSct[0][0] == 1) { MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0]; MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1]; }
		    				MyVar.mSct[0][0] = MyVar.mSct[1][0] = 0;
		    			}
		    			if(MyVar.mSnrRpm[2] < GlobalVariables.SECT_RPM_OFF) {
		    				if(MyVar.mSct[0][1] == 0) { MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0]; MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1]; }	
		    				MyVar.mSct[0][1] = MyVar.mSct[1][1] = 1;
		    			}
		    			else {
		    				if(MyVar.mSct[0][1] == 1) { MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0]; MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1]; }	
		    				MyVar.mSct[0][1] = MyVar.mSct[1][1] = 0;
		    			}
		    			if(MyVar.mSnrRpm[1] < GlobalVariables.SECT_RPM_OFF) {
		    				if(MyVar.mSct[0][2] == 0) { MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0]; MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1]; }		
		    				MyVar.mSct[0][2] = MyVar.mSct[1][2] = 1;
		    			}
		    			else {
		    				if(MyVar.mSct[0][2] == 1) { MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0]; MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1]; }		
		    				MyVar.mSct[0][2] = MyVar.mSct[1][2] = 0;
		    			}
		    			if(MyVar.mSnrRpm[0] < GlobalVariables.SECT_RPM_OFF) {
		    				if(MyVar.mSct[0][3] == 0) { MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0]; MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1]; }		
		    				MyVar.mSct[0][3] = MyVar.mSct[1][3] = 1;
		    			}
		    			else {
		    				if(MyVar.mSct[0][3] == 1) { MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0]; MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1]; }		
		    				MyVar.mSct[0][3] = MyVar.mSct[1][3] = 0;
		    			}
		    			if(MyVar.mSnrRpm[7] < GlobalVariables.SECT_RPM_OFF) {
		    				if(MyVar.mSct[0][4] == 0) { MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0]; MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1]; }		
		    				MyVar.mSct[0][4] = MyVar.mSct[1][4] = 1;
		    			}
		    			else {
		    				if(MyVar.mSct[0][4] == 1) { MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0]; MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1]; }		
		    				MyVar.mSct[0][4] = MyVar.mSct[1][4] = 0;
		    			}
		    			if(MyVar.mSnrRpm[6] < GlobalVariables.SECT_RPM_OFF) {
		    				if(MyVar.mSct[0][5] == 0) { MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0]; MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1]; }		
		    				MyVar.mSct[0][5] = MyVar.mSct[1][5] = 1;
		    			}
		    			else {
		    				if(MyVar.mSct[0][5] == 1) { MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0]; MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1]; }		
		    				MyVar.mSct[0][5] = MyVar.mSct[1][5] = 0;
		    			}
		    			if(MyVar.mSnrRpm[5] < GlobalVariables.SECT_RPM_OFF) {
		    				if(MyVar.mSct[0][6] == 0) { MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0]; MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1]; }	
		    				MyVar.mSct[0][6] = MyVar.mSct[1][6] = 1;
		    			}
		    			else {
		    				if(MyVar.mSct[0][6] == 1) { MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0]; MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1]; }	
		    				MyVar.mSct[0][6] = MyVar.mSct[1][6] = 0;
		    			}
		    			if(MyVar.mSnrRpm[4] < GlobalVariables.SECT_RPM_OFF) {	
		    				if(MyVar.mSct[0][7] == 0) { MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0]; MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1]; }		
		    				MyVar.mSct[0][7] = MyVar.mSct[1][7] = 1;
		    			}
		    			else {
		    				if(MyVar.mSct[0][7] == 1) { MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0]; MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1]; }		
		    				MyVar.mSct[0][7] = MyVar.mSct[1][7] = 0;
		    			}
		    			if(MyVar.mSnrRpm[11] < GlobalVariables.SECT_RPM_OFF) {
		    				if(MyVar.mSct[0][8] == 0) { MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0]; MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1]; } 	
		    				MyVar.mSct[0][8] = MyVar.mSct[1][8] = 1;
		    			}
		    			else {
		    				if(MyVar.mSct[0][8] == 1) { MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0]; MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1]; } 	
		    				MyVar.mSct[0][8] = MyVar.mSct[1][8] = 0;
		    			}
		    			if(MyVar.mSnrRpm[10] < GlobalVariables.SECT_RPM_OFF) {
		    				if(MyVar.mSct[0][9] == 0) { MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0]; MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1]; }		
		    				MyVar.mSct[0][9] = MyVar.mSct[1][9] = 1;
		    			}
		    			else {
		    				if(MyVar.mSct[0][9] == 1) { MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0]; MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1]; }		
		    				MyVar.mSct[0][9] = MyVar.mSct[1][9] = 0;
		    			}
		    			if(MyVar.mSnrRpm[12] < GlobalVariables.SECT_RPM_OFF) {
		    				if(MyVar.mSct[0][10] == 0) { MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0]; MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1]; }		
		    				MyVar.mSct[0][10] = MyVar.mSct[1][10] = 1;
		    			}
		    			else {
		    				if(MyVar.mSct[0][10] == 1) { MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0]; MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1]; }		
		    				MyVar.mSct[0][10] = MyVar.mSct[1][10] = 0;
		    			}
		    			if(MyVar.mSnrRpm[15] < GlobalVariables.SECT_RPM_OFF) {
		    				if(MyVar.mSct[0][11] == 0) { MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0]; MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1]; }		
		    				MyVar.mSct[0][11] = MyVar.mSct[1][11] = 1;
		    			}
		    			else {
		    				if(MyVar.mSct[0][11] == 1) { MyVar.mWorkDelay[0] = MyVar.mSeedDelay[0]; MyVar.mWorkDelay[1] = MyVar.mSeedDelay[1]; }		
		    				MyVar.mSct[0][11] = MyVar.mSct[1][11] = 0;
		    			}
		    		}
		    		
		    		// i is 129 here: 7 header bytes from offset 6, three 12-byte blocks and
		    		// sixteen 5-byte rpm entries.
		    		if ( MyVar.mLpType[0] == 1 ) MyVar.mSnrCnt[0] = (data[i++]& 0xFF)/2;	//LP type 1 reports twice the sensor count
		    		else MyVar.mSnrCnt[0] = (data[i++]& 0xFF);		
		    		// Clamps the count so the per-sensor arrays are never indexed past their
		    		// length.
		    		if (MyVar.mSnrCnt[0] > MyVar.mSnrSw[0].length) MyVar.mSnrCnt[0] = MyVar.mSnrSw[0].length;
		    		// A standard record is 29 bytes and a type-1 record 58; the loop stops early
		    		// when the next record would not fit in data.
		    		for (int j=0;j<MyVar.mSnrCnt[0] && i + (MyVar.mLpType[0] == 1 ? 58 : 29) < data.length;j++) {
		    			MyVar.mSnrSw[0][j] = (data[i++]& 0xFF);
			    		MyVar.mSnrHw[0][j] = (data[i++]& 0xFF);
			    		MyVar.mType[0][j] = (data[i++]& 0xFF);
			    		MyVar.mSeedCnt[0][j] = (data[i++]& 0xFF)|(((data[i++]& 0xFF)<<8)&0xFF00)|(((data[i++]& 0xFF)<<16)&0xFF0000)|(((data[i++]& 0xFF)<<24)&0xFF000000);
			    		// The 32-bit rate is divided by 1000, so 12500 becomes 12.5.
			    		MyVar.mSeedRate[0][j] = (float)((data[i++]& 0xFF)|(((data[i++]& 0xFF)<<8)&0xFF00)|(((data[i++]& 0xFF)<<16)&0xFF0000)|(((data[i++]& 0xFF)<<24)&0xFF000000))/1000;
			    		MyVar.mSnrVin[0][j] = (data[i++]& 0xFF);
			    		MyVar.mSnrTemp[0][j] = (data[i++]& 0xFF);
			    		MyVar.mSnrVreg[0][j] = (data[i++]& 0xFF);
			    		MyVar.mSnrTime[0][j] = (data[i++]& 0xFF)|(((data[i++]& 0xFF)<<8)&0xFF00)|(((data[i++]& 0xFF)<<16)&0xFF0000)|(((data[i++]& 0xFF)<<24)&0xFF000000);
			    		MyVar.mSnrAtd1[0][j] = (data[i++]& 0xFF)|(((data[i++]& 0xFF)<<8)&0xFF00);
			    		MyVar.mSnrAtd2[0][j] = (data[i++]& 0xFF)|(((data[i++]& 0xFF)<<8)&0xFF00);
			    		MyVar.mEye1Level[0][j] = (data[i++]& 0xFF);
			    		MyVar.mEye2Level[0][j] = (data[i++]& 0xFF);
			    		MyVar.mLedLevel[0][j] = (data[i++]& 0xFF);
			    		MyVar.mSnrSerial[0][j] = (data[i++]& 0xFF)|(((data[i++]& 0xFF)<<8)&0xFF00)|(((data[i++]& 0xFF)<<16)&0xFF0000)|(((data[i++]& 0xFF)<<24)&0xFF000000);
			    		
			    		if ( MyVar.mLpType[0] == 1 ) { 
			    			i+=3; //STH shall collect spinning seed inputs for seed counts & rate calculations
			    			// For type 1, the second count and rate are added to the ones just
			    			// read, so these fields hold the sum from both halves of the 58-byte
			    			// record.
			    			MyVar.mSeedCnt[0][j] += (data[i++]& 0xFF)|(((data[i++]& 0xFF)<<8)&0xFF00)|(((data[i++]& 0xFF)<<16)&0xFF0000)|(((data[i++]& 0xFF)<<24)&0xFF000000);
				    		MyVar.mSeedRate[0][j] += (float)((data[i++]& 0xFF)|(((data[i++]& 0xFF)<<8)&0xFF00)|(((data[i++]& 0xFF)<<16)&0xFF0000)|(((data[i++]& 0xFF)<<24)&0xFF000000))/1000;
				    		i+=18; //skip the remaining bytes of this sensor
			    		}
		    		}
		    		// The next group starts right after the records actually read above, so its
		    		// offset depends on the earlier counts and types.
		    		if ( MyVar.mLpType[1] == 1 ) MyVar.mSnrCnt[1] = (data[i++]& 0xFF)/2;	//LP type 1 reports twice the sensor count
		    		else MyVar.mSnrCnt[1] = (data[i++]& 0xFF);		
		    		if (MyVar.mSnrCnt[1] > MyVar.mSnrSw[1].length) MyVar.mSnrCnt[1] = MyVar.mSnrSw[1].length;
		    		for (int j=0;j<MyVar.mSnrCnt[1] && i + (MyVar.mLpType[1] == 1 ? 58 : 29) < data.length;j++) {
		    			MyVar.mSnrSw[1][j] = (data[i++]& 0xFF);
			    		MyVar.mSnrHw[1][j] = (data[i++]& 0xFF);
			    		MyVar.mType[1][j] = (data[i++]& 0xFF);
			    		MyVar.mSeedCnt[1][j] = (data[i++]& 0xFF)|(((data[i++]& 0xFF)<<8)&0xFF00)|(((data[i++]& 0xFF)<<16)&0xFF0000)|(((data[i++]& 0xFF)<<24)&0xFF000000);
			    		MyVar.mSeedRate[1][j] = (float)((data[i++]& 0xFF)|(((data[i++]& 0xFF)<<8)&0xFF00)|(((data[i++]& 0xFF)<<16)&0xFF0000)|(((data[i++]& 0xFF)<<24)&0xFF000000))/1000;
			    		MyVar.mSnrVin[1][j] = (data[i++]& 0xFF);
			    		MyVar.mSnrTemp[1][j] = (data[i++]& 0xFF);
			    		MyVar.mSnrVreg[1][j] = (data[i++]& 0xFF);
			    		MyVar.mSnrTime[1][j] = (data[i++]& 0xFF)|(((data[i++]& 0xFF)<<8)&0xFF00)|(((data[i++]& 0xFF)<<16)&0xFF0000)|(((data[i++]& 0xFF)<<24)&0xFF000000);
			    		MyVar.mSnrAtd1[1][j] = (data[i++]& 0xFF)|(((data[i++]& 0xFF)<<8)&0xFF00);
			    		MyVar.mSnrAtd2[1][j] = (data[i++]& 0xFF)|(((data[i++]& 0xFF)<<8)&0xFF00);
			    		MyVar.mEye1Level[1][j] = (data[i++]& 0xFF);
			    		MyVar.mEye2Level[1][j] = (data[i++]& 0xFF);
			    		MyVar.mLedLevel[1][j] = (data[i++]& 0xFF);
			    		MyVar.mSnrSerial[1][j] = (data[i++]& 0xFF)|(((data[i++]& 0xFF)<<8)&0xFF00)|(((data[i++]& 0xFF)<<16)&0xFF0000)|(((data[i++]& 0xFF)<<24)&0xFF000000);
			    		
			    		if ( MyVar.mLpType[1] == 1 ) {
			    			i+=3; //STH shall collect spinning seed inputs for seed counts & rate calculations
			    			MyVar.mSeedCnt[1][j] += (data[i++]& 0xFF)|(((data[i++]& 0xFF)<<8)&0xFF00)|(((data[i++]& 0xFF)<<16)&0xFF0000)|(((data[i++]& 0xFF)<<24)&0xFF000000);
				    		MyVar.mSeedRate[1][j] += (float)((data[i++]& 0xFF)|(((data[i++]& 0xFF)<<8)&0xFF00)|(((data[i++]& 0xFF)<<16)&0xFF0000)|(((data[i++]& 0xFF)<<24)&0xFF000000))/1000;
				    		i+=18; //skip the remaining bytes of this sensor
			    		}
		    		}
		    		// The third group follows the same layout, starting where the second group's
		    		// records ended.
		    		if ( MyVar.mLpType[2] == 1 ) MyVar.mSnrCnt[2] = (data[i++]& 0xFF)/2;	//LP type 1 reports twice the sensor count
		    		else MyVar.mSnrCnt[2] = (data[i++]& 0xFF);		
		    		if (MyVar.mSnrCnt[2] > MyVar.mSnrSw[2].length) MyVar.mSnrCnt[2] = MyVar.mSnrSw[2].length;
		    		for (int j=0;j<MyVar.mSnrCnt[2] && i + (MyVar.mLpType[2] == 1 ? 58 : 29) < data.length;j++) {
		    			MyVar.mSnrSw[2][j] = (data[i++]& 0xFF);
			    		MyVar.mSnrHw[2][j] = (data[i++]& 0xFF);
			    		MyVar.mType[2][j] = (data[i++]& 0xFF);
			    		MyVar.mSeedCnt[2][j] = (data[i++]& 0xFF)|(((data[i++]& 0xFF)<<8)&0xFF00)|(((data[i++]& 0xFF)<<16)&0xFF0000)|(((data[i++]& 0xFF)<<24)&0xFF000000);
			    		MyVar.mSeedRate[2][j] = (float)((data[i++]& 0xFF)|(((data[i++]& 0xFF)<<8)&0xFF00)|(((data[i++]& 0xFF)<<16)&0xFF0000)|(((data[i++]& 0xFF)<<24)&0xFF000000))/1000;
			    		MyVar.mSnrVin[2][j] = (data[i++]& 0xFF);
			    		MyVar.mSnrTemp[2][j] = (data[i++]& 0xFF);
			    		MyVar.mSnrVreg[2][j] = (data[i++]& 0xFF);
			    		MyVar.mSnrTime[2][j] = (data[i++]& 0xFF)|(((data[i++]& 0xFF)<<8)&0xFF00)|(((data[i++]& 0xFF)<<16)&0xFF0000)|(((data[i++]& 0xFF)<<24)&0xFF000000);
			    		MyVar.mSnrAtd1[2][j] = (data[i++]& 0xFF)|(((data[i++]& 0xFF)<<8)&0xFF00);
			    		MyVar.mSnrAtd2[2][j] = (data[i++]& 0xFF)|(((data[i++]& 0xFF)<<8)&0xFF00);
			    		MyVar.mEye1Level[2][j] = (data[i++]& 0xFF);
			    		MyVar.mEye2Level[2][j] = (data[i++]& 0xFF);
			    		MyVar.mLedLevel[2][j] = (data[i++]& 0xFF);
			    		MyVar.mSnrSerial[2][j] = (data[i++]& 0xFF)|(((data[i++]& 0xFF)<<8)&0xFF00)|(((data[i++]& 0xFF)<<16)&0xFF0000)|(((data[i++]& 0xFF)<<24)&0xFF000000);
			    		
			    		if ( MyVar.mLpType[2] == 1 ) {
			    			i+=3; //STH shall collect spinning seed inputs for seed counts & rate calculations
			    			MyVar.mSeedCnt[2][j] += (data[i++]& 0xFF)|(((data[i++]& 0xFF)<<8)&0xFF00)|(((data[i++]& 0xFF)<<16)&0xFF0000)|(((data[i++]& 0xFF)<<24)&0xFF000000);
				    		MyVar.mSeedRate[2][j] += (float)((data[i++]& 0xFF)|(((data[i++]& 0xFF)<<8)&0xFF00)|(((data[i++]& 0xFF)<<16)&0xFF0000)|(((data[i++]& 0xFF)<<24)&0xFF000000))/1000;
				    		i+=18; //skip the remaining bytes of this sensor
			    		}
		    		}
	    		}	//end of if data[6]==0x08
	    		else {
	    			// A checksum-valid frame whose byte 6 is not 0x08 sets the trigger whenever
	    			// mPermission is set, without the mIAPflag range check used for type 0.
	    			if(MyVar.mFileService.mPermission) MyVar.mFileService.mIAPflag = 1;	//IAP Trigger
	    		}
	    	}
	    	else {
	    		// On a mismatch only this log is written and MyVar is unchanged.
	    		Log.i(TAG,"CRC Error: " + calc_chksum + " Calc vs " + (data[msg_size + 2] & 0xFF) );
	    	}
	    	break;
    	// Unrecognized type bytes leave MyVar untouched.
    	default:
    		break;
    	}
    	
    	return;
    }
}
