/*
 * Gives the app a working folder on external storage and writes, opens and zips files in it; it
 * also turns a bundled hex image into a table of update records. The context constructor must run
 * first: it picks the folder path, creates it and sets mPermission, which every file-writing or
 * opening method checks, so with no mounted media they do nothing. write_var and write_logg add
 * text to files, and open_file hands a file to a viewer app, first copying it from the assets when
 * it is absent. ReadHexFile fills mIAPbuf with records, and mIAPendidx marks the end row for
 * callers.
 */
package lanvobex.st530_legend_wifi.service;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileService extends FileProvider {

    // File Object Variables
    private Context mMainAct;

    // File Local Variables
    private String mFilePath;
    /**
     * True only when the constructor found external storage mounted; the default constructor
     * leaves it false, so that instance's file methods are no-ops.
     */
    public boolean mPermission;

    // File Object Tags
    private static final String TAG = "File_Service";

    // NMEA Code Identifiers
    public static final int GPS_NMEA_GGA = 1;
    public static final int GPS_NMEA_GSV = 2;
    public static final int GPS_NMEA_RMC = 3;

    // IAP Limits
    public static final int MAX_IAP_LINES = 65536;

    // IAP Local Variables
    public int mIAPidx;
    public int mIAPendidx;
    public int mIAPextaddr;
    public int mIAPflag;
    /**
     * Each row is one record, with marker values in columns 0 and 1. Data rows also carry a
     * four-byte address, a length and up to 17 data bytes in columns 2 to 23. The table is 65536 ×
     * 24 ints, about 6 MB, and is allocated for every instance, including one made with the
     * default constructor.
     */
    public int[][] mIAPbuf = new int[MAX_IAP_LINES][24];

    // Constructor for File Service
    public FileService(Context myContext, String folder) {

        Log.i(TAG, "Service Started");
        mMainAct = myContext;

        // Check that media is present
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            // Set File Storage Path
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android Q the app's own external files directory is used; the path ends in
                // "/", which is also what getassetdir returns.
                mFilePath = mMainAct.getExternalFilesDir(null).getAbsolutePath() + "/" + folder + "/";
            } else {
                // Older versions use an Lanvobex folder at the storage root; zipworkingdir builds
                // the same two path forms, so both must be changed together.
                mFilePath = Environment.getExternalStorageDirectory() + "/Lanvobex/" + folder + "/";
            }

            // Create the proper folders if not already there
            new File(mFilePath).mkdirs();

            // Set Permission Complete
            mPermission = true;
        }

    }

    // Default Constructor
    public FileService() {}

    // Write Variable to End of Predefined Variable File
    public void write_var(String filetext, String filename) {
        if (mPermission) {
            File var = new File(mFilePath, filename);
            // Mount state is checked again on each write because media can be removed after the
            // service is constructed.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                try {
                    // createNewFile does nothing if the file already exists; the writer opened in
                    // append mode then adds the text at the end with no separator or newline, so
                    // callers supply their own.
                    var.createNewFile();
                    try {
                        FileWriter fw = new FileWriter(var, true);
                        try {
                            fw.write(filetext);  //Writes variable to end of file
                        } catch (IOException e) {
                            Log.e(TAG, "Error writing to file", e);
                        }
                        try {
                            fw.close();
                        } catch (IOException e) {
                            Log.e(TAG, "Error closing file", e);
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "Error opening file", e);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Error creating file", e);
                }
            }
        }
    }

    // Write Variable to End of Predefined Log File
    public void write_logg(String filetext, String filename, boolean append, boolean time_stamp) {
        if (mPermission) {

            // Generate a Time Stamp
            CharSequence mSysTime = DateFormat.format("hh:mm:ss @ dd-MM-yyyy", new Date().getTime());
            File logg = new File(mFilePath, filename);

            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                try {
                    logg.createNewFile();
                    try {
                        // With append false the file is truncated to hold only this line; with
                        // true the line is added at the end. Each line ends in CRLF, and with
                        // time_stamp the stamp follows two spaces and "date:".
                        FileWriter fw = new FileWriter(logg,append);
                        try {
                            if (time_stamp) {
                                fw.write(filetext+"  date:"+mSysTime+"\r\n");
                            } else {
                                fw.write(filetext+"\r\n");
                            }
                        } catch (IOException e) {
                            Log.e(TAG, "Error writing to file", e);
                        }
                        try {
                            fw.close();
                        } catch (IOException e) {
                            Log.e(TAG, "Error closing file", e);
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "Error opening file", e);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Error creating file", e);
                }
            }

        }
    }

    // Open a file from external directory
    public void open_file(String mimeType, String filename) {

        if (mPermission) {

            File file = new File(mFilePath, filename);

            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

                // An existing copy always wins, so an asset is copied out only the first time its
                // name is opened.
                if (file.exists()) {

                    // Generate the URI for the File
                    Uri uri = FileProvider.getUriForFile(mMainAct,
                            mMainAct.getApplicationContext().getPackageName() + ".provider", file);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, mimeType);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // The read grant lets the viewer app open the content URI without any storage
                    // access of its own.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    try {
                        mMainAct.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(mMainAct, "No Application Available to View File", Toast.LENGTH_SHORT).show();
                    } catch (RuntimeException e) {
                        Log.e(TAG, e.getMessage());
                    }

                } else {

                    // The requested name is looked up in the app's assets; a missing asset throws
                    // IOException, which is logged, and nothing is opened.
                    AssetManager assetManager = mMainAct.getAssets();
                    InputStream in = null;
                    int size = 0;
                    byte[] buffer = new byte[1024];

                    try {
                        // First open the file in the assets manager
                        in = assetManager.open(filename);
                        // Now copy it to the sdcard
                        OutputStream out = new FileOutputStream(mFilePath + "/" + filename);
                        // Copies in 1 KB chunks until read returns -1 at end of stream.
                        while ((size = in.read(buffer)) != -1) {
                            out.write(buffer, 0, size);
                        }

                        // Close Streams
                        in.close();
                        out.flush();
                        out.close();

                        // Generate the URI for the File
                        Uri uri = FileProvider.getUriForFile(mMainAct,
                                mMainAct.getApplicationContext().getPackageName() + ".provider", file);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, mimeType);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        try {
                            mMainAct.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(mMainAct, "No Application Available to View File", Toast.LENGTH_SHORT).show();
                        } catch (RuntimeException e) {
                            Log.e(TAG, e.getMessage());
                        }

                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }
        }
    }

    // Zip folder contents for transfer
    public static void zipworkingdir(Context myContext, String folder, String filename) {

        String inFolder;
        String outZip;

        // Static, so it needs no instance. The zip is written beside the folder rather than inside
        // it, so the archive is never listed among its own inputs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String mFilePath = myContext.getExternalFilesDir(null).getAbsolutePath();
            outZip = mFilePath + "/" + filename + ".zip";
            inFolder = mFilePath+"/"+folder;
        } else {
            outZip = Environment.getExternalStorageDirectory() + "/Lanvobex/" + filename + ".zip";
            inFolder = Environment.getExternalStorageDirectory() + "/Lanvobex/" + folder;
        }

        try {
            int len;
            byte[] buffer = new byte[1024];

            // Creating ZIP File
            FileOutputStream fout = new FileOutputStream(outZip);
            ZipOutputStream zout = new ZipOutputStream(fout);

            // Gather Files in Working Dir
            File[] files = (new File(inFolder)).listFiles();
            // listFiles returns null when the folder is missing or is not a directory; treating
            // that as empty still yields a valid empty zip.
            if (files == null) {
                files = new File[0];
            }

            // Add to Zip File
            for (int i = 0; i < files.length; i++) {

                System.out.println("Adding file: " + files[i].getName());
                FileInputStream fin = new FileInputStream(files[i]);
                // Entries use bare file names, so the archive is flat and holds only the folder's
                // top level.
                zout.putNextEntry(new ZipEntry(files[i].getName()));

                while((len = fin.read(buffer)) > 0) {
                    zout.write(buffer, 0, len);
                }

                // Clear Buffers
                zout.closeEntry();
                fin.close();

            }

            // Clear Files
            zout.close();

        } catch (IOException e) {
            System.out.println("Error creating zip file" + e);
        }
    }

    // Return Asset Directory Location
    public String getassetdir() {
        return mFilePath;
    }

    // Read Hex File for IAP
    public void ReadHexFile() {
        // Reads the bundled ecuupdate.hex asset line by line into mIAPbuf, between two start rows
        // and one end row.
        BufferedReader br = null;
        String line;

        try {

            // Open the Hex File
            if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            { br = new BufferedReader(new InputStreamReader(mMainAct.getAssets().open("ecuupdate.hex"),Charset.forName("UTF-8"))); }
            else
            { br = new BufferedReader(new InputStreamReader(mMainAct.getAssets().open("ecuupdate.hex"), StandardCharsets.UTF_8)); }

            // Write Start Records
            mIAPidx = 0;
            // Start rows are fixed: row 0 holds markers 0,0 and row 1 holds 0,1; data rows begin
            // at index 2.
            mIAPbuf[mIAPidx][0] = 0;
            mIAPbuf[mIAPidx][1] = 0;
            ++mIAPidx;
            mIAPbuf[mIAPidx][0] = 0;
            mIAPbuf[mIAPidx][1] = 1;
            ++mIAPidx;

            // Read Each Line of the File
            while ((line = br.readLine()) != null) {

                // Convert to Hex Bytes
                int i;
                // Fields are cut at fixed character positions in the Intel HEX layout: byte count
                // at 1-2, 16-bit address at 3-6, record type at 7-8, data from 9. For
                // ":10010000..." Length is 0x10 = 16 and Addr is 0x0100.
                int Length = Integer.decode("0x" + line.substring(1, 3));
                int Addr = Integer.decode("0x" + line.substring(3, 7));

                // Add Extended Address to Base Address
                Addr = Addr + mIAPextaddr;

                // Determine Line Data
                int Data = Integer.decode("0x" + line.substring(7, 9));

                switch (Data) {

                    case 0x00:

                        // Fill in Header Data
                        mIAPbuf[mIAPidx][0] = 0x00;
                        mIAPbuf[mIAPidx][1] = 36;
                        // Stores the full address big-endian, so 0x08000100 becomes 0x08, 0x00,
                        // 0x01, 0x00 in columns 2 to 5.
                        mIAPbuf[mIAPidx][2] = (Addr >> 24) & 0xFF;
                        mIAPbuf[mIAPidx][3] = (Addr >> 16) & 0xFF;
                        mIAPbuf[mIAPidx][4] = (Addr >> 8) & 0xFF;
                        mIAPbuf[mIAPidx][5] = (Addr >> 0) & 0xFF;
                        mIAPbuf[mIAPidx][6] = (Length >> 0) & 0xFF;

                        // Populate Data Buffer
                        for (i = 0; i < Length; i++) {
                            mIAPbuf[mIAPidx][7 + i] = Integer.decode("0x" + line.substring(9 + (i * 2), 11 + (i * 2)));
                        }

                        ++mIAPidx;
                        Log.i(TAG, "IAP File Prep Record: " + mIAPidx);

                        break;

                    // The two data bytes give the upper 16 address bits, so "0800" becomes 0x0800
                    // × 65536 = 0x08000000.
                    case 0x04:

                        // Calculate Extended Address
                        mIAPextaddr = Integer.decode("0x" + line.substring(9, 13));
                        mIAPextaddr = mIAPextaddr * 65536;

                        Log.i(TAG, "IAP File Ready");

                        break;

                    // Other record types are skipped, and the checksum at the end of each line is
                    // not read.
                    default:
                        break;

                }
            }

            // Add End of File Record
            mIAPbuf[mIAPidx][0] = 0;
            mIAPbuf[mIAPidx][1] = 8;
            mIAPendidx = mIAPidx;

            // Reset Flag Variables: mIAPidx goes back to 0 so the table can be walked from the
            // first start row, and mIAPflag is set to 3 once the whole file is read.
            mIAPidx=0;
            mIAPflag=3;

        } catch (IOException e) {
            // A missing or unreadable file ends the update: nothing is sent.
            mIAPflag=0;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ignored) {
                }
            }
        }
    }


}
