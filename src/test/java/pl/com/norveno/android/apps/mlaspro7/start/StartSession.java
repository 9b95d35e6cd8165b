package pl.com.norveno.android.apps.mlaspro7.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.MenuPopupWindow;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.android.AppRelease;
import standin.license.LicenseServerStandIn;
import standin.update.UpdateServerStandIn;

/**
 * The host's part of the start, as one Robolectric session: mounts the external storage, creates
 * the application, starts the launcher activity named in the manifest and then follows the
 * commands read from standard input until it ends. Activities and services the app starts are
 * created as Android would (services through {@link HostServices}); results go back through the
 * asking activity's own result dispatch, to the activity or to the fragment that asked.
 *
 * Commands (a view is named by its id name, by its text or by the hint of an empty field):
 *   print | png [file] | tap VIEW [X Y] | longtap VIEW [X Y] | drag VIEW X1 Y1 X2 Y2 | type VIEW TEXT
 *   | menu ID_OR_TITLE|home | back
 *   (X Y: a pixel of the view, or without VIEW of the screen as the PNG shows it; a tap on a
 *   Spinner or a drop-down field opens its list, whose items are then tapped; type on a label
 *   types into the one field beside it; menu picks from a context or pop-up menu when one is
 *   showing, a long tap opening a view's context menu; views outside the window, as a ViewPager's
 *   other pages, are neither printed nor found)
 *   gps LAT LON [ACCURACY [ALTITUDE]] | wait MS | pick PATH (answers the system file picker) | help
 *   push KEY=VALUE ... | put HOSTFILE [DEVICE-DIR] | pull DEVICE-PATH HOSTPATH | open URI | notify | press BUTTON
 *   range DISTANCE [AZIMUTH [INCLINATION]] (the rangefinder measures) | devices (the paired devices, see HostDevices)
 * The server stand-ins run for the whole session ({@link HostServers}); the system's downloads,
 * documents and share targets, push messages and notifications are {@link HostSystem}'s.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {HostServices.class, HostDevices.class, FrameworkTabHost.class, FrameworkTabHost.Spec.class})
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartSession {

    private static final PrintStream OUT = System.out;

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** What each screen of the stack was started with when its starter waits for its result, else null. */
    private final List<ShadowActivity.IntentForResult> requests = new ArrayList<>();
    private Application app;
    private int toastCount;
    private int pngCount;
    private LicenseServerStandIn licenseServer;
    private UpdateServerStandIn updateServer;
    private final HostServers servers = new HostServers();
    private HostSystem system;
    /** The screen waiting for the system's file picker, and what it asked the picker. */
    private Activity picker;
    private Intent pickerRequest;

    @Test
    public void run() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        // The device's storage: about 12 GB free everywhere.
        ShadowStatFs.registerStats("/", 4000000, 3000000, 3000000);
        // The device's id, which a phone always has (the licence screen shows it, the licence request carries it).
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f8a2c61d09b4e75");
        system = new HostSystem(app, OUT);
        startStandIns();
        HostDevices.start(app);

        Class<? extends Activity> launcher = findLauncher();
        OUT.println("[host] application " + app.getClass().getName() + ", launcher " + launcher.getName());
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, launcher.getName());
        push(Robolectric.buildActivity(launcher, main), null);
        settle();
        print();
        png(null);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            OUT.println("> " + line);
            try {
                if (!command(line)) {
                    break;
                }
            } catch (Throwable t) {
                OUT.println("[host] the command failed: " + t);
                for (StackTraceElement e : t.getStackTrace()) {
                    if (e.getClassName().startsWith("pl.com.")) {
                        OUT.println("    at " + e);
                    }
                }
            }
            if (stack.isEmpty()) {
                OUT.println("[host] the application closed its last screen");
                break;
            }
        }
        stopStandIns();
    }

    /* ** stand-ins ************************************************************************** */

    private void startStandIns() throws Exception {
        licenseServer = LicenseServerStandIn.start();
        // The update server, where R.string.app_update_descriptor_url points, holds the installed release.
        updateServer = new UpdateServerStandIn(app.getString(pl.com.norveno.android.apps.mlaspro7.R.string.xml_tag_name));
        PackageInfo installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        updateServer.addApk(AppRelease.getVersion().code, installed.versionCode, installed.versionName, new byte[0]);
        updateServer.setManual(HostServers.userManual());
        updateServer.start(47212);
        // The licence client's setting points at the stand-in.
        app.getSharedPreferences("appLicense", Context.MODE_PRIVATE).edit()
                .putString("licenseServerUrl", licenseServer.getUrl()).commit();
        servers.start(app);
        OUT.println("[host] servers on this machine:");
        OUT.println("[host]   licence     " + licenseServer.getUrl() + "  (refuses every key)");
        OUT.println("[host]   update      " + updateServer.baseUrl() + "  (update descriptor, user manual)");
        servers.print(OUT);
    }

    private void stopStandIns() throws Exception {
        servers.stop();
        if (licenseServer != null) {
            licenseServer.stop();
        }
        if (updateServer != null) {
            updateServer.stop();
        }
    }

    /* ** commands *************************************************************************** */

    private boolean command(String line) throws Exception {
        String[] parts = line.split("\\s+", 2);
        String cmd = parts[0].toLowerCase(Locale.ROOT);
        String arg = parts.length > 1 ? parts[1].trim() : "";
        switch (cmd) {
            case "print":
                print();
                return true;
            case "png":
                png(arg.isEmpty() ? null : arg);
                return true;
            case "tap":
            case "longtap": {
                String[] at = splitPoints(arg, 2);
                if (at == null) {
                    tap(find(arg), cmd.equals("longtap"));
                    break;
                }
                View view = at[0].isEmpty() ? topWindow() : find(at[0]);
                float[] xy = pixel(at[0], view, at[1], at[2]);
                if (cmd.equals("longtap")) {
                    touch(view, xy[0], xy[1], xy[0], xy[1], ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100);
                } else {
                    touch(view, xy[0], xy[1], xy[0], xy[1], 50);
                    // the finger is gone before the next tap, which is no double tap
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
                }
                break;
            }
            case "drag": {
                String[] at = splitPoints(arg, 4);
                if (at == null) {
                    throw new IllegalArgumentException("drag VIEW X1 Y1 X2 Y2");
                }
                View view = at[0].isEmpty() ? topWindow() : find(at[0]);
                float[] from = pixel(at[0], view, at[1], at[2]);
                float[] to = pixel(at[0], view, at[3], at[4]);
                // held still before it is lifted, so the map is moved, not flung
                touch(view, from[0], from[1], to[0], to[1], 250);
                break;
            }
            case "type": {
                String[] target = splitTarget(arg);
                View view = find(target[0]);
                if (!(view instanceof EditText) && view.getParent() instanceof ViewGroup) {
                    // a label names the one text field beside it or under it, as a hint does
                    View field = onlyField((ViewGroup) view.getParent());
                    view = field != null ? field : view;
                }
                if (!(view instanceof TextView)) {
                    throw new IllegalArgumentException("not a text field: " + target[0]);
                }
                view.requestFocus();
                ((TextView) view).setText(target[1]);
                break;
            }
            case "menu":
                menu(arg);
                break;
            case "back":
                back();
                break;
            case "pick": {
                if (picker == null && system.pick(arg)) {
                    break;
                }
                if (picker == null) {
                    throw new IllegalStateException("no file picker is open");
                }
                Activity asker = picker;
                picker = null;
                Intent data = new Intent().setData(Uri.fromFile(new File(arg).getAbsoluteFile()));
                shadowOf(asker).receiveResult(pickerRequest, Activity.RESULT_OK, data);
                break;
            }
            case "gps":
                gps(arg);
                HostDevices.gps();
                break;
            case "push":
                system.push(arg);
                break;
            case "put":
                system.put(arg);
                return true;
            case "pull":
                system.pull(arg);
                return true;
            case "open": {
                Intent view = HostSystem.view(arg);
                Class<? extends Activity> target = resolveActivity(view);
                if (target == null) {
                    throw new IllegalArgumentException("no screen of the app opens " + arg);
                }
                OUT.println("[host] starting " + target.getSimpleName());
                push(Robolectric.buildActivity(target, view), null);
                break;
            }
            case "notify":
                system.notifications();
                return true;
            case "press":
                system.press(arg);
                break;
            case "range":
                HostDevices.range(arg);
                break;
            case "devices":
                OUT.println(HostDevices.describe());
                return true;
            case "wait": {
                long ms = Long.parseLong(arg);
                // Background threads run on the real clock, the main looper on the scene's.
                Thread.sleep(ms);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
                break;
            }
            case "help":
                OUT.println("print | png [file] | tap VIEW [X Y] | longtap VIEW [X Y] | drag VIEW X1 Y1 X2 Y2 | type VIEW TEXT"
                        + " | menu ID_OR_TITLE|home | back | gps LAT LON [ACCURACY [ALTITUDE]] | wait MS | pick PATH"
                        + "   (VIEW = id name, text or hint of an empty field; X Y = a pixel of VIEW, or of the screen as"
                        + " the PNG shows it when VIEW is left out; tap a Spinner or a drop-down field to open its list,"
                        + " then tap an item; longtap a view with a context menu to open it, then menu ITEM picks from it"
                        + " as from a pop-up menu; quote a name with spaces for type: type \"Nazwa pola\" tekst)");
                OUT.println("push KEY=VALUE ... (a push message) | put HOSTFILE [DEVICE-DIR] | pull DEVICE-PATH HOSTPATH"
                        + " (device paths from the storage's root) | open URI (a link) | notify (the notifications)"
                        + " | press BUTTON (of a notification) | pick PATH also saves what the app shares");
                OUT.println("range DISTANCE [AZIMUTH [INCLINATION]] (the rangefinder measures: metres, degrees) | devices"
                        + " (the paired Bluetooth devices and what the app sent them)");
                return true;
            case "quit":
            case "exit":
                return false;
            default:
                OUT.println("[host] unknown command; try help");
                return true;
        }
        settle();
        print();
        return true;
    }

    /** "name rest" or "\"name with spaces\" rest". */
    private static String[] splitTarget(String arg) {
        if (arg.startsWith("\"")) {
            int end = arg.indexOf('"', 1);
            return new String[]{arg.substring(1, end), arg.substring(end + 1).trim()};
        }
        String[] p = arg.split("\\s+", 2);
        return new String[]{p[0], p.length > 1 ? p[1] : ""};
    }

    /**
     * "[name] N1 .. Nn" (a name with spaces may be quoted): the name ("" for none) and the n
     * numbers, or null.
     */
    private static String[] splitPoints(String arg, int n) {
        String[] p = arg.split("\\s+");
        if (p.length < n) {
            return null;
        }
        String[] out = new String[n + 1];
        for (int i = 0; i < n; i++) {
            out[i + 1] = p[p.length - n + i];
            if (!out[i + 1].matches("-?\\d+(\\.\\d+)?")) {
                return null;
            }
        }
        out[0] = String.join(" ", Arrays.copyOf(p, p.length - n)).replaceAll("^\"(.*)\"$", "$1");
        return out;
    }

    /**
     * The pixel (x, y) of the named view, or without a name the pixel of the screen as the PNG
     * shows it, in the window on top (a dialog is drawn in the middle of the screen).
     */
    private float[] pixel(String name, View view, String x, String y) {
        float[] xy = {Float.parseFloat(x), Float.parseFloat(y)};
        View decor = top().getWindow().getDecorView();
        if (name.isEmpty() && view != decor) {
            xy[0] -= Math.max(0, (decor.getWidth() - view.getWidth()) / 2f);
            xy[1] -= Math.max(0, (decor.getHeight() - view.getHeight()) / 2f);
        }
        return xy;
    }

    /**
     * A finger put on the pixel (x, y) of the view, moved to (toX, toY) and lifted holdMs later, as
     * the window hands it on: what lies on top at that pixel gets it.
     */
    private static void touch(View view, float x, float y, float toX, float toY, long holdMs) {
        int[] origin = new int[2];
        view.getLocationInWindow(origin);
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, origin[0] + x, origin[1] + y, 0));
        int steps = x == toX && y == toY ? 0 : 10;
        for (int i = 1; i <= steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    origin[0] + x + (toX - x) * i / steps, origin[1] + y + (toY - y) * i / steps, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                origin[0] + toX, origin[1] + toY, 0));
    }

    private void tap(View view, boolean longTap) {
        if (!view.isEnabled()) {
            OUT.println("[host] the view is disabled; nothing happens");
            return;
        }
        if (longTap) {
            if (view.isLongClickable() || view.hasOnLongClickListeners()) {
                // held on its middle: a context menu opens there, as under a finger
                view.performLongClick(view.getWidth() / 2f, view.getHeight() / 2f);
                return;
            }
            AdapterView<?> list = enclosingAdapterView(view);
            if (list != null) {
                View row = rowOf(list, view);
                int position = list.getPositionForView(row);
                if (list.getOnItemLongClickListener() != null) {
                    list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
                    return;
                }
            }
            // A finger held on the middle of the view, as a gesture detector reads it.
            float x = view.getWidth() / 2f;
            float y = view.getHeight() / 2f;
            touch(view, x, y, x, y, ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100);
            return;
        }
        if (view instanceof AutoCompleteTextView) {
            // A finger on the field: it takes the focus and opens its drop-down as its touch does.
            touch(view, view.getWidth() / 2f, view.getHeight() / 2f, view.getWidth() / 2f, view.getHeight() / 2f, 50);
            return;
        }
        // a check box that takes no touch itself (clickable false) leaves it to its row, as under a finger
        if (view.hasOnClickListeners() || view instanceof CompoundButton && view.isClickable()) {
            view.performClick();
            return;
        }
        AdapterView<?> list = enclosingAdapterView(view);
        if (list != null) {
            View row = rowOf(list, view);
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
            return;
        }
        View v = view;
        while (v != null && !v.hasOnClickListeners()) {
            ViewParent p = v.getParent();
            v = p instanceof View ? (View) p : null;
        }
        (v != null ? v : view).performClick();
    }

    /**
     * The menu the window built for the action bar and its overflow (the activity's own
     * onCreateOptionsMenu), or the one Robolectric recorded.
     */
    private static Menu optionsMenu(Activity activity) {
        try {
            Window window = activity.getWindow();
            Method getPanelState = window.getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
            getPanelState.setAccessible(true);
            Object state = getPanelState.invoke(window, Window.FEATURE_OPTIONS_PANEL, false);
            if (state != null) {
                Field menuField = state.getClass().getDeclaredField("menu");
                menuField.setAccessible(true);
                Menu menu = (Menu) menuField.get(state);
                if (menu != null) {
                    return menu;
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // no window panel: fall back to what Robolectric saw
        }
        return shadowOf(activity).getOptionsMenu();
    }

    private static AdapterView<?> enclosingAdapterView(View view) {
        ViewParent p = view.getParent();
        while (p instanceof View) {
            if (p instanceof AdapterView) {
                return (AdapterView<?>) p;
            }
            p = p.getParent();
        }
        return null;
    }

    private static View rowOf(AdapterView<?> list, View view) {
        View row = view;
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** The pop-up menu on the screen, if one is showing. */
    private static PopupMenu shownPopup() {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        return popup != null && shadowOf(popup).isShowing() ? popup : null;
    }

    /** The drop-down list of a Spinner or of a text field, if one is showing. */
    private static ListPopupWindow shownList() {
        ListPopupWindow list = ShadowListPopupWindow.getLatestListPopupWindow();
        return list != null && list.isShowing() ? list : null;
    }

    /**
     * The context menu the top window shows after a long tap on a view registered for one (the
     * window keeps it while its list or dialog is up), or null.
     */
    private Menu shownContextMenu() {
        Dialog dialog = topDialog();
        Window window = dialog != null ? dialog.getWindow() : top().getWindow();
        try {
            Field menu = window.getClass().getDeclaredField("mContextMenu");
            Field helper = window.getClass().getDeclaredField("mContextMenuHelper");
            menu.setAccessible(true);
            helper.setAccessible(true);
            return helper.get(window) != null ? (Menu) menu.get(window) : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private MenuItem item(Menu menu, String arg) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (arg.equalsIgnoreCase(idName(item.getItemId()))
                    || (item.getTitle() != null && arg.equalsIgnoreCase(item.getTitle().toString()))) {
                return item;
            }
        }
        return null;
    }

    private void menu(String arg) {
        Activity activity = top();
        Menu context = shownContextMenu();
        MenuItem picked = context == null ? null : item(context, arg);
        if (picked != null) {
            // as the context menu's list does: the window hands the item to the screen
            // (onContextItemSelected of the activity, then of its fragments) and closes the menu
            ((MenuBuilder) context).performItemAction(picked, 0);
            return;
        }
        PopupMenu popup = shownPopup();
        picked = popup == null ? null : item(popup.getMenu(), arg);
        if (picked != null) {
            popup.dismiss();
            if (shadowOf(popup).getOnMenuItemClickListener() != null) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(picked);
            }
            return;
        }
        if ("home".equalsIgnoreCase(arg)) {
            // the action bar's home (app icon / up) item
            shadowOf(activity).clickMenuItem(android.R.id.home);
            return;
        }
        Menu menu = optionsMenu(activity);
        if (menu == null) {
            throw new IllegalStateException("this screen has no options menu");
        }
        MenuItem found = item(menu, arg);
        if (found == null) {
            throw new IllegalArgumentException("no menu item " + arg);
        }
        if (!found.isVisible() || !found.isEnabled()) {
            OUT.println("[host] the item is " + (found.isVisible() ? "disabled" : "hidden") + "; picking it anyway");
        }
        if (found.getActionView() != null && found.getActionView().hasOnClickListeners()) {
            found.getActionView().performClick();
        } else {
            activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, found);
        }
    }

    private void back() {
        if (system.back()) {
            return;
        }
        if (picker != null) {
            Activity asker = picker;
            picker = null;
            shadowOf(asker).receiveResult(pickerRequest, Activity.RESULT_CANCELED, null);
            return;
        }
        ListPopupWindow list = shownList();
        if (list != null) {
            list.dismiss();
            return;
        }
        PopupMenu popup = shownPopup();
        if (popup != null) {
            popup.dismiss();
            return;
        }
        Dialog dialog = topDialog();
        if (dialog != null) {
            dialog.onBackPressed();
            return;
        }
        top().onBackPressed();
    }

    private void gps(String arg) {
        String[] p = arg.split("\\s+");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(Double.parseDouble(p[0]));
        location.setLongitude(Double.parseDouble(p[1]));
        location.setAccuracy(p.length > 2 ? Float.parseFloat(p[2]) : 3f);
        if (p.length > 3) {
            location.setAltitude(Double.parseDouble(p[3]));
        }
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadow = shadowOf(manager);
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadow.simulateLocation(location);
    }

    /* ** activities, services, results ******************************************************** */

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> findLauncher() throws ClassNotFoundException {
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(query, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("the manifest names no launcher activity");
        }
        return (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private void push(ActivityController<? extends Activity> controller, ShadowActivity.IntentForResult request) {
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        stack.add(controller);
        requests.add(request);
        controller.setup();
    }

    /** Runs what the app has posted, starts what it asked for and closes finished screens. */
    private void settle() throws InterruptedException {
        for (int round = 0; round < 10 && !stack.isEmpty(); round++) {
            shadowOf(Looper.getMainLooper()).idle();
            ((HostServices) Shadow.extract(InstrumentationRegistry.getInstrumentation())).settle();
            boolean changed = handleStarts();
            changed |= handleFinished();
            changed |= system.settle();
            if (!changed && round >= 3) {
                break;
            }
            Thread.sleep(50);
        }
        // The window draws itself, frame by frame while something on it moves as it draws (a
        // drawer sliding open), for at most the longest slide.
        for (int frame = 0; frame < 40 && !stack.isEmpty(); frame++) {
            screen();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Dialog dialog = topDialog();
            if (!top().getWindow().getDecorView().isDirty()
                    && (dialog == null || !dialog.getWindow().getDecorView().isDirty())) {
                break;
            }
        }
        reportToasts();
    }

    @SuppressWarnings("unchecked")
    private boolean handleStarts() {
        boolean changed = false;
        if (stack.isEmpty()) {
            return false;
        }
        // What the top screen asked for; screens it starts ask in the next round.
        Activity asker = top();
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(asker).getNextStartedActivityForResult()) != null) {
            Intent intent = started.intent;
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                // The system's permission dialog, answered as a person who allows; the answer goes
                // back as the system's result, so the screen (or its fragment) may ask again.
                String[] names = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                int[] results = new int[names.length];
                shadowOf(app).grantPermissions(names);
                OUT.println("[host] permission granted: " + String.join(", ", names));
                shadowOf(asker).receiveResult(intent, Activity.RESULT_OK, new Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
                changed = true;
                continue;
            }
            Class<? extends Activity> target = resolveActivity(intent);
            if (target == null && (Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction())
                    || Intent.ACTION_GET_CONTENT.equals(intent.getAction()) || Intent.ACTION_CREATE_DOCUMENT.equals(intent.getAction()))) {
                // The system's file picker: the person answers it with "pick PATH" (or back).
                picker = asker;
                pickerRequest = intent;
                OUT.println("[host] the system file picker is open (" + intent.getType() + "): pick PATH | back");
                continue;
            }
            if (target == null && system.takes(intent)) {
                continue;
            }
            if (target == null) {
                OUT.println("[host] intent for another application, not handled here: " + describe(intent));
                continue;
            }
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && clearTop(target)) {
                changed = true;
                continue;
            }
            OUT.println("[host] starting " + target.getSimpleName()
                    + (started.requestCode >= 0 ? " for result " + started.requestCode : ""));
            push(Robolectric.buildActivity(target, intent), started.requestCode >= 0 ? started : null);
            changed = true;
        }
        // Services of the app are run by HostServices; the others belong to no one here.
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (resolveService(service) == null) {
                OUT.println("[host] service intent not handled: " + describe(service));
            }
        }
        return changed;
    }

    /** FLAG_ACTIVITY_CLEAR_TOP: the screens above one of the target's class close, and it comes back. */
    private boolean clearTop(Class<? extends Activity> target) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().getClass() == target) {
                OUT.println("[host] back to " + target.getSimpleName() + " (the screens above it close)");
                for (int j = stack.size() - 1; j > i; j--) {
                    stack.get(j).get().finish();
                }
                return true;
            }
        }
        return false;
    }

    private boolean handleFinished() {
        boolean changed = false;
        while (!stack.isEmpty() && top().isFinishing()) {
            ActivityController<? extends Activity> finished = stack.remove(stack.size() - 1);
            ShadowActivity.IntentForResult request = requests.remove(requests.size() - 1);
            Activity child = finished.get();
            int resultCode = shadowOf(child).getResultCode();
            Intent data = shadowOf(child).getResultIntent();
            finished.pause().stop().destroy();
            OUT.println("[host] " + child.getClass().getSimpleName() + " closed (result " + resultCode + ")");
            if (!stack.isEmpty()) {
                ActivityController<? extends Activity> parent = stack.get(stack.size() - 1);
                if (request != null) {
                    // through the activity's own result dispatch, which hands it to the fragment
                    // that asked when one did
                    shadowOf(parent.get()).receiveResult(request.intent, resultCode, data);
                }
                parent.restart().resume();
            }
            changed = true;
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> resolveActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (info == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
                return null;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        try {
            Class<?> cls = Class.forName(component.getClassName());
            return Activity.class.isAssignableFrom(cls) ? (Class<? extends Activity>) cls : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private ResolveInfo resolveService(Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        return info != null && info.serviceInfo != null && app.getPackageName().equals(info.serviceInfo.packageName)
                ? info : null;
    }

    private static String describe(Intent intent) {
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            return "chooser " + (inner == null ? "" : describe(inner));
        }
        StringBuilder sb = new StringBuilder(intent.toString());
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                sb.append("\n      ").append(key).append(" = ")
                        .append(value instanceof String[] ? String.join(", ", (String[]) value) : value);
            }
        }
        return sb.toString();
    }

    private void reportToasts() {
        int count = ShadowToast.shownToastCount();
        if (count != toastCount) {
            toastCount = count;
            OUT.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
    }

    /* ** the screen as text ******************************************************************** */

    /**
     * The dialogs shown, each once, in the order they were last shown: Robolectric lists a dialog
     * again each time it is shown, as a dialog fragment's dialog is when its screen comes back.
     */
    private static List<Dialog> shownDialogs() {
        List<Dialog> all = ShadowDialog.getShownDialogs();
        List<Dialog> once = new ArrayList<>();
        for (int i = 0; i < all.size(); i++) {
            if (all.lastIndexOf(all.get(i)) == i) {
                once.add(all.get(i));
            }
        }
        return once;
    }

    private Dialog topDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (onTopScreen(dialogs.get(i))) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    /** A dialog showing over the top screen (one left open on a screen below is hidden by it). */
    private boolean onTopScreen(Dialog dialog) {
        if (!dialog.isShowing()) {
            return false;
        }
        Context context = dialog.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return !(context instanceof Activity) || context == top();
    }

    private View topWindow() {
        Dialog dialog = topDialog();
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /** In the drop-down list when one is open, else in the top window. */
    private View find(String name) {
        ListPopupWindow list = shownList();
        View found = list != null && list.getListView() != null ? findIn(list.getListView(), name) : null;
        if (found == null) {
            found = findIn(topWindow(), name);
        }
        if (found == null) {
            throw new IllegalArgumentException("no view " + name + " on the screen");
        }
        return found;
    }

    private View findIn(View root, String name) {
        View found = find(root, name, true);
        if (found == null) {
            found = find(root, name, false);
        }
        if (found == null && scrollTo(root, root, name)) {
            found = find(root, name, true);
            if (found == null) {
                found = find(root, name, false);
            }
        }
        return found;
    }

    /** As a person scrolls: brings the first row of a list that shows the name onto the screen. */
    private boolean scrollTo(View root, View view, String name) {
        if (!onScreen(view)) {
            return false;
        }
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int position = 0; position < list.getCount(); position++) {
                View row = list.getAdapter().getView(position, null, (ViewGroup) list);
                row.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
                if (rowShows(row, name)) {
                    OUT.println("[host] scrolling to row " + position);
                    list.setSelection(position);
                    root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
                    root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (scrollTo(root, group.getChildAt(i), name)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean rowShows(View view, String name) {
        String t = text(view);
        if (t != null && t.toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (rowShows(((ViewGroup) view).getChildAt(i), name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** exact: id name or whole text; otherwise text containing the name. */
    private View find(View view, String name, boolean exact) {
        if (!onScreen(view)) {
            return null;
        }
        if (exact) {
            if (name.equalsIgnoreCase(idName(view.getId())) || name.equalsIgnoreCase(text(view))
                    || name.equalsIgnoreCase(hint(view))) {
                return view;
            }
        } else {
            String t = text(view) != null ? text(view) : hint(view);
            if (t != null && t.toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))) {
                return view;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View f = find(group.getChildAt(i), name, exact);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Shown, and not lying outside the window: each parent on the way up has some of it within
     * its bounds (a ViewPager's neighbour pages lie beside the current one), but for the scroll
     * views, whose content a person scrolls to.
     */
    private static boolean onScreen(View view) {
        if (!view.isShown()) {
            return false;
        }
        View child = view;
        while (child.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) child.getParent();
            if (!(parent instanceof ScrollView || parent instanceof HorizontalScrollView)
                    && parent.getWidth() > 0 && parent.getHeight() > 0) {
                RectF at = new RectF(0, 0, child.getWidth(), child.getHeight());
                at.offset(child.getX() - parent.getScrollX(), child.getY() - parent.getScrollY());
                boolean inside = at.isEmpty()
                        ? at.left >= 0 && at.left <= parent.getWidth() && at.top >= 0 && at.top <= parent.getHeight()
                        : at.intersects(0, 0, parent.getWidth(), parent.getHeight());
                if (!inside) {
                    return false;
                }
            }
            child = parent;
        }
        return true;
    }

    private String idName(int id) {
        // ids the app generates carry no package, as resource ids do
        if (id == View.NO_ID || (id >>> 24) == 0) {
            return null;
        }
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (Exception e) {
            return null;
        }
    }

    private static String text(View view) {
        if (view instanceof TextView && ((TextView) view).getText() != null && ((TextView) view).getText().length() > 0) {
            return ((TextView) view).getText().toString();
        }
        if (view.getContentDescription() != null && view.getContentDescription().length() > 0) {
            return view.getContentDescription().toString();
        }
        return null;
    }

    /** The one text field shown among the group's children, or null. */
    private static View onlyField(ViewGroup group) {
        View field = null;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof EditText && onScreen(group.getChildAt(i))) {
                if (field != null) {
                    return null;
                }
                field = group.getChildAt(i);
            }
        }
        return field;
    }

    /** The hint of an empty text field, which names it on the screen. */
    private static String hint(View view) {
        if (view instanceof EditText && ((EditText) view).length() == 0 && ((EditText) view).getHint() != null) {
            return ((EditText) view).getHint().toString();
        }
        return null;
    }

    private void print() {
        if (stack.isEmpty()) {
            return;
        }
        Activity activity = top();
        OUT.println("=== " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\" ===");
        printViews(activity.getWindow().getDecorView(), 0);
        Menu menu = optionsMenu(activity);
        if (menu != null && menu.size() > 0) {
            OUT.println("--- menu ---");
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                OUT.println("  [" + idName(item.getItemId()) + "] \"" + item.getTitle() + "\""
                        + (item.isVisible() ? "" : " (hidden)") + (item.isEnabled() ? "" : " (disabled)")
                        + (item.isCheckable() ? (item.isChecked() ? " checked" : " unchecked") : ""));
            }
        }
        PopupMenu popup = shownPopup();
        if (popup != null) {
            OUT.println("--- pop-up menu ---");
            printItems(popup.getMenu());
        }
        Menu context = shownContextMenu();
        if (context != null) {
            OUT.println("--- context menu ---");
            printItems(context);
        }
        for (Dialog dialog : shownDialogs()) {
            if (onTopScreen(dialog)) {
                OUT.println("--- dialog " + dialog.getClass().getSimpleName() + " ---");
                printViews(dialog.getWindow().getDecorView(), 1);
            }
        }
        ListPopupWindow list = shownList();
        // a menu's own list is listed above as the menu
        if (list != null && list.getListView() != null && !(list instanceof MenuPopupWindow)) {
            OUT.println("--- drop-down list ---");
            printViews(list.getListView(), 1);
        }
        OUT.println("===");
    }

    private void printItems(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                OUT.println("  [" + idName(item.getItemId()) + "] \"" + item.getTitle() + "\"" + (item.isEnabled() ? "" : " (disabled)"));
            }
        }
    }

    private void printViews(View view, int depth) {
        if (!onScreen(view)) {
            return;
        }
        boolean interesting = view.getId() != View.NO_ID || text(view) != null
                || view.hasOnClickListeners() || !(view instanceof ViewGroup);
        int childDepth = depth;
        if (interesting && !isDecorFiller(view)) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < depth; i++) {
                sb.append("  ");
            }
            sb.append(view.getClass().getSimpleName());
            String id = idName(view.getId());
            if (id != null) {
                sb.append(" #").append(id);
            }
            String t = text(view);
            if (t != null) {
                sb.append(" \"").append(t.replace("\n", "\\n")).append('"');
            }
            if (view instanceof EditText) {
                sb.append(hint(view) != null ? " [field, hint \"" + hint(view) + "\"]" : " [field]");
            }
            if (view instanceof TextView && ((TextView) view).getError() != null) {
                sb.append(" [error \"").append(((TextView) view).getError()).append("\"]");
            }
            if (view instanceof Checkable) {
                sb.append(((Checkable) view).isChecked() ? " [checked]" : " [unchecked]");
            }
            if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) {
                sb.append(" [").append(((ProgressBar) view).getProgress()).append('/').append(((ProgressBar) view).getMax()).append(']');
            }
            if (!view.isEnabled()) {
                sb.append(" [disabled]");
            }
            if (view.isSelected()) {
                sb.append(" [selected]");
            }
            if (view.isActivated()) {
                sb.append(" [activated]");
            }
            if (view.hasOnClickListeners() && !(view instanceof ImageView && t == null && id == null)) {
                sb.append(" [tap]");
            }
            if (view instanceof AdapterView) {
                sb.append(" [list of ").append(((AdapterView<?>) view).getCount()).append(']');
            }
            OUT.println(sb);
            childDepth = depth + 1;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printViews(group.getChildAt(i), childDepth);
            }
        }
    }

    /** The window frame's own containers, which say nothing about the screen. */
    private boolean isDecorFiller(View view) {
        String id = idName(view.getId());
        return view instanceof ViewGroup && id != null
                && (id.equals("content") || id.equals("action_bar_root") || id.equals("decor_content_parent")
                || id.equals("action_bar_container") || id.equals("action_mode_bar_stub"));
    }

    /* ** the screen as PNG ******************************************************************** */

    private void png(String name) throws Exception {
        if (stack.isEmpty()) {
            return;
        }
        Bitmap bitmap = screen();
        File file = new File(name != null ? name : String.format(Locale.ROOT, "target/screen-%02d.png", pngCount++));
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        OUT.println("[host] saved " + file.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    /** The top screen drawn as the device draws it, with its dialogs over it. */
    private Bitmap screen() {
        View decor = top().getWindow().getDecorView();
        int width = Math.max(decor.getWidth(), 1);
        int height = Math.max(decor.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        for (Dialog dialog : shownDialogs()) {
            if (onTopScreen(dialog)) {
                View d = dialog.getWindow().getDecorView();
                canvas.drawColor(0x66000000);
                canvas.save();
                canvas.translate(Math.max(0, (width - d.getWidth()) / 2f), Math.max(0, (height - d.getHeight()) / 2f));
                d.draw(canvas);
                canvas.restore();
            }
        }
        ListPopupWindow list = shownList();
        if (list != null && list.getListView() != null) {
            // the drop-down list where its window lies
            View d = list.getListView().getRootView();
            WindowManager.LayoutParams at = (WindowManager.LayoutParams) d.getLayoutParams();
            canvas.save();
            canvas.translate(at.x, at.y);
            d.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }
}
