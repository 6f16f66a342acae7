/*
 * Plays one short sound resource at a time through a single MediaPlayer kept in mMediaPlayer.
 * playAudio creates and starts the player, and the completion listener releases it. mCurrentBeep
 * holds the playing resource id and works as a busy flag, which the completion listener, a stop
 * (id 0) or a failed start clears.
 */
package lanvobex.st530_legend_wifi.service;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

public class AudioService {

    // Audio Object Variables
    private Context mMainAct;
    private MediaPlayer mMediaPlayer;
    /**
     * Resource id of the sound now playing, or 0 when idle; only playAudio and its completion
     * listener change it.
     */
    private int mCurrentBeep;

    // Audio Object Tags
    private static final String TAG = "Audio_Service";

    // NMEA Code Identifiers
    public static final int GPS_NMEA_GGA = 1;
    public static final int GPS_NMEA_GSV = 2;
    public static final int GPS_NMEA_RMC = 3;

    // Constructor for Audio Service
    public AudioService(Context myContext) {
        Log.i(TAG, "Service Started");
        mMainAct = myContext;
    }

    // Default Constructor
    public AudioService() {}

    // Load and Play Audio
    public void playAudio(int audio_id) {

        // Zero means idle, so a new sound starts only after the previous one has completed; a
        // nonzero id passed while busy does nothing.
        if (mCurrentBeep == 0) {
            try {

                // Set Current Beep
                mCurrentBeep = audio_id;

                // Create the Audio File
                mMediaPlayer = MediaPlayer.create(mMainAct, audio_id);
                mMediaPlayer.setLooping(false);
                mMediaPlayer.start();

                // Destroy Audio File on Complete
                mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Release Audio File on Completion
                        if (mMediaPlayer != null) {
                            mMediaPlayer.release();
                            mMediaPlayer = null;
                            mCurrentBeep = 0;
                        }
                    }});
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                mCurrentBeep = 0;
            }

        } else if (audio_id == 0) {
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            mCurrentBeep = 0;
        }

    }

}
