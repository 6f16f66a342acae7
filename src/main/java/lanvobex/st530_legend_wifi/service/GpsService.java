/*
 * Feeds GPS status into the shared GlobalVariables application object by listening to raw NMEA
 * sentences from the GPS provider. The context constructor requests location updates, registers an
 * NMEA listener and seeds the shared fields with "0". It uses OnNmeaMessageListener on Android N
 * and later and the older GpsStatus.NmeaListener below that. Each sentence is matched by its GGA,
 * GSV or RMC tag from GP or GN talkers, and decode_Nmea cuts out comma-separated fields. These are
 * stored in MyVar as strings, except speed, which is a float.
 */
package lanvobex.st530_legend_wifi.service;

import lanvobex.st530_legend_wifi.helper.GlobalVariables;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

public class GpsService {

    // GPS Object Variables
    private Context mMainAct;
    /**
     * Application object cast from the context; the listeners write into it, and the constructor
     * sets it before registering them.
     */
    protected GlobalVariables MyVar;

    public LocationManager mLocationManager;
    public OnNmeaMessageListener mOnListener;

    /* Listen for GPS Messages */
    public GpsStatus.NmeaListener mListener = new GpsStatus.NmeaListener() {
        @Override
        public void onNmeaReceived(long timestamp, String nmea) {

            // Update Screen
            Log.i(TAG, "GPS Message: " + nmea);

            // GGA fields 6 and 7 are stored as text; GSV field 3 below likewise.
            if (nmea.startsWith("$GPGGA,") || nmea.startsWith("$GNGGA,")){

                // Calculate the NMEA Messages
                MyVar.mLocked3DSat = decode_Nmea(nmea, 6);
                MyVar.mFixSat = decode_Nmea(nmea, 7);

            } else if (nmea.startsWith("$GPGSV,") || nmea.startsWith("$GNGSV,")){

                // Calculate the NMEA Messages
                MyVar.mViewedSat = decode_Nmea(nmea, 3);

            } else if (nmea.startsWith("$GPRMC,") || nmea.startsWith("$GNRMC,")){

                // Calculate the NMEA Messages
                MyVar.mSatSpeed = (float) (1.852 * Float.valueOf(decode_Nmea(nmea, 7)));
                if (MyVar.mSatSpeed < 0.3) {MyVar.mSatSpeed=0;}
                MyVar.mHeading = decode_Nmea(nmea, 8);
                // Joins latitude, hemisphere, longitude and hemisphere, e.g. "4807.038N ,
                // 01131.000E".
                MyVar.mLocation = decode_Nmea(nmea,3) + decode_Nmea(nmea,4) + " , " + decode_Nmea(nmea,5) + decode_Nmea(nmea,6);

            }

        }
    };

    /**
     * Its callbacks do nothing; all status shown comes from the NMEA sentences.
     */
    public LocationListener mLocationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };
    /* End of GPS Messages */

    // GPS Object Tags
    private static final String TAG = "Gps_Service";

    // NMEA Code Identifiers
    public static final int GPS_NMEA_GGA = 1;
    public static final int GPS_NMEA_GSV = 2;
    public static final int GPS_NMEA_RMC = 3;

    // Constructor for GPS Service
    public GpsService(Context myContext) {

        // The listener is built before registration below so it exists when addNmeaListener is
        // called.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            mOnListener = new OnNmeaMessageListener() {
                @Override
                public void onNmeaMessage(String nmea, long timestamp) {

                    // Update Screen
                    Log.i(TAG, "GPS Message: " + nmea);

                    if (nmea.startsWith("$GPGGA,") || nmea.startsWith("$GNGGA,")){

                        // Calculate the NMEA Messages
                        MyVar.mLocked3DSat = decode_Nmea(nmea, 6);
                        MyVar.mFixSat = decode_Nmea(nmea, 7);

                    } else if (nmea.startsWith("$GPGSV,") || nmea.startsWith("$GNGSV,")){

                        // Calculate the NMEA Messages
                        MyVar.mViewedSat = decode_Nmea(nmea, 3);

                    } else if (nmea.startsWith("$GPRMC,") || nmea.startsWith("$GNRMC,")){

                        // Calculate the NMEA Messages
                        MyVar.mSatSpeed = (float) (1.852 * Float.valueOf(decode_Nmea(nmea, 7)));
                        if (MyVar.mSatSpeed < 0.3) {MyVar.mSatSpeed=0;}
                        MyVar.mHeading = decode_Nmea(nmea, 8);
                        MyVar.mLocation = decode_Nmea(nmea,3) + decode_Nmea(nmea,4) + " , " + decode_Nmea(nmea,5) + decode_Nmea(nmea,6);

                    }

                }
            };
        }

        Log.i(TAG, "Service Started");
        mMainAct = myContext;
        MyVar = (GlobalVariables) myContext.getApplicationContext();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            mLocationManager = (LocationManager) mMainAct.getSystemService(Context.LOCATION_SERVICE);
            // Without permission nothing is registered, and the fields keep their "0" seeds.
            if (ActivityCompat.checkSelfPermission(mMainAct, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Asks for updates at most every 500 ms with no minimum distance.
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, mLocationListener);
                mLocationManager.addNmeaListener(mOnListener, null);
            }
        } else {
            mLocationManager = (LocationManager) mMainAct.getSystemService(Context.LOCATION_SERVICE);
            if (ActivityCompat.checkSelfPermission(mMainAct, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, mLocationListener);
                mLocationManager.addNmeaListener(mListener);
            }
        }

        /* Initial NMEA States */
        MyVar.mLocked3DSat="0";
        MyVar.mFixSat="0";
        MyVar.mViewedSat="0";
        MyVar.mSatSpeed=0;
        MyVar.mHeading="0";
        MyVar.mLocation="0";

    }

    // Default Constructor for GPS Service
    public GpsService() {

        // Builds only the listener; MyVar and mLocationManager stay null, though decode_Nmea works
        // without them.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            mOnListener = new OnNmeaMessageListener() {
                @Override
                public void onNmeaMessage(String nmea, long timestamp) {

                    // Update Screen
                    Log.i(TAG, "GPS Message: " + nmea);

                    if (nmea.startsWith("$GPGGA,") || nmea.startsWith("$GNGGA,")){

                        // Calculate the NMEA Messages
                        MyVar.mLocked3DSat = decode_Nmea(nmea, 6);
                        MyVar.mFixSat = decode_Nmea(nmea, 7);

                    } else if (nmea.startsWith("$GPGSV,") || nmea.startsWith("$GNGSV,")){

                        // Calculate the NMEA Messages
                        MyVar.mViewedSat = decode_Nmea(nmea, 3);

                    } else if (nmea.startsWith("$GPRMC,") || nmea.startsWith("$GNRMC,")){

                        // Calculate the NMEA Messages
                        MyVar.mSatSpeed = (float) (1.852 * Float.valueOf(decode_Nmea(nmea, 7)));
                        if (MyVar.mSatSpeed < 0.3) {MyVar.mSatSpeed=0;}
                        MyVar.mHeading = decode_Nmea(nmea, 8);
                        MyVar.mLocation = decode_Nmea(nmea,3) + decode_Nmea(nmea,4) + " , " + decode_Nmea(nmea,5) + decode_Nmea(nmea,6);

                    }

                }
            };
        }



    }

    // Decode NMEA Message: returns the field after the given number of commas
    public String decode_Nmea(String MessageIn, int Occurance) {

        // Returns the field after Occurance commas. For "$GPRMC,A,B" with Occurance 1, the first
        // comma is at 6 and the next at 8, giving "A". Occurance 0 returns the tag, e.g. "GPRMC".
        int SearchIndex = 0;
        int FoundIndex = SearchIndex;

        // Manual Seek Method
        for (int i=0; i<Occurance; i++)
        {
            SearchIndex=SearchIndex+1;
            FoundIndex = MessageIn.indexOf(",",SearchIndex);
            SearchIndex=FoundIndex;
            // Fewer than Occurance commas yields an empty string.
            if (FoundIndex<0) {
                return "";
            }
        }

        SearchIndex=FoundIndex+1;
        FoundIndex = MessageIn.indexOf(",",SearchIndex);

        // An empty field between adjacent commas, or a last field with no comma after it (indexOf
        // gives -1), yields "0".
        if (SearchIndex>=FoundIndex) {
            return "0";
        }

        return MessageIn.substring(SearchIndex, FoundIndex);

    }



}
