/*
 * Reads an activity's default display size and its theme's action bar height in pixels, with each
 * helper computing its value afresh on every call.
 */
package lanvobex.st530_legend_wifi.helper;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Screen and action bar sizes of an activity, in pixels; the popups are sized from them.
 */
public class DisplaySizeHelper {

    public static int GetScreenWidth(Activity act) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Metrics are read from the activity's default display.
        act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static int GetScreenHeight(Activity act) {
        DisplayMetrics metrics = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    public static int GetActionBarHeight(Activity act) {
        TypedValue tv = new TypedValue();
        if (act.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            // Converts the theme's dimension to pixels; 56dp at density 2 gives 112 px.
            return TypedValue.complexToDimensionPixelSize(tv.data, act.getResources().getDisplayMetrics());
        }
        // A theme without actionBarSize gives a height of 0.
        return 0;
    }
}
