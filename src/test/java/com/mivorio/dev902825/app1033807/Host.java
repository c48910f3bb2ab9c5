/*
 * Stands in for the Android system in Robolectric tests of the app. The constructor resets
 * process-wide state and registers every bindable service, so it comes before anything is
 * launched. launch starts a screen and then calls settle, which keeps draining started-service
 * intents, paused AsyncTasks and all loopers until they stay empty. The services map is shared by
 * service, offerBindings, runNextStartedService and settle. As a result, a bind, a start and a
 * test's direct call all reach the same instance, until settle destroys and removes an
 * IntentService that stopped itself.
 */
package com.mivorio.dev902825.app1033807;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Plays Android's part for the app under Robolectric: it starts launcher activities, creates the
 * services that the app binds or starts (one instance each, as Android keeps them), hands intents
 * to them, runs AsyncTasks and idles every looper until nothing is pending. It holds no app logic.
 */
final class Host {
    /** The length Robolectric's MediaPlayer gives every source. */
    static final int TRACK_MS = 8000;

    /**
     * The Robolectric application of the running test; the package manager and the shadows used
     * below are all reached through it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one instance per service class. An entry is removed only when settle destroys a
     * self-stopped IntentService, so the next use builds a fresh one.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * AsyncTasks queue here instead of running at once, and only settle runs them, through runAll.
     */
    private final PausedExecutorService asyncTasks = new PausedExecutorService();
    /**
     * Identity-based, so only the exact Intent objects seen by a routed bind match here, not
     * intents that merely look equal.
     */
    private final Set<Intent> bindIntents = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * The last start id handed to onStartCommand; it is pre-incremented, so the first start gets 1
     * and ids never repeat within one Host.
     */
    private int startId;

    Host() {
        // One LocalBroadcastManager per process: a test is a new process, so the previous one's
        // receivers go with it.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Routing AsyncTasks to asyncTasks lets settle run them at a known point and count them as
        // pending work.
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
        // Reports external storage as mounted, so code that checks the storage state finds it
        // available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric's MediaPlayer plays any source it is given the media info of.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // Runs last because offering bindings creates the services, and their onCreate then
        // already sees the executor, storage state and media info set above.
        offerBindings();
    }

    /**
     * The launcher activity of the manifest whose class is named screen, started through its
     * whole start-up.
     */
    ActivityController<Activity> launch(String screen) throws Exception {
        // Limited to the app's own package, so only its launcher activities are listed.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            // Matched by suffix after a dot: "Audio594060" matches a class ending in
            // ".Audio594060" but not one ending in "XAudio594060".
            if (info.activityInfo.name.endsWith("." + screen)) {
                @SuppressWarnings("unchecked")
                Class<Activity> type = (Class<Activity>) Class.forName(info.activityInfo.name);
                // The launch intent is given the resolved component, and setup drives the activity
                // through create, start, resume and visible.
                ActivityController<Activity> controller = Robolectric.buildActivity(type,
                        new Intent(main).setClassName(app, info.activityInfo.name)).setup();
                // Lets the service starts, binds and broadcasts that start-up triggered finish
                // before the caller inspects the screen.
                settle();
                return controller;
            }
        }
        // Reached only when no launcher activity's name ends with the given screen name.
        throw new IllegalArgumentException("No launcher entry for " + screen);
    }

    /**
     * The running instance of a service, created as Android creates it on first use.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // Only create is run here; onBind and onStartCommand are called later by this class as
            // binds and intents arrive.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /**
     * Every service of the manifest that answers onBind is bound through the real service. Android
     * routes a bind by the component its intent names; Robolectric looks a bind up by the whole
     * intent (its action too) or takes one default, so binds are routed here by component. Their
     * intents are noted, as Robolectric also lists them as started.
     */
    private void offerBindings() {
        try {
            ServiceInfo[] declared = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
            for (ServiceInfo info : declared) {
                Class<? extends Service> type = Class.forName(info.name).asSubclass(Service.class);
                // IntentServices are not built here, so their first instance comes from the first
                // intent runNextStartedService hands them.
                if (IntentService.class.isAssignableFrom(type)) {
                    continue;
                }
                // onBind goes to the cached instance, so a bind from the app reaches the same
                // object that starts and tests use; a null binder leaves the service unregistered.
                IBinder binder = service(type).onBind(new Intent(app, type));
                if (binder != null) {
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                            new ComponentName(app, type), binder);
                }
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Read only after the registrations above, so the private bind map already holds every one
        // of them, keyed by the whole intent.
        ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        Map<Intent.FilterComparison, Object> byIntent = ReflectionHelpers.getField(instrumentation, "serviceConnectionDataForIntent");
        Map<ComponentName, Object> byComponent = new HashMap<>();
        for (Map.Entry<Intent.FilterComparison, Object> entry : byIntent.entrySet()) {
            // Re-keyed by component alone: two intents naming the same service class but with
            // different actions find the same entry.
            byComponent.put(entry.getKey().getIntent().getComponent(), entry.getValue());
        }
        // The replacement copy answers getOrDefault by component first and falls back to the
        // ordinary lookup by intent when no registered component matches.
        ReflectionHelpers.setField(instrumentation, "serviceConnectionDataForIntent", new HashMap<Intent.FilterComparison, Object>(byIntent) {
            @Override
            public Object getOrDefault(Object key, Object fallback) {
                Intent intent = ((Intent.FilterComparison) key).getIntent();
                Object binding = byComponent.get(intent.getComponent());
                if (binding == null) {
                    return super.getOrDefault(key, fallback);
                }
                // Noted so that runNextStartedService drops this intent instead of treating a bind
                // as a start.
                bindIntents.add(intent);
                return binding;
            }
        });
        // Unbinding then no longer calls onServiceDisconnected; Android calls it only when a bound
        // service's process is lost, not on an unbind.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    /**
     * Hands the next started service intent to its service; false when none is waiting.
     */
    boolean runNextStartedService() throws ClassNotFoundException {
        // Each call removes the oldest intent still queued by startService.
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return false;
        }
        // A bind that was also listed as a start is used up here but still counts as work, so
        // settle keeps draining.
        if (bindIntents.remove(intent)) {
            return true;
        }
        // The intent has to name a component, because its class chooses the cached service, which
        // is created on first use.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        service(type).onStartCommand(intent, 0, ++startId);
        return true;
    }

    /**
     * Runs started services, AsyncTasks and every looper until a round finds nothing to do. An
     * IntentService that has stopped itself is destroyed, as Android does once its queue is done.
     */
    void settle() throws Exception {
        // Counts consecutive rounds that did nothing while the main looper was idle. Three such
        // rounds end the loop, and 500 rounds cap it if work keeps arriving.
        int quietRounds = 0;
        for (int round = 0; round < 500 && quietRounds < 3; round++) {
            boolean busy = false;
            while (runNextStartedService()) {
                busy = true;
            }
            // runAll returns how many tasks ran; anything they post to loopers is run by
            // idleLoopers in the same round.
            busy |= asyncTasks.runAll() > 0;
            idleLoopers();
            // Walks an array copy, because removing from the map while iterating its entry set
            // would throw ConcurrentModificationException.
            for (Map.Entry<Class<?>, Service> entry : services.entrySet().toArray(new Map.Entry[0])) {
                if (entry.getValue() instanceof IntentService && shadowOf(entry.getValue()).isStoppedBySelf()) {
                    // Loopers are drained once more first, so messages posted before the stop are
                    // handled while the service is still alive.
                    idleLoopers();
                    entry.getValue().onDestroy();
                    services.remove(entry.getKey());
                    busy = true;
                }
            }
            // A busy round, or a main looper that still has messages due, resets the count to
            // zero.
            quietRounds = busy || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quietRounds + 1;
            // The short pause gives threads other than the test thread time to post work before
            // the next round checks.
            Thread.sleep(10);
        }
    }

    /**
     * Skips background loopers whose thread has ended. The main looper is idled last, so work the
     * others post to it runs in the same call.
     */
    static void idleLoopers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The system's answer to the activity's last permission request, delivered as Android delivers
     * it (which also ends the request, so the activity may ask again).
     */
    void answerPermissionRequest(Activity activity, boolean granted) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // One result per requested permission, all the same: two permissions granted give
        // {PERMISSION_GRANTED, PERMISSION_GRANTED}.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (granted) {
            // Granted before dispatch, so permission checks made inside the callback already agree
            // with the answer.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Activity's own dispatch path is called with the request code and a result intent shaped
        // as the system sends it.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, request.requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, answer));
        // Lets any work the answer starts, such as a service or a broadcast, finish before
        // returning.
        settle();
    }
}
