package lanvobex.st530_legend_wifi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import lanvobex.st530_legend_wifi.activity.MainActivity;
import lanvobex.st530_legend_wifi.helper.GlobalVariables;
import lanvobex.st530_legend_wifi.host.AppHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Test helper: runs the app as the start does (storage mounted and allowed, Wi-Fi as told). */
final class AppRun {
    private AppRun() {}

    static GlobalVariables vars() {
        return (GlobalVariables) RuntimeEnvironment.getApplication();
    }

    static MainActivity launch(boolean storage) {
        return start(storage).get();
    }

    static org.robolectric.android.controller.ActivityController<MainActivity> start(boolean storage) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        wifi(false);
        if (storage) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** A file of the app's working folder, where its logs and exports go. */
    static File working(String name) {
        return new File(vars().mFileService.getassetdir(), name);
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    /** Wi-Fi connected (the stand-in's network, serial 0) or not, as the start's host sets it. */
    static void wifi(boolean on) {
        AppHost.wifi(RuntimeEnvironment.getApplication(), on ? "0" : "off");
    }

    /** Wi-Fi off, and this app's polling thread out of its socket loop, so it leaves later tests alone. */
    static void stopWifi() throws ReflectiveOperationException {
        wifi(false);
        if (vars().mWifiService == null) return;
        java.lang.reflect.Field state = vars().mWifiService.getClass().getDeclaredField("mTcp_state");
        state.setAccessible(true);
        state.setInt(vars().mWifiService, 1);
    }

    /** Hands a frame, in a receive buffer of the given size, to a transport's private decoder. */
    static void decode(Object service, String decoder, byte[] frame, int size) throws ReflectiveOperationException {
        byte[] buf = new byte[size];
        System.arraycopy(frame, 0, buf, 0, frame.length);
        java.lang.reflect.Method m = service.getClass().getDeclaredMethod(decoder, byte[].class);
        m.setAccessible(true);
        m.invoke(service, buf);
    }

    /** Lets app time pass, in real time too, so the app's own threads keep pace. */
    static void run(double seconds) {
        for (int i = 0; i < seconds * 10; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** App time only: timers and handlers run, no real time passes. */
    static void fast(double seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void answer(String text, int button) {
        AlertDialog d = dialog();
        if (text != null) AppHost.field(d.getWindow().getDecorView()).setText(text);
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Tower setup wizard: n sensors on tower 1 of loop 1, no others. */
    static void towers(MainActivity act, int n) {
        shadowOf(act).clickMenuItem(R.id.setupwiz);
        answer(Integer.toString(n), AlertDialog.BUTTON_NEUTRAL);
        answer("0", AlertDialog.BUTTON_NEUTRAL);
        answer("0", AlertDialog.BUTTON_NEUTRAL);
    }
}
