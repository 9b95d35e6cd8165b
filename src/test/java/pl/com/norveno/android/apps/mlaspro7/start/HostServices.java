/*
 * Carries out starts and binds of the app's own services by hand on the main looper, keeping one
 * Running record per component in a shared ordered map. Intents that resolve to another package
 * fall through to Robolectric's own handling. create makes the instance on first use, and
 * destroyIfDone drops it once it is neither started nor bound. Both rewrite the ActivityManager's
 * running list through publish. Stop requests only take effect when the session calls settle.
 */
package pl.com.norveno.android.apps.mlaspro7.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * The host's part for the application's own services, as Android does it: one instance of a
 * service, created on the main thread when it is first started or bound; onStartCommand for each
 * start; a client that binds gets what onBind returned (asked once per intent) in
 * onServiceConnected; onUnbind once its last client has gone; onDestroy when it is neither
 * started nor bound. Robolectric itself would hand a null binder. The running services are what
 * ActivityManager.getRunningServices reports.
 */
@Implements(Instrumentation.class)
public class HostServices extends ShadowInstrumentation {

    /**
     * binders caches onBind results keyed by intent filter equality, so intents that differ only
     * in extras share one binder; clients holds each bound connection with the intent it bound
     * with.
     */
    private static final class Running {
        Service service;
        boolean started;
        int startId;
        final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
        final Map<ServiceConnection, Intent> clients = new LinkedHashMap<>();
    }

    private final Map<ComponentName, Running> running = new LinkedHashMap<>();

    @Override
    protected ComponentName startService(Intent intent) {
        // The superclass still sees every intent, but its result is returned only for services of
        // other packages.
        ComponentName given = super.startService(intent);
        final ComponentName component = ownService(intent);
        if (component == null) {
            return given;
        }
        // The copy is taken now, so later changes the caller makes to its intent do not reach
        // onStartCommand, which runs only when the main looper gets to the task.
        final Intent copy = new Intent(intent);
        post(null, () -> {
            Running r = create(component);
            r.started = true;
            System.out.println("[host] service " + simpleName(component) + " started");
            // The pre-increment numbers starts from 1, so the third start of a service gets
            // startId 3.
            r.service.onStartCommand(copy, 0, ++r.startId);
        });
        return component;
    }

    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        // bind returns false only for services of other packages, and only those reach the
        // superclass.
        return bind(intent, connection, null) || super.bindService(intent, connection, flags);
    }

    @Override
    protected boolean bindService(Intent intent, int flags, Executor executor, ServiceConnection connection) {
        return bind(intent, connection, executor) || super.bindService(intent, flags, executor, connection);
    }

    @Override
    protected void unbindService(ServiceConnection connection) {
        for (final Map.Entry<ComponentName, Running> e : running.entrySet()) {
            final Running r = e.getValue();
            // The connection is unbound from the first service that holds it, and the method
            // returns there.
            if (r.clients.remove(connection) != null) {
                post(null, () -> {
                    // onUnbind runs only after the last client has left, once per distinct bound
                    // intent; clearing binders makes a later bind ask onBind again.
                    if (r.clients.isEmpty()) {
                        for (Intent.FilterComparison bound : r.binders.keySet()) {
                            r.service.onUnbind(bound.getIntent());
                        }
                        r.binders.clear();
                    }
                    destroyIfDone(e.getKey());
                });
                return;
            }
        }
        super.unbindService(connection);
    }

    /**
     * Stops what stopService or stopSelf asked to stop; the session calls it as it lets the app run.
     */
    void settle() {
        Intent stopped;
        // Each queued stop only clears started, so a service that still has bound clients survives
        // until they unbind.
        while ((stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            Running r = running.get(ownService(stopped));
            if (r != null) {
                r.started = false;
            }
        }
        // The loop walks a copy of the keys because destroyIfDone removes entries from running.
        for (ComponentName component : new ArrayList<>(running.keySet())) {
            Running r = running.get(component);
            // The shadow records whether the service called stopSelf.
            if (shadowOf(r.service).isStoppedBySelf()) {
                r.started = false;
            }
            destroyIfDone(component);
        }
    }

    private boolean bind(Intent intent, final ServiceConnection connection, Executor executor) {
        final ComponentName component = ownService(intent);
        if (component == null) {
            return false;
        }
        final Intent copy = new Intent(intent);
        post(null, () -> {
            Running r = create(component);
            r.clients.put(connection, copy);
            Intent.FilterComparison key = new Intent.FilterComparison(copy);
            // containsKey rather than get is used so that a null from onBind is cached as well and
            // not asked for again.
            if (!r.binders.containsKey(key)) {
                r.binders.put(key, r.service.onBind(copy));
            }
            final IBinder binder = r.binders.get(key);
            System.out.println("[host] service " + simpleName(component) + " bound");
            // The callback is posted again, so it comes after bind has returned. It is skipped if
            // the client unbound in between, or if the service was destroyed and a new instance
            // created; the identity check on r covers that case.
            post(executor, () -> {
                if (r.clients.containsKey(connection) && running.get(component) == r) {
                    if (binder != null) {
                        connection.onServiceConnected(component, binder);
                    } else {
                        connection.onNullBinding(component);
                    }
                }
            });
        });
        return true;
    }

    private Running create(ComponentName component) {
        Running r = running.get(component);
        if (r == null) {
            r = new Running();
            // The instance is built reflectively from the class name that resolveService gave.
            r.service = (Service) Shadow.newInstanceOf(component.getClassName());
            ServiceController.of(r.service, new Intent().setComponent(component));
            running.put(component, r);
            r.service.onCreate();
            System.out.println("[host] service " + simpleName(component) + " created");
            publish();
        }
        return r;
    }

    private void destroyIfDone(ComponentName component) {
        Running r = running.get(component);
        // A service is destroyed only when it is not started and no client is bound to it.
        if (r != null && !r.started && r.clients.isEmpty()) {
            running.remove(component);
            r.service.onDestroy();
            System.out.println("[host] service " + simpleName(component) + " destroyed");
            publish();
        }
    }

    private void publish() {
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (ComponentName component : running.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            // Only the component is filled in; the other fields keep their defaults.
            info.service = component;
            infos.add(info);
        }
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }

    /** The component of one of this application's services, or null for anyone else's. */
    private static ComponentName ownService(Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        // Returns null for unresolvable intents and other packages' services, so that callers fall
        // back to the superclass.
        if (info == null || info.serviceInfo == null || !app.getPackageName().equals(info.serviceInfo.packageName)) {
            return null;
        }
        return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    private static void post(Executor executor, Runnable task) {
        if (executor != null) {
            executor.execute(task);
        } else {
            // Tasks posted here run on the main thread in the order they were posted.
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    private static String simpleName(ComponentName component) {
        // For example, "a.b.SyncService" gives "SyncService"; a name without a dot is returned
        // whole, because lastIndexOf gives -1.
        return component.getClassName().substring(component.getClassName().lastIndexOf('.') + 1);
    }
}
