/*
 * Drives the app under Robolectric from a terminal: main runs the single test, which launches
 * MainActivity with the payload, reads UI calls from standard input and sends each over the
 * activity's channel. After every line it replays the service starts and stops that the activity
 * requested. It then prints any new foreground notification and idles the main looper, so posted
 * work such as a hang-up runs before the next line. The static helpers start, call, runServices
 * and describe are shared with MainActivityTest.
 */
package com.valdevio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

import unnamed.CallResult;
import unnamed.PlatformCall;

/**
 * The start example: Robolectric plays Android, and this class the host and the UI. Its argument is
 * the launch intent's payload; each line on standard input is a call from the UI,
 * {@code METHOD {json arguments}}, or {@code tap hang-up}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    public static void main(String[] args) {
        // Robolectric loads this class anew for the run, so the payload goes by a system property.
        if (args.length > 0) System.setProperty("payload", args[0]);
        // runClasses executes run under the Robolectric runner; each failure is printed as a stack
        // trace, and the exit status is 0 only when everything passed.
        Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The property is null when main got no argument or the test is run directly, and start
        // then launches without the payload extra.
        MainActivity activity = start(System.getProperty("payload"));
        System.out.println("shows over the lock screen: " + shadowOf(activity).getShowWhenLocked()
                + ", turns the screen on: " + shadowOf(activity).getTurnScreenOn());
        // What the app invokes on the UI is only printed; the result is never answered.
        activity.channel.setUiHandler((method, arguments, result) ->
                System.out.println("to UI: " + method + " " + arguments));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        ServiceController<CallService> service = null;
        Notification shown = null;
        // The loop ends at end of input, such as a closed pipe, which also ends the test.
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.equals("tap hang-up")) {
                // Fires the notification's first action, the hang-up; before any notification has
                // been shown, the tap is ignored.
                if (shown != null) shown.actions[0].actionIntent.send();
            } else if (!line.isEmpty()) {
                // The method is everything before the first space: "proximity {"on":true}" gives
                // method proximity and arguments {on=true}. With no space, the whole line is the
                // method and the arguments stay empty.
                int space = line.indexOf(' ');
                Map<String, Object> arguments = new HashMap<>();
                if (space > 0) {
                    JSONObject json = new JSONObject(line.substring(space + 1));
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        // JSONObject.NULL becomes Java null, so an explicit null reaches the app
                        // the same way an absent argument does.
                        arguments.put(key, json.isNull(key) ? null : json.get(key));
                    }
                }
                System.out.println("reply: " + call(activity, space > 0 ? line.substring(0, space) : line, arguments));
            }
            // The previous controller is kept so that a stop request which destroyed the service
            // can be reported.
            ServiceController<CallService> before = service;
            service = runServices(activity, service);
            if (before != null && service == null) System.out.println("service stopped");
            // Compared by identity, so only a different Notification object from a new
            // startForeground is printed again.
            if (service != null && shadowOf(service.get()).getLastForegroundNotification() != shown) {
                shown = shadowOf(service.get()).getLastForegroundNotification();
                System.out.println(describe(service.get()));
            }
            // Runs work posted to the main thread, such as the hang-up after a tap, before the
            // next line is read.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Gives the device a built-in speaker and a proximity wake lock, as a phone has, and launches the app. */
    static MainActivity start(String payload) {
        // Set on the application's shared services before the activity is built, so that later
        // proximity and speaker calls find a supported lock level and a speaker device.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager.class))
                .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AudioManager.class)).addAvailableCommunicationDevice(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build(), false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (payload != null) intent.putExtra("payload", payload);
        // setup takes the activity through create, start and resume, so its channel handler is in
        // place before the first call.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Sends a call over the activity's channel as the UI would; returns the reply as one line. */
    static String call(MainActivity activity, String method, Map<String, Object> arguments) {
        // An array lets the anonymous callback write the reply; the reply stays "no reply" if the
        // handler does not answer before send returns.
        String[] reply = {"no reply"};
        activity.channel.send(new PlatformCall(method, arguments), new CallResult() {
            public void success(Object result) { reply[0] = "success " + result; }

            public void error(String code, String message, Object details) { reply[0] = "error " + code + ": " + message; }

            public void notImplemented() { reply[0] = "not implemented"; }
        });
        return reply[0];
    }

    /** Does what Android does with the services that the app started and stopped; returns the running one. */
    static ServiceController<CallService> runServices(MainActivity activity, ServiceController<CallService> running) {
        // Every queued start goes to one service: the first creates it, and each then gets
        // onStartCommand with its own intent, as Android reuses a running service.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedService()) != null; ) {
            if (running == null) running = Robolectric.buildService(CallService.class, intent).create();
            running.withIntent(intent).startCommand(0, 0);
        }
        // One stop request is taken per call, and only while a service is running; it destroys the
        // service and the caller gets null back.
        if (running != null && shadowOf(activity).getNextStoppedService() != null) {
            running.destroy();
            running = null;
        }
        return running;
    }

    /** The service's foreground notification: title, text, channel name, hang-up label and type. */
    static String describe(CallService service) {
        // Expects a foreground notification with at least one action and a created channel;
        // without them the calls below throw.
        Notification n = shadowOf(service).getLastForegroundNotification();
        return "notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                + ", channel " + service.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()).getName()
                + ", action " + n.actions[0].title + ", type " + service.getForegroundServiceType();
    }
}
