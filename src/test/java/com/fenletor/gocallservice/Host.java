package com.fenletor.gocallservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.fenletor.gocallservice.common.ConfigManager;
import com.fenletor.gocallservice.mqtt.MQTTService;
import com.fenletor.gocallservice.ui.MainActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Does the host's part for the app under Robolectric, for the tests and the start: settings that
 * point at this machine, the activities the app starts or finishes, MQTTService while the app binds
 * it, and the relaunch when the app restarts itself (its alarm, then System.exit).
 */
public class Host {
    public static final String BROKER = "tcp://127.0.0.1:1883";

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Set<Activity> stopped = new HashSet<>();
    private ServiceController<MQTTService> service;
    private boolean serviceCreated;

    /**
     * The settings that point the app at this machine: those a person gives on the settings
     * screen (the download server at serverUrl), and the broker that config.xml names.
     */
    public Host(String serverUrl) {
        // Frames only as the host's clock moves, so that the splash's endless animation ends no idle.
        ShadowChoreographer.setPaused(true);
        deleteAll(new File(ConfigManager.LOCAL_PROJECT_DIR));
        ConfigManager.initProjectFolders();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("useLocalSettings", true).putString("serverDownloadUrl", serverUrl).commit();
        app.getSharedPreferences(ConfigManager.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(ConfigManager.PREF_MQTT_BROKER_URL, BROKER).commit();
        nextService();
    }

    /** Starts the main screen as start-up leaves it: server URL and broker in the app's settings. */
    public MainActivity startMain(String serverUrl, String brokerUrl) {
        app.getSharedPreferences(ConfigManager.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(ConfigManager.PREF_SERVER_DOWNLOAD_URL, serverUrl)
                .putString(ConfigManager.PREF_MQTT_BROKER_URL, brokerUrl).commit();
        MainActivity main = (MainActivity) launch(new Intent(app, MainActivity.class));
        pump();
        return main;
    }

    public Activity launch(Intent intent) {
        for (ActivityController<? extends Activity> c : activities) {
            end(c, false);
        }
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            activities.add(c);
            guard(c::setup);
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The newest activity of that class, or null. */
    public <T extends Activity> T top(Class<T> cls) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (cls.isInstance(activities.get(i).get())) {
                return cls.cast(activities.get(i).get());
            }
        }
        return null;
    }

    /** Runs what the app posted to its main thread, then does what it asked of the host. */
    public void pump() {
        guard(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)));
        for (ActivityController<? extends Activity> c : activities) {
            if (c.get().isFinishing()) {
                end(c, true);
            }
        }
        for (Intent i; (i = shadowApp.getNextStartedActivity()) != null; ) {
            launch(i);
        }
        shadowApp.clearStartedServices();
        boolean bound = !shadowApp.getBoundServiceConnections().isEmpty();
        if (bound && !serviceCreated) {
            service.create();
            serviceCreated = true;
        } else if (!bound && serviceCreated) {
            service.destroy();
            nextService();
        }
    }

    /** Pumps until the condition holds; fails after timeoutMs. */
    public void await(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs app code on the main thread. Where the app ends its process (System.exit), the host
     * ends its activities and starts what its alarm names, as after a restart.
     */
    private void guard(Runnable appCode) {
        Thread main = Thread.currentThread();
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                if (Thread.currentThread() == main) {
                    throw new ExitException();
                }
            }
        });
        try {
            appCode.run();
        } catch (RuntimeException e) {
            if (!(e instanceof ExitException || e.getCause() instanceof ExitException)) {
                throw e;
            }
            restart();
        } finally {
            System.setSecurityManager(before);
        }
    }

    /** The app's process ended: its activities go, and its alarm starts the activity it names. */
    private void restart() {
        endAll();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (a.operation != null && shadowOf(a.operation).isActivityIntent()) {
                am.cancel(a.operation);
                launch(shadowOf(a.operation).getSavedIntent());
                return;
            }
        }
    }

    /** Ends every activity, and so the service they bound. */
    public void close() {
        endAll();
        pump();
    }

    private void endAll() {
        for (ActivityController<? extends Activity> c : activities) {
            end(c, true);
        }
    }

    private void end(ActivityController<? extends Activity> c, boolean destroy) {
        if (c.get().isDestroyed()) {
            return;
        }
        if (stopped.add(c.get())) {
            c.pause().stop();
        }
        if (destroy) {
            c.destroy();
        }
    }

    /** A person's swipe across the view, to the right. */
    public void swipe(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() + 100;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x / 2, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, 10, 0));
        for (int i = 0; i < 5; i++) {
            pump();
        }
    }

    private void nextService() {
        service = Robolectric.buildService(MQTTService.class);
        serviceCreated = false;
        shadowApp.setComponentNameAndServiceForBindService(
                new ComponentName(app, MQTTService.class), service.get().onBind(null));
    }

    /** A download server over root on 127.0.0.1; stop it when done. */
    public static HttpServer serve(final File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File f = new File(root, exchange.getRequestURI().getPath());
            if (!f.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else if (exchange.getRequestMethod().equals("HEAD")) {
                exchange.sendResponseHeaders(200, -1);
            } else {
                byte[] body = Files.readAllBytes(f.toPath());
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteAll(c);
            }
        }
        f.delete();
    }

    static class ExitException extends SecurityException {
    }
}
