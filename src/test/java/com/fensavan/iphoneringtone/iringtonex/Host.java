package com.fensavan.iphoneringtone.iringtonex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The part that Android does and Robolectric leaves to the caller, shared by the start and the
 * tests: started intents reach the app's services, the bound services are handed to the binder,
 * every tone plays for TONE_MILLIS, AsyncTasks run where they are executed, and the main looper
 * runs.
 */
final class Host {
    /**
     * Every tone reports this duration in ms, set by the media info provider below.
     */
    static final int TONE_MILLIS = 400;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    Host() {
        // Robolectric keeps one sandbox for many tests: the app's statics start anew here.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Cleared so the next cache service loads its maps from disk again.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audio432476_PlaylistManager.setCurrentPlaylist(null);
        ReflectionHelpers.<List<?>>getStaticField(AudioService.class, "running").clear();
        // AsyncTasks run inline on the calling thread, so their results exist as soon as execute
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Arguments are the duration and a preparation delay of 0 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TONE_MILLIS, 0));
        Intent audio = new Intent("com.fensavan.iphoneringtone.iringtonex.soundboard.action.START", null, app, SoundboardService.class);
        // bindService with the soundboard component now hands back this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(audio.getComponent(), service(SoundboardService.class).onBind(audio));
        bind(audio);
        bind(new Intent("com.fensavan.iphoneringtone.iringtonex.AudioCache.action.START", null, app, AudioCacheService.class));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            // One instance per class, made on first use and kept until it stops itself.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    private void bind(Intent intent) {
        Service service = service(serviceClass(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** Hands one intent to its service, as startService does; an IntentService works on its own thread. */
    void start(Intent intent) {
        // startId counts up from 1 for each Host.
        service(serviceClass(intent)).onStartCommand(intent, 0, ++startId);
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            // A component class that cannot be found fails the test.
            throw new AssertionError(e);
        }
    }

    /** Delivers every started intent and runs the main looper and the services' threads until all is quiet. */
    void run() {
        // At most 200 rounds, so an app that never settles ends the loop instead of hanging,
        // without failing the test.
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            // Robolectric lists bound intents as started too; binding starts nothing.
            if (next != null && !String.valueOf(next.getAction()).endsWith(".action.START")) {
                start(next);
            }
            boolean busy = next != null;
            // Copied because a stopped service is removed inside the loop.
            for (Service service : new ArrayList<>(services.values())) {
                if (service instanceof IntentService) {
                    Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
                    // Any pending work before idling means another round, since that work may
                    // start more.
                    if (!ShadowLooper.shadowMainLooper().isIdle() || !shadowOf(looper).isIdle()) {
                        busy = true;
                    }
                    shadowOf(looper).idle();
                    // A service that stopped itself is gone: the next intent makes a new one.
                    if (shadowOf(service).isStoppedBySelf() && shadowOf(looper).isIdle()) {
                        service.onDestroy();
                        services.remove(service.getClass());
                    }
                }
            }
            // Returns only when no intent was delivered and every looper was quiet.
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    /** The tone list laid out as the screen shows it, so that its rows exist. */
    static RecyclerView list(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Exactly 720 by 1000, so only the rows that fit that height are laid out and counted by
        // rows().
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1000);
        return list;
    }

    /** The titles of the rows the list shows. */
    static List<String> rows(Activity activity) {
        RecyclerView list = list(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** Lets time pass on the main looper, so tones play on, then runs what that started. */
    void play(int millis) {
        // Advances the main looper's clock so that playback timers fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }
}
