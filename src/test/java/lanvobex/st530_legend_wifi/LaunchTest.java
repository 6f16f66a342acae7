package lanvobex.st530_legend_wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import lanvobex.st530_legend_wifi.activity.MainActivity;
import lanvobex.st530_legend_wifi.helper.GlobalVariables;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        assertTrue(log.startsWith("Event,Loop,Var1,Var2,Date/Time Stamp\r\n"));
        assertTrue(log.contains("Startup,System, , ,  date:"));
    }
}
