package com.ixbeno.dartplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part for the app under Robolectric: starts the activities and the service the
 * app asks for, binds the service, and gives DartScreen a surface whose canvas can be drawn on.
 */
class AndroidSystem<S extends DartService> {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<S> service;
    final List<Activity> activities = new ArrayList<Activity>();
    int postedFrames = 0;

    AndroidSystem(Class<S> serviceClass) {
        service = Robolectric.buildService(serviceClass).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DartService.class),
                                                               service.get().onBind(null));
    }

    /** Starts the engine as PreInitStartup does, and returns the service. */
    S startEngine() {
        Intent go = new Intent(app, DartService.class);
        go.putExtra("com.ixbeno.dartplayer.command", 1);
        go.putExtra("com.ixbeno.dartservice.gocmd", "go");
        service.withIntent(go).startCommand(0, 1);
        return service.get();
    }

    /** Launches DartStarter and plays the device while it measures: the clock, and the turn to landscape it asks for. */
    void launchStarter() {
        ActivityController<DartStarter> starter = Robolectric.buildActivity(DartStarter.class).setup();
        activities.add(starter.get());
        advance(1000 + 2000 + 100);
        if (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE == starter.get().getRequestedOrientation()) {
            RuntimeEnvironment.setQualifiers("+land");
            starter.configurationChange(new Configuration(app.getResources().getConfiguration()));
            advance(500 + 1000 + 2000 + 100);
        }
    }

    /** Runs what is due on the main looper, and starts what the app asks for, until it is quiet. */
    void settle(long quietMillis) {
        long end = System.currentTimeMillis() + quietMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            Intent activity = (null == started) ? shadowOf(app).getNextStartedActivity() : null;
            if (null != started) {
                service.withIntent(started).startCommand(0, 1);
            }
            else if (null != activity) {
                activities.add(launch(activity));
            }
            else {
                sleep(20);
                continue;
            }
            end = System.currentTimeMillis() + quietMillis;
        }
    }

    @SuppressWarnings("unchecked")
    <A extends Activity> A launch(Intent intent) {
        try {
            Class<A> c = (Class<A>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(c, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    <A extends Activity> A find(Class<A> c) {
        for (Activity a : activities) {
            if (c.isInstance(a)) {
                return c.cast(a);
            }
        }
        return null;
    }

    /** A surface for DartScreen, drawing on the given canvas; each posted frame is counted. */
    SurfaceHolder surface(final Canvas canvas) {
        return (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { SurfaceHolder.class },
            (proxy, method, args) -> {
                if (method.getName().equals("lockCanvas")) {
                    return canvas;
                }
                if (method.getName().equals("unlockCanvasAndPost")) {
                    postedFrames++;
                }
                return null;
            });
    }

    /** Runs the main looper until the condition holds, failing after five seconds. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    /** Moves the clock on, running what falls due on the main looper. */
    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
