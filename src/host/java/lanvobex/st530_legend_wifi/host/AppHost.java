/*
 * The start: runs the app in Robolectric, its host here, and lets a person use it from a
 * terminal. It launches the manifest's launcher activity, shows the current screen as text and
 * takes typed actions from standard input, one a line (see README). It plays the host's part and
 * no more: the system's permission answers, the Wi-Fi network, the USB accessory link and the GPS.
 * Not a test: surefire runs only *Test classes.
 */
package lanvobex.st530_legend_wifi.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lanvobex.st530_legend_wifi.activity.MainActivity;
import lanvobex.st530_legend_wifi.helper.GlobalVariables;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs as a JUnit test under the Robolectric runner so that run() gets a simulated Android
 * environment with the app's manifest and resources; main starts it through JUnitCore instead of a
 * test task.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    public static void main(String[] args) {
        // JUnitCore executes the single @Test method run(); each failure's trace is printed with a
        // "! " prefix, and the exit status is 0 only when run() finished without failing.
        org.junit.runner.Result result = JUnitCore.runClasses(AppHost.class);
        result.getFailures().forEach(f -> System.out.println("! " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Controllers of the activities the host has opened, bottom first; the last entry is the
     * screen on top that top(), act and show work on, and settle keeps the list in step with the
     * app's own starts and finishes.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Views with no resource id that the last show() numbered, so "#1" in a typed action means
     * handles.get(0); the list is rebuilt on every show, so a number refers only to the screen
     * last printed.
     */
    private final List<View> handles = new ArrayList<>();
    private Application app;
    /**
     * Count of toasts already printed; show prints only those past this index, so each toast
     * appears once across all screens.
     */
    private int toastsShown;
    /**
     * The audio service's media player object seen at the previous check; a different non-null
     * object counts as a new sound.
     */
    private Object lastPlayer;
    /**
     * Set when the last activity on the stack finishes; it stops the input loop and any running
     * wait.
     */
    private boolean ended;
    /**
     * The pending runtime permission request caught in settle, or null; only the latest one is
     * kept, and permissionAsker is the screen that was on top when it arrived and receives the
     * answer.
     */
    private Intent permissionRequest;
    private Activity permissionAsker;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        keep(app);
        // Every media source the app plays gets a 200 ms duration and no preparation delay, so
        // sounds can prepare and finish without real audio files.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // The tablet starts with Wi-Fi disconnected and an empty scan list until a "wifi" action
        // connects it.
        wifi(app, "off");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Falls back to MainActivity when the manifest declares no launcher intent for the
        // package.
        open(launch == null ? new Intent(app, MainActivity.class) : launch);
        // Startup tasks and any activity the app starts in onCreate are taken in before the first
        // screen is printed.
        settle();
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // The loop ends on end of input, on "quit" (act returns false), or when the app ends.
        while (!ended && (line = in.readLine()) != null) {
            line = line.trim();
            // Blank lines and lines starting with "#" are skipped, so a commented script can be
            // piped in.
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                if (!act(line)) break;
            } catch (Exception e) {
                // A failing action is printed and the session goes on; the screen is still settled
                // and shown below.
                System.out.println("! " + e);
            }
            settle();
            // After the app ends the stack is empty, so top() inside show() would fail.
            if (!ended) show();
        }
        System.out.println("[host] the start ends");
    }

    /**
     * The app's data (its shared preferences and external files folder) lives in one folder that
     * outlives the start, -Dapp.data (target/app-data by default), as on a tablet: Robolectric's
     * own folders, deleted when the start ends, link to it.
     */
    private static void keep(Application app) throws IOException {
        // A relative -Dapp.data path, like the default, resolves against the JVM's working
        // directory.
        Path home = Paths.get(System.getProperty("app.data", "target/app-data")).toAbsolutePath();
        link(app.getDataDir().toPath().resolve("shared_prefs"), home.resolve("shared_prefs"));
        link(app.getExternalFilesDir(null).toPath(), home.resolve("files"));
    }

    private static void link(Path from, Path to) throws IOException {
        Files.createDirectories(to);
        // NOFOLLOW_LINKS makes this delete only a real directory, never a symlink; Files.delete
        // throws if the directory already holds files.
        if (Files.isDirectory(from, LinkOption.NOFOLLOW_LINKS)) Files.delete(from);   // still empty
        // The parent may not exist yet when Robolectric has not made the folder, and the link
        // cannot be created without it.
        Files.createDirectories(from.getParent());
        Files.createSymbolicLink(from, to);
    }

    /** One typed action; false to quit. */
    private boolean act(String line) throws Exception {
        // At most three words: the action, its first argument, and the rest untouched, so "type
        // name two words" keeps the space inside its text.
        String[] w = line.split("\\s+", 3);
        // Everything after the first space, trimmed; for "menu setupwiz" this is "setupwiz", and
        // it is empty for a one-word action.
        String arg = w.length > 1 ? line.substring(line.indexOf(' ') + 1).trim() : "";
        switch (w[0]) {
            case "quit": return false;
            case "show": break;
            // The view is found by resource id name or by "#n" handle, searching a shown dialog
            // first, then a popup, then the screen.
            case "tap": view(arg).performClick(); break;
            case "type":
                // "type dialog hello" fills the first EditText of the shown dialog; leaving out
                // the text clears the field.
                if (w[1].equals("dialog")) field(dialogView()).setText(w.length > 2 ? w[2] : "");
                else ((EditText) view(w[1])).setText(w.length > 2 ? w[2] : "");
                break;
            case "pick": {
                AdapterView<?> spinner = (AdapterView<?>) view(w[1]);
                // The position is zero-based, so "pick units 2" selects the third item of a
                // spinner named units.
                spinner.setSelection(Integer.parseInt(w[2]));
                break;
            }
            case "menu": {
                // getIdentifier returns 0 for an unknown name, and clickMenuItem then reports
                // false, which is printed.
                int id = app.getResources().getIdentifier(arg, "id", app.getPackageName());
                if (!shadowOf(top()).clickMenuItem(id)) System.out.println("! no menu item " + arg);
                break;
            }
            case "button": {
                AlertDialog d = (AlertDialog) shownDialog();
                // Any word other than positive or negative picks the neutral button.
                int which = arg.equals("positive") ? AlertDialog.BUTTON_POSITIVE
                        : arg.equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
                d.getButton(which).performClick();
                break;
            }
            case "back": {
                PopupWindow p = shownPopup();
                Dialog d = shownDialog();
                // Back goes to whatever is uppermost: a popup first, then a dialog, then the
                // activity itself.
                if (p != null) p.dismiss();
                else if (d != null) d.onBackPressed();              // cancels it when it is cancelable
                else top().onBackPressed();
                break;
            }
            case "allow":
            case "deny": {
                boolean allow = w[0].equals("allow");
                if (permissionRequest == null) {
                    // With no runtime request pending, the answer goes to a pending USB accessory
                    // permission request, if there is one.
                    if (!UsbLink.answer(app, allow)) System.out.println("! no permission request");
                    break;
                }
                // The system's answer comes back through the asker's own result dispatch.
                String[] names = permissionRequest.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                int[] results = new int[names.length];
                // The same answer applies to every requested name and is also recorded in the
                // shadow application, so later permission checks agree with it.
                if (allow) shadowOf(app).grantPermissions(names);
                else shadowOf(app).denyPermissions(names);
                java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
                Intent request = permissionRequest;
                // The request is cleared before delivery, and the result goes to the activity that
                // asked, which may no longer be on top; Robolectric matches the request intent to
                // recover its request code.
                permissionRequest = null;
                shadowOf(permissionAsker).receiveResult(request, Activity.RESULT_OK, answer);
                break;
            }
            case "wait": {
                // App time passes in steps of 100 ms: the first ten seconds in real time, then ten
                // times faster, so the app's own threads (Wi-Fi, USB) keep pace.
                long steps = Math.round(Double.parseDouble(arg) * 10);
                for (long i = 0; i < steps && !ended; i++) {
                    Thread.sleep(i < 100 ? 100 : 10);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    // Settling at each step follows activities started or finished mid-wait and
                    // lets the loop stop as soon as the app ends.
                    settle();
                }
                break;
            }
            case "wifi": wifi(app, arg); break;
            case "attach": {
                // The accessory appears; the system's attach notice pauses and resumes the screen.
                UsbLink.attach(app, arg.isEmpty() ? UsbLink.MODEL : arg);
                ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
                // Pause and resume go to the controller of the top screen, so that screen's
                // onResume sees the new accessory.
                c.pause().resume();
                break;
            }
            case "detach": UsbLink.detach(app); break;
            case "nmea": {
                LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
                // The sentence reaches the app's NMEA listeners stamped with the current
                // wall-clock time.
                shadowOf(lm).simulateNmeaMessage(arg, System.currentTimeMillis());
                break;
            }
            case "open": {
                String[] parts = arg.split("\\s+");
                Intent intent = new Intent().setComponent(new ComponentName(app.getPackageName(),
                        app.getPackageName() + ".activity." + parts[0]));
                for (int i = 1; i < parts.length; i++) {
                    String[] kv = parts[i].split("=", 2);
                    // Each key=value becomes an int extra, so "count=3" puts int 3; a non-integer
                    // value throws and the action fails.
                    intent.putExtra(kv[0], Integer.parseInt(kv[1]));
                }
                // Starting from the top screen makes settle take this start like any the app makes
                // itself and push the new activity.
                top().startActivity(intent);
                break;
            }
            // An unknown action is reported but returns true, so the session continues.
            default: System.out.println("! unknown action " + w[0]);
        }
        return true;
    }

    /** Lets due tasks run, then follows the app's own activity starts and finishes. */
    private void settle() {
        // Runs every main-looper task due now, before the queued activity starts are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // Started intents are taken one at a time, and the looper is idled after each so a new
        // screen's posted work runs before the next intent.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            ComponentName c = next.getComponent();
            if (c != null && c.getPackageName().equals(app.getPackageName())) {
                ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
                // The screen below is paused before anything else, as the system pauses the old
                // screen before the new one starts.
                below.pause();
                int at = singleTask(c);
                if (at < 0) {
                    // open runs the full setup of the new activity through resume, and only after
                    // that is the screen below stopped.
                    open(next);
                    below.stop();
                } else {
                    // A singleTask activity that runs already comes to the front with the intent;
                    // the screens above it finish, as the system does.
                    ActivityController<? extends Activity> task = stack.get(at);
                    // A singleTask activity that is itself the screen just paused was never
                    // stopped, so it only needs resuming, not restarting.
                    if (task != below) task.restart();
                    task.newIntent(next).resume();
                    // Screens above it are removed from the top down: each is marked finished,
                    // stopped and destroyed.
                    while (stack.size() > at + 1) {
                        ActivityController<? extends Activity> gone = stack.remove(stack.size() - 1);
                        gone.get().finish();
                        gone.stop().destroy();
                    }
                }
            } else if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                permissionRequest = next;
                // The requesting screen is remembered because an answer must reach it even if
                // another screen comes on top later.
                permissionAsker = top();
                System.out.println("[permission request] " + String.join(", ",
                        next.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) + ": allow or deny");
            } else {
                // Intents for other packages, or without a component, are only printed; no
                // activity is run for them.
                System.out.println("[intent sent] " + next + (next.getData() != null ? " data=" + next.getData() : "")
                        + " type=" + next.getType() + " flags=0x" + Integer.toHexString(next.getFlags()));
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Finished screens are popped from the top; the one below is restarted and resumed before
        // the finished one is destroyed, following the system's order.
        while (!stack.isEmpty() && top().isFinishing()) {
            ActivityController<? extends Activity> gone = stack.remove(stack.size() - 1);
            gone.pause().stop();
            if (stack.isEmpty()) {
                // The launcher activity finished: the app ends (its onDestroy kills the process).
                System.out.println("[host] " + gone.get().getClass().getSimpleName() + " finished");
                ended = true;
                // Returning here leaves the last activity stopped but not destroyed and skips the
                // sound check.
                return;
            }
            stack.get(stack.size() - 1).restart().resume();
            gone.destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Runs after every settle, so a sound the app started during an action or a wait step is
        // reported.
        reportSounds();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        try {
            // The activity class must be on the classpath; an unknown class is reported and
            // nothing is pushed.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup takes the activity through create, start, postCreate, resume and visible; the
            // intent is passed so getIntent returns it.
            stack.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            System.out.println("! no activity " + intent.getComponent());
        }
    }

    /** Where the started activity stands in the stack when its launch mode is singleTask, else -1. */
    private int singleTask(ComponentName c) {
        try {
            // Reads the launch mode from the manifest; an activity the package manager does not
            // know is treated like a standard one, giving -1.
            if (app.getPackageManager().getActivityInfo(c, 0).launchMode != ActivityInfo.LAUNCH_SINGLE_TASK) return -1;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
        // The search runs bottom-up and returns the first instance of that class.
        for (int i = 0; i < stack.size(); i++) {
            if (stack.get(i).get().getClass().getName().equals(c.getClassName())) return i;
        }
        return -1;
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** The tablet's Wi-Fi: connected with network SSID_PREFIX + serial in the scan results, or "off". */
    public static void wifi(Context app, String serial) {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm.getConnectionInfo();
        // Any value but "off" is a serial: "wifi 1234" connects and lists one network named
        // SSID_PREFIX + "1234" at -50 dBm.
        boolean on = !serial.equals("off");
        shadowOf(info).setSupplicantState(on ? SupplicantState.COMPLETED : SupplicantState.DISCONNECTED);
        // The same WifiInfo object is updated and set back, so the manager reports the new
        // supplicant state.
        shadowOf(wm).setConnectionInfo(info);
        List<ScanResult> results = new ArrayList<>();
        if (on) {
            ScanResult r = new ScanResult();
            r.SSID = MainActivity.SSID_PREFIX + serial;
            r.level = -50;
            results.add(r);
        }
        // When off, the scan list is set empty, so no network of a previous "wifi" action stays
        // visible.
        shadowOf(wm).setScanResults(results);
    }

    private void reportSounds() {
        // The cast requires the application class to be GlobalVariables.
        GlobalVariables g = (GlobalVariables) app;
        if (g.mAudioService == null) return;
        try {
            Field f = g.mAudioService.getClass().getDeclaredField("mMediaPlayer");
            Field beep = g.mAudioService.getClass().getDeclaredField("mCurrentBeep");
            f.setAccessible(true);
            beep.setAccessible(true);
            Object p = f.get(g.mAudioService);
            // A sound counts as started when the player object differs from the last seen; the
            // beep number is printed by its resource entry name, or "id" plus the number when that
            // fails.
            if (p != null && p != lastPlayer) System.out.println("[sound started] " + name(beep.getInt(g.mAudioService)));
            lastPlayer = p;
        } catch (ReflectiveOperationException e) {
            System.out.println("! " + e);
        }
    }

    // ---- finding views -------------------------------------------------------------------

    private View view(String name) {
        List<View> roots = new ArrayList<>();
        Dialog d = shownDialog();
        if (d != null) roots.add(d.getWindow().getDecorView());
        PopupWindow p = shownPopup();
        if (p != null) roots.add(p.getContentView());
        roots.add(top().getWindow().getDecorView());
        // "#3" returns handles.get(2), the third unnamed view the last show() numbered.
        if (name.startsWith("#")) return handles.get(Integer.parseInt(name.substring(1)) - 1);
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        for (View root : roots) {
            // An unknown name gives id 0, so no root matches and the lookup throws.
            View v = id == 0 ? null : root.findViewById(id);
            // isShown requires the view and all its ancestors to be visible, so a hidden view with
            // the right id is passed over for the next root.
            if (v != null && v.isShown()) return v;
        }
        throw new IllegalArgumentException("no shown view " + name);
    }

    private Dialog shownDialog() {
        // Only the latest dialog is considered; an earlier one still showing under it is not
        // found.
        Dialog d = ShadowDialog.getLatestDialog();
        // A dialog shows with its activity: one of a screen below stays hidden, as on a device.
        Context owner = d == null ? null : d.getContext();
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
        // A dialog whose context unwraps to no activity, such as one built on the application
        // context, is shown whichever screen is on top.
        return d != null && d.isShowing() && (owner == top() || !(owner instanceof Activity)) ? d : null;
    }

    private View dialogView() {
        return shownDialog().getWindow().getDecorView();
    }

    private PopupWindow shownPopup() {
        // Only the latest popup is considered, and only while it is showing.
        PopupWindow p = shadowOf(app).getLatestPopupWindow();
        return p != null && p.isShowing() ? p : null;
    }

    /** The first EditText in a view tree, such as a dialog's field. */
    public static EditText field(View v) {
        // A depth-first walk over children in order; it returns the first EditText found, or null
        // when the tree holds none.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = field(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    // ---- showing the screen ------------------------------------------------------------------

    private void show() {
        // Handle numbers restart on every screen.
        handles.clear();
        Activity a = top();
        System.out.println("== " + a.getClass().getSimpleName() + " ==");
        // Printing starts at the content view, so the window decor and action bar are left out.
        print(a.findViewById(android.R.id.content), "");
        PopupWindow p = shownPopup();
        if (p != null) {
            System.out.println("-- popup --");
            print(p.getContentView(), "  ");
        }
        Dialog d = shownDialog();
        // Only AlertDialogs are printed; a different dialog that is shown can still be reached by
        // tap.
        if (d instanceof AlertDialog) {
            AlertDialog ad = (AlertDialog) d;
            System.out.println("-- dialog --");
            CharSequence title = shadowOf(ad).getTitle();
            if (title != null && title.length() > 0) System.out.println("  title: " + title);
            System.out.println("  message: " + shadowOf(ad).getMessage());
            EditText e = field(dialogView());
            if (e != null) System.out.println("  field: \"" + e.getText() + "\"");
            String[] names = { "positive", "negative", "neutral" };
            int[] which = { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL };
            // Only buttons that exist and are shown are listed, under the same words the "button"
            // action takes.
            for (int i = 0; i < 3; i++) {
                if (ad.getButton(which[i]) != null && ad.getButton(which[i]).isShown())
                    System.out.println("  button " + names[i] + ": " + ad.getButton(which[i]).getText());
            }
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            System.out.println("[toast] " + toastText(toasts.get(toastsShown)));
        }
    }

    private void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() > 0 ? name(v.getId()) : null;
        // A handle is an unnamed view that has a click listener or is an AdapterView, since those
        // are what actions need to reach.
        boolean handle = id == null && (v.hasOnClickListeners() || v instanceof AdapterView);
        String tag = id != null ? id : handle ? "#" + (handles.size() + 1) : null;
        if (handle) handles.add(v);
        // CompoundButton and EditText come before the TextView case because both extend TextView.
        if (v instanceof CompoundButton) {
            System.out.println(indent + tag + " [" + (((CompoundButton) v).isChecked() ? "ON" : "OFF") + "] "
                    + ((TextView) v).getText());
        } else if (v instanceof EditText) {
            System.out.println(indent + tag + " = \"" + ((EditText) v).getText() + "\"");
        } else if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // An untagged TextView with empty text prints nothing.
            if (tag != null || t.length() > 0) System.out.println(indent + (tag == null ? "" : tag + ": ") + t);
        } else if (v instanceof ImageView && tag != null) {
            CharSequence word = v.getContentDescription();
            System.out.println(indent + tag + " <" + (word != null ? word : drawable((ImageView) v)) + ">");
        } else if (v instanceof AdapterView && !(v instanceof android.widget.ListView)) {
            System.out.println(indent + tag + " {" + ((AdapterView<?>) v).getSelectedItem() + "}");
        } else if (tag != null && !(v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0)) {
            System.out.println(indent + tag + " (" + v.getClass().getSimpleName() + ")");
        } else if (tag != null) {
            System.out.println(indent + tag + ":");
        }
        if (v instanceof android.widget.ListView) {
            android.widget.ListView lv = (android.widget.ListView) v;
            // Items print through their toString, and the ListView's child views are not walked.
            for (int i = 0; i < lv.getCount(); i++) System.out.println(indent + "  | " + lv.getItemAtPosition(i));
            return;
        }
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            ViewGroup g = (ViewGroup) v;
            List<String> images = new ArrayList<>();
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                // Unnamed, non-clickable images are gathered into one bars line, and invisible
                // ones are dropped.
                if (c instanceof ImageView && c.getId() <= 0 && !c.hasOnClickListeners()) {
                    if (c.getVisibility() == View.VISIBLE) images.add(drawable((ImageView) c));
                } else if (i > 0 && c instanceof TextView && c.getId() <= 0
                        && ((TextView) c).getText().toString().equals(String.valueOf(g.getChildAt(0).getContentDescription()))) {
                    // a button's word, drawn over it: already shown with the button
                } else {
                    // Only a tagged parent adds indentation, so untagged layout containers do not
                    // deepen the output.
                    print(c, tag != null ? indent + "  " : indent);
                }
            }
            // Adjacent equal images are counted: four images named a, a, a, b print "bars: a*3 b".
            if (!images.isEmpty()) System.out.println(indent + "  bars: " + runs(images));
        }
    }

    private String name(int id) {
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            // Ids that are not app resources, such as generated view ids, make
            // getResourceEntryName throw and print as "id" plus the number.
            return "id" + id;
        }
    }

    private String drawable(ImageView v) {
        if (v.getDrawable() == null) return "none";
        int res = shadowOf(v.getDrawable()).getCreatedFromResId();
        // Gives the drawable's resource entry name when it was created from a resource, "image"
        // for any other drawable, and "none" when there is none.
        return res > 0 ? name(res) : "image";
    }

    private static String runs(List<String> names) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.size(); ) {
            int j = i;
            while (j < names.size() && names.get(j).equals(names.get(i))) j++;
            sb.append(names.get(i)).append(j - i > 1 ? "*" + (j - i) : "").append(' ');
            i = j;
        }
        return sb.toString().trim();
    }

    private static String toastText(Toast t) {
        try {
            Object shadow = Shadow.extract(t);
            Field f = shadow.getClass().getDeclaredField("text");
            f.setAccessible(true);
            return String.valueOf(f.get(shadow));
        } catch (ReflectiveOperationException e) {
            // If the shadow's text field cannot be read, this falls back to the latest toast's
            // text, whichever toast that is.
            return ShadowToast.getTextOfLatestToast();
        }
    }
}
