/*
 * Checks MainActivity's channel methods and its CallService under Robolectric, using Launch's
 * helpers to launch the app, send calls as the UI would and replay service starts and stops.
 * Replies are compared as the one-line strings that call builds, such as "success null". Services
 * run only when a test calls runServices, so assertions on the notification come after it. Work
 * posted to the main thread runs only after the looper is idled.
 */
package com.valdevio.app;

import static com.valdevio.app.Launch.call;
import static com.valdevio.app.Launch.describe;
import static com.valdevio.app.Launch.runServices;
import static com.valdevio.app.Launch.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Rational;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Arguments for an ongoing call; describe prints the title, text, channel name and hang-up
     * label, so the expected strings below repeat these values.
     */
    private static final Map<String, Object> CALL = Map.of(
            "title", "Ann", "text", "Calling", "hangUp", "Hang up", "channel", "Calls", "video", true);

    /** What the activity sends to the UI over its channel. */
    private static List<String> toUi(MainActivity activity) {
        // Replaces any earlier UI handler, so only what the activity invokes after this call is
        // recorded; the results are never answered.
        List<String> sent = new ArrayList<>();
        activity.channel.setUiHandler((method, arguments, result) -> sent.add(method + " " + arguments));
        return sent;
    }

    @Test
    public void callPayloadWakesTheScreenOnLaunchAndOnRelaunch() {
        // With a call payload, the launched activity must show over the lock screen and turn the
        // screen on.
        MainActivity launched = start("{\"type\":\"call\"}");
        assertTrue(shadowOf(launched).getShowWhenLocked());
        assertTrue(shadowOf(launched).getTurnScreenOn());

        // A message payload must leave both flags off, as must a launch without a payload.
        ActivityController<MainActivity> other = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("payload", "{\"type\":\"message\"}")).setup();
        assertFalse(shadowOf(other.get()).getShowWhenLocked());
        assertFalse(shadowOf(start(null)).getTurnScreenOn());

        // newIntent delivers a call payload to the running activity, which must set both flags
        // then and not only at creation.
        other.newIntent(new Intent().putExtra("payload", "{\"type\":\"call\"}"));
        assertTrue(shadowOf(other.get()).getShowWhenLocked());
        assertTrue(shadowOf(other.get()).getTurnScreenOn());
    }

    @Test
    public void proximityHoldsAndReleasesTheLock() {
        MainActivity activity = start(null);
        // start already marked the proximity level supported, so this call creates a lock and
        // acquires it.
        assertEquals("success null", call(activity, "proximity", Map.of("on", true)));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // Not reference counted, so a single release frees the lock even after repeated on calls.
        assertFalse(shadowOf(lock).isReferenceCounted());
        assertEquals("success null", call(activity, "proximity", Map.of("on", false)));
        assertFalse(lock.isHeld());
    }

    @Test
    public void proximityOnDoesNothingWithoutTheLockLevel() {
        MainActivity activity = start(null);
        // Support is cleared only after launch, so the test requires the level to be checked when
        // the call arrives.
        shadowOf(activity.getSystemService(PowerManager.class))
                .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, false);
        assertEquals("success null", call(activity, "proximity", Map.of("on", true)));
        // Null rather than unheld: no lock may be created at all, yet the reply is still a plain
        // success.
        assertNull(ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void speakerRoutesToTheBuiltInSpeakerAndBack() {
        MainActivity activity = start(null);
        AudioManager audio = activity.getAudioManager();
        // start registered the built-in speaker as an available communication device, and true
        // reports that it was chosen.
        assertEquals("success true", call(activity, "speaker", Map.of("on", true)));
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
        // Turning the speaker off also answers true and must leave no communication device set.
        assertEquals("success true", call(activity, "speaker", Map.of("on", false)));
        assertNull(audio.getCommunicationDevice());
    }

    @Test
    public void speakerAnswersFalseWithoutABuiltInSpeaker() {
        MainActivity activity = start(null);
        // With no devices available there is no speaker to pick, so the reply is false rather than
        // an error.
        shadowOf(activity.getAudioManager()).setAvailableCommunicationDevices(List.of());
        assertEquals("success false", call(activity, "speaker", Map.of("on", true)));
    }

    @Test
    public void audioModeEntersCallModeAndLeavingClearsTheDevice() {
        MainActivity activity = start(null);
        AudioManager audio = activity.getAudioManager();
        call(activity, "audioMode", Map.of("call", true));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        call(activity, "speaker", Map.of("on", true));
        // Leaving call mode must restore MODE_NORMAL and also clear the device that the speaker
        // call above set.
        assertEquals("success null", call(activity, "audioMode", Map.of("call", false)));
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertNull(audio.getCommunicationDevice());
    }

    @Test
    public void keepScreenOnSetsAndClearsTheFlag() {
        MainActivity activity = start(null);
        call(activity, "keepScreenOn", Map.of("on", true));
        assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        call(activity, "keepScreenOn", Map.of("on", false));
        assertFalse(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }

    @Test
    public void ongoingShowsTheCallNotificationInTheForeground() {
        MainActivity activity = start(null);
        // The call only requests a service start; nothing runs until runServices replays it on the
        // next line.
        assertEquals("success null", call(activity, "ongoing", CALL));
        CallService service = runServices(activity, null).get();
        assertEquals("notification: Ann / Calling, channel Calls, action Hang up, type 192", describe(service));
        // The notification's content intent must open MainActivity; it is read from the
        // PendingIntent's saved intent.
        Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void hangUpFromTheNotificationReachesTheUi() throws Exception {
        MainActivity activity = start(null);
        List<String> sent = toUi(activity);
        call(activity, "ongoing", CALL);
        ServiceController<CallService> service = runServices(activity, null);
        shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        // Delivers the start that the action's PendingIntent queued, so the running service
        // handles the hang-up.
        runServices(activity, service);
        // The hang-up reaches the UI through work posted to the main thread, so nothing arrives
        // until the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("hangUp null"), sent);
    }

    @Test
    public void screenCaptureAddsMediaProjectionAndKeepsTheTexts() {
        MainActivity activity = start(null);
        call(activity, "ongoing", CALL);
        ServiceController<CallService> service = runServices(activity, null);
        // Sent while the service runs; the start it queues goes to the same service, which must
        // show the notification again with the capture type.
        assertEquals("success null", call(activity, "screenCapture", Map.of("on", true)));
        runServices(activity, service);
        // The type is larger than in ongoingShowsTheCallNotificationInTheForeground by the bit
        // that capture adds, while title, text, channel and action stay the same.
        assertEquals("notification: Ann / Calling, channel Calls, action Hang up, type 224", describe(service.get()));
        call(activity, "screenCapture", Map.of("on", false));
        runServices(activity, service);
        // Turning capture off must bring the type back to the call-only value.
        assertEquals("notification: Ann / Calling, channel Calls, action Hang up, type 192", describe(service.get()));
    }

    @Test
    public void stopOngoingRemovesTheNotificationAndClearsTheShareFlag() {
        MainActivity activity = start(null);
        call(activity, "ongoing", CALL);
        // Capture is on before the service first runs, so the flag is set when stopOngoing
        // arrives.
        call(activity, "screenCapture", Map.of("on", true));
        ServiceController<CallService> service = runServices(activity, null);
        // Null arguments are accepted, since PlatformCall.argument returns null for a null map.
        assertEquals("success null", call(activity, "stopOngoing", null));
        // The stop request makes runServices destroy the service and return null.
        assertNull(runServices(activity, service));
        // The service must leave the foreground and also remove its notification.
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).getNotificationShouldRemoved());
        // The static flag must be reset, since it outlives the destroyed service.
        assertFalse(CallService.isScreenShare);
    }

    @Test
    public void pictureInPictureSetsAutoEnterAndReportsModeChanges() {
        MainActivity activity = start(null);
        List<String> sent = toUi(activity);
        assertEquals("success null", call(activity, "pictureInPicture", Map.of("on", true)));
        // With PiP on, the parameters must enable auto-enter with a 9:16 ratio.
        assertTrue(activity.buildPipParams().isAutoEnterEnabled());
        assertEquals(new Rational(9, 16), activity.buildPipParams().getAspectRatio());
        // Called directly as the system would call it; each change must reach the UI as
        // pictureInPicture with the new state.
        activity.onPictureInPictureModeChanged(true, new Configuration());
        activity.onPictureInPictureModeChanged(false, new Configuration());
        assertEquals(List.of("pictureInPicture true", "pictureInPicture false"), sent);
    }

    @Test
    public void badCallsAnswerNotImplementedOrCallSystemError() {
        MainActivity activity = start(null);
        // An unknown method and a null method both answer not implemented rather than an error.
        assertEquals("not implemented", call(activity, "dial", null));
        assertEquals("not implemented", call(activity, null, null));
        // A wrong argument type must come back as error code call_system with a message naming
        // java.lang.Boolean, rather than an exception thrown out of send.
        String reply = call(activity, "proximity", Map.of("on", "yes"));
        assertTrue(reply, reply.startsWith("error call_system: ") && reply.contains("java.lang.Boolean"));
    }

    @Test
    public void destroyReleasesTheLockAndDetachesListenerAndHandler() {
        // A controller is built here instead of using start so the test can destroy the activity;
        // the lock level is set on this activity's PowerManager.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(controller.get().getSystemService(PowerManager.class))
                .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        call(controller.get(), "proximity", Map.of("on", true));
        // The launched activity must have registered a listener with CallService.
        assertNotNull(CallService.callListener);
        // Destroy must release the held lock, clear the static listener and detach the channel
        // handler, so the later call finds no handler and PlatformChannel.send answers not
        // implemented.
        controller.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNull(CallService.callListener);
        assertEquals("not implemented", call(controller.get(), "proximity", Map.of("on", true)));
    }
}
