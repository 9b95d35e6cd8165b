package pl.com.norveno.android.apps.mlaspro7.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host's part for the phone's system apps and services: the download manager carries out
 * the requests queued with it; the documents app answers "where to save" (pick PATH); a share
 * target on the host takes what the app sends or hands to a viewer (pick PATH saves it); push
 * messages reach the app's messaging service; files pass between the host and the device's
 * storage; the buttons of a shown notification can be pressed.
 */
final class HostSystem {

    private static final Pattern PUSH_PAIR = Pattern.compile("([^\\s=]+)=(\"([^\"]*)\"|\\S*)");

    private final Application app;
    private final PrintStream out;
    private final Set<Long> downloads = new HashSet<>();
    /** What the app last handed to another application (shared, or given to a viewer). */
    private Intent shared;

    HostSystem(Application app, PrintStream out) {
        this.app = app;
        this.out = out;
        // The device's documents app (where "save on device" asks where to put a file) and a share
        // target that hands what it gets to the host.
        addApp(new ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity"),
                "Pliki", Intent.CATEGORY_OPENABLE, Intent.ACTION_CREATE_DOCUMENT, Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_GET_CONTENT);
        addApp(new ComponentName("host.share", "host.share.SaveOnHost"), "Host (pick PATH)", null,
                Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE);
        out.println("[host] the device's storage (put/pull paths start here): " + Environment.getExternalStorageDirectory()
                + "; the app's own folders: " + app.getExternalFilesDir(null) + ", " + app.getExternalCacheDir());
    }

    private void addApp(ComponentName component, String label, String category, String... actions) {
        ActivityInfo info = shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        info.nonLocalizedLabel = label;
        info.exported = true;
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (category != null) {
            filter.addCategory(category);
        }
        try {
            filter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /* ** the download manager ***************************************************************** */

    /**
     * Carries out the requests queued since the last call, as the download manager does: the file
     * at the address is written where the request says, the query then tells its status, size and
     * local address, and the apps hear that the download is complete.
     */
    boolean settle() {
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        List<Long> queued = new ArrayList<>();
        Cursor all = manager.query(new DownloadManager.Query());
        while (all.moveToNext()) {
            queued.add(all.getLong(all.getColumnIndex(DownloadManager.COLUMN_ID)));
        }
        all.close();
        boolean changed = false;
        for (long id : queued) {
            if (!downloads.add(id)) {
                continue;
            }
            DownloadManager.Request request = shadowOf(manager).getRequest(id);
            ShadowDownloadManager.ShadowRequest shadow = shadowOf(request);
            if (shadow.getDestination() == null) {
                // no destination: the download manager's own folder
                request.setDestinationUri(Uri.fromFile(new File(app.getExternalCacheDir(), shadow.getUri().getLastPathSegment())));
            }
            File destination = new File(shadow.getDestination().getPath());
            shadow.setStatus(DownloadManager.STATUS_RUNNING);
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(shadow.getUri().toString()).openConnection();
                for (Pair<String, String> header : shadow.getRequestHeaders()) {
                    connection.addRequestProperty(header.first, header.second);
                }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new java.io.IOException("HTTP " + connection.getResponseCode());
                }
                destination.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream()) {
                    Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                shadow.setTotalSize(destination.length());
                shadow.setBytesSoFar(destination.length());
                shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                out.println("[host] download " + id + " done: " + shadow.getUri() + " -> " + destination + " (" + destination.length() + " bytes)");
            } catch (Exception e) {
                shadow.setStatus(DownloadManager.STATUS_FAILED);
                out.println("[host] download " + id + " failed: " + shadow.getUri() + ": " + e.getMessage());
            }
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName())
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            changed = true;
        }
        return changed;
    }

    /* ** shares and viewers ********************************************************************* */

    /**
     * Takes an intent the app started for another application when the host answers it: a share
     * (or a chooser of one) or a file handed to a viewer. The person saves it with pick PATH.
     */
    boolean takes(Intent intent) {
        if (Intent.ACTION_CHOOSER.equals(intent.getAction()) && intent.getParcelableExtra(Intent.EXTRA_INTENT) != null) {
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        String action = intent.getAction();
        boolean viewed = Intent.ACTION_VIEW.equals(action) && intent.getData() != null
                && (ContentResolver.SCHEME_CONTENT.equals(intent.getData().getScheme())
                || ContentResolver.SCHEME_FILE.equals(intent.getData().getScheme()));
        if (!viewed && !Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            return false;
        }
        shared = intent;
        out.println("[host] " + (viewed ? "a viewer on the host shows " + intent.getData() : "the host's share target gets "
                + String.join(", ", sharedItems(intent))) + " (" + intent.getType() + "): pick PATH saves it | back");
        return true;
    }

    private static List<String> sharedItems(Intent intent) {
        List<String> items = new ArrayList<>();
        Object stream = intent.getExtras() == null ? null : intent.getExtras().get(Intent.EXTRA_STREAM);
        if (stream instanceof Uri) {
            items.add(stream.toString());
        } else if (stream instanceof List) {
            for (Object uri : (List<?>) stream) {
                items.add(String.valueOf(uri));
            }
        }
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (text != null) {
            items.add("text \"" + (text.length() > 60 ? text.substring(0, 60) + "…" : text).replace("\n", "\\n") + "\"");
        }
        return items;
    }

    /** Saves what was shared at the host's path (into it, when it is a folder); false when nothing waits. */
    boolean pick(String path) throws Exception {
        if (shared == null) {
            return false;
        }
        Intent intent = shared;
        shared = null;
        File target = new File(path).getAbsoluteFile();
        List<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            uris.add(intent.getData());
        } else if (intent.getExtras() != null && intent.getExtras().get(Intent.EXTRA_STREAM) instanceof Uri) {
            uris.add((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
        } else if (intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM) != null) {
            for (Parcelable uri : intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
                uris.add((Uri) uri);
            }
        }
        if (uris.isEmpty()) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            Files.write(target.toPath(), String.valueOf(text).getBytes(StandardCharsets.UTF_8));
            out.println("[host] saved the shared text to " + target);
            return true;
        }
        for (Uri uri : uris) {
            File file = target.isDirectory() || uris.size() > 1 ? new File(target, uri.getLastPathSegment()) : target;
            file.getParentFile().mkdirs();
            try (InputStream in = app.getContentResolver().openInputStream(uri)) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            out.println("[host] saved " + uri + " to " + file + " (" + file.length() + " bytes)");
        }
        return true;
    }

    /** The person leaves the share target or viewer without saving. */
    boolean back() {
        if (shared == null) {
            return false;
        }
        shared = null;
        out.println("[host] back from the other application");
        return true;
    }

    /* ** push messages, files, links ************************************************************ */

    /** A push message (KEY=VALUE ..., a value with spaces in quotes) to the app's messaging service. */
    void push(String arg) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        Matcher pair = PUSH_PAIR.matcher(arg);
        while (pair.find()) {
            message.putExtra(pair.group(1), pair.group(3) != null ? pair.group(3) : pair.group(2));
        }
        if (message.getExtras() == null) {
            throw new IllegalArgumentException("push KEY=VALUE ...");
        }
        out.println("[host] push message with " + String.join(", ", new ArrayList<>(message.getExtras().keySet())));
        app.startService(message);
    }

    /** A path of the device's storage: relative to the root of the external storage, or absolute. */
    private static File onDevice(String path) {
        File file = new File(path);
        return file.isAbsolute() ? file : new File(Environment.getExternalStorageDirectory(), path);
    }

    /** put HOSTFILE [DEVICE-DIR]: a copy into the device's storage (its root unless a folder is named). */
    void put(String arg) throws Exception {
        String[] p = arg.split("\\s+", 2);
        File from = new File(p[0]).getAbsoluteFile();
        File dir = p.length > 1 ? onDevice(p[1]) : Environment.getExternalStorageDirectory();
        dir.mkdirs();
        File to = new File(dir, from.getName());
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        out.println("[host] copied to the device: " + to + " (" + to.length() + " bytes)");
    }

    /**
     * pull DEVICE-PATH HOSTPATH: a copy of a file of the device (or of a content address the app
     * handed out) on the host, into HOSTPATH when it is a folder.
     */
    void pull(String arg) throws Exception {
        String[] p = arg.split("\\s+", 2);
        if (p.length < 2) {
            throw new IllegalArgumentException("pull DEVICE-PATH HOSTPATH");
        }
        Uri from = p[0].startsWith(ContentResolver.SCHEME_CONTENT + ":") ? Uri.parse(p[0]) : Uri.fromFile(onDevice(p[0]));
        File to = new File(p[1]).getAbsoluteFile();
        if (to.isDirectory()) {
            to = new File(to, from.getLastPathSegment());
        }
        try (InputStream in = app.getContentResolver().openInputStream(from)) {
            Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        out.println("[host] copied from the device: " + from + " -> " + to + " (" + to.length() + " bytes)");
    }

    /** What a link opened outside the app (a shared map link) hands the app. */
    static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    /* ** notifications ************************************************************************** */

    private StatusBarNotification[] shown() {
        return ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
    }

    /** The notification's own layout, or the platform's (expanded when it expands), as the notification shade shows it. */
    private View layout(Notification notification) {
        RemoteViews views = notification.contentView;
        if (views == null) {
            Notification.Builder builder = Notification.Builder.recoverBuilder(app, notification);
            views = builder.createBigContentView();
            if (views == null) {
                views = builder.createContentView();
            }
        }
        return views.apply(app, new FrameLayout(app));
    }

    void notifications() {
        StatusBarNotification[] shown = shown();
        out.println("--- notifications (" + shown.length + ") ---");
        for (StatusBarNotification bar : shown) {
            Notification n = bar.getNotification();
            StringBuilder sb = new StringBuilder("  [" + bar.getId() + "]");
            CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
            CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (title != null) {
                sb.append(" \"").append(title).append('"');
            }
            if (text != null) {
                sb.append(" \"").append(text).append('"');
            }
            if (n.contentIntent != null) {
                sb.append(" [tap]");
            }
            List<String> buttons = new ArrayList<>();
            if (n.actions != null) {
                for (Notification.Action action : n.actions) {
                    buttons.add("\"" + action.title + "\"");
                }
            }
            View layout = layout(n);
            if (layout != null) {
                describe(layout, sb, buttons);
            }
            if (!buttons.isEmpty()) {
                sb.append("  buttons: ").append(String.join(", ", buttons));
            }
            out.println(sb);
        }
    }

    private void describe(View view, StringBuilder texts, List<String> buttons) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + '"' : " \"\"";
        if (!text.equals(" \"\"") && texts.indexOf(text) < 0) {
            texts.append(text);
        }
        if (view.hasOnClickListeners()) {
            buttons.add(idName(view.getId()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), texts, buttons);
            }
        }
    }

    /** press NAME: a button of a shown notification (its title, or the id name of a part of its layout), or a notification by its title. */
    void press(String name) throws Exception {
        StatusBarNotification[] shown = shown();
        for (int i = shown.length - 1; i >= 0; i--) {
            Notification n = shown[i].getNotification();
            if (n.actions != null) {
                for (Notification.Action action : n.actions) {
                    if (action.title != null && name.equalsIgnoreCase(action.title.toString())) {
                        out.println("[host] pressed \"" + action.title + "\"");
                        action.actionIntent.send();
                        return;
                    }
                }
            }
            View layout = layout(n);
            View button = layout == null ? null : find(layout, name);
            if (button != null) {
                out.println("[host] pressed " + name);
                button.performClick();
                return;
            }
            CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
            PendingIntent tap = n.contentIntent;
            if (tap != null && title != null && name.equalsIgnoreCase(title.toString())) {
                out.println("[host] tapped the notification \"" + title + "\"");
                tap.send();
                return;
            }
        }
        throw new IllegalArgumentException("no notification button " + name + "; try notify");
    }

    private View find(View view, String name) {
        if (view.hasOnClickListeners() && (name.equalsIgnoreCase(idName(view.getId()))
                || (view instanceof TextView && name.equalsIgnoreCase(((TextView) view).getText().toString())))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private String idName(int id) {
        try {
            return id == View.NO_ID ? null : app.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
