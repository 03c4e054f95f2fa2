package com.sylarel.evillaughsounds;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does Android's part for the app under Robolectric, which records started services and bind
 * requests but runs no service by itself: it creates each service once, answers the app's bind
 * intents with that service's binder, hands every started intent to its service's onStartCommand
 * (an IntentService's worker thread then runs onHandleIntent) and destroys an IntentService that
 * stopped itself once its queue is empty, as Android does. It also gives ShadowMediaPlayer media
 * info for every data source, since Robolectric decodes no audio. Nothing else: every class of the
 * app is created by the app itself.
 */
public final class AppHost {
    /** The length Robolectric's player gives every sound. */
    public static final int DURATION = 1000;

    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    public AppHost() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(DURATION, 0);
            }
        });
        // The intents the app binds its services with.
        bindable(new Intent("com.sylarel.evillaughsounds.audio.action.START", null, app, AudioService.class));
        bindable(new Intent("com.sylarel.evillaughsounds.AudioCache.action.START", null, app, AudioCacheService.class));
    }

    private void bindable(Intent intent) {
        Service service = service(intent.getComponent());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /** The running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    private Service service(ComponentName component) {
        try {
            return service(Class.forName(component.getClassName()).asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the manifest's launcher activity as the launcher would, then lets it settle. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        try {
            Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            main.setClassName(app, info.activityInfo.name);
            T activity = (T) Robolectric.buildActivity(type, main).setup().get();
            run();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands every started intent to its service and idles the loopers until nothing is left. */
    public void run() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Service service = service(intent.getComponent());
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(worker).idle();
                if (shadowOf(service).isStoppedBySelf()) {
                    service.onDestroy();
                    services.remove(service.getClass());
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets time pass on the main looper (the player's timers), then settles as run() does. */
    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        run();
    }
}
