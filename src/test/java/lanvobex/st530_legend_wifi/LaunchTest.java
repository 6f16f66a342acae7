/*
 * Launches the app once with storage allowed and checks its start-up state. The application object
 * must be GlobalVariables, and the loop panels and banners must exist with the key banner showing.
 * The startup row must be in AutoErrLogg.csv. The audio service must create its player on a play,
 * drop it on a stop and create it again on the next play.
 */
package lanvobex.st530_legend_wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import lanvobex.st530_legend_wifi.activity.MainActivity;
import lanvobex.st530_legend_wifi.helper.GlobalVariables;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensMainScreenWithLoopsAndBanners() throws Exception {
        MainActivity act = AppRun.launch(true);                              // storage allowed
        assertTrue(RuntimeEnvironment.getApplication() instanceof GlobalVariables);
        for (int id : new int[] { R.id.datalp1, R.id.datalp2, R.id.datalp3, R.id.banner2, R.id.banner3,
                R.id.banner11, R.id.banner14, R.id.keybanner }) {
            assertNotNull(act.findViewById(id));
        }
        assertEquals(View.VISIBLE, act.findViewById(R.id.keybanner).getVisibility());
        String log = AppRun.read(AppRun.working("AutoErrLogg.csv"));
        // The header row ends in CRLF, like every row these tests split on "\r\n"; the startup row
        // that follows carries blank Var1 and Var2 columns.
        assertTrue(log.startsWith("Event,Loop,Var1,Var2,Date/Time Stamp\r\n"));
        assertTrue(log.contains("Startup,System, , ,  date:"));
        // the launch beep found no sound here; that failed start, and a stop (0), leave the player free
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // MediaInfo(200, 0) gives every data source a 200 ms duration and no preparation delay, so
        // playAudio can prepare the beep inside this test.
        GlobalVariables v = AppRun.vars();
        v.mAudioService.playAudio(R.raw.beep1);
        assertNotNull(player(v));
        v.mAudioService.playAudio(0);
        assertNull(player(v));
        v.mAudioService.playAudio(R.raw.beep1);
        assertNotNull(player(v));
    }

    /**
     * Reads the audio service's private mMediaPlayer field by reflection. getDeclaredField
     * searches only the runtime class itself, so the field must be declared there and not in a
     * superclass.
     */
    private static Object player(GlobalVariables v) throws ReflectiveOperationException {
        java.lang.reflect.Field f = v.mAudioService.getClass().getDeclaredField("mMediaPlayer");
        f.setAccessible(true);
        return f.get(v.mAudioService);
    }
}
