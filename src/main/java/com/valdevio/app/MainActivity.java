/*
 * Hosts the app and bridges a platform channel to Android call features: audio mode and routing,
 * the proximity wake lock, window flags, picture-in-picture and CallService. handleMethodCall
 * dispatches each incoming call by method name and answers through the result object; a cast
 * failure or any other exception comes back as a "call_system" error. onCreate registers both the
 * handler and CallService's static hang-up listener, and onDestroy clears both and releases the
 * proximity lock. pipAutoEnter is shared state: the channel sets it, buildPipParams reads it, and
 * onUserLeaveHint checks it on Android versions that have no auto-enter.
 */
package com.valdevio.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.WindowManager;

import java.util.Objects;

import unnamed.CallResult;
import unnamed.HostActivity;
import unnamed.PlatformCall;
import unnamed.PlatformChannel;

/**
 * App host. Handles the platform calls for audio routing, wake locks, window flags,
 * picture-in-picture and the ongoing-call service.
 */
public final class MainActivity extends HostActivity {
    public PlatformChannel channel;
    public PowerManager.WakeLock proximityWakeLock;
    public boolean pipAutoEnter = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Wake the screen and show above the lock screen before super.onCreate.
        handleIntentPayload(getIntent());
        super.onCreate(savedInstanceState);
        channel = new PlatformChannel("com.valdevio.app/call");
        channel.setMethodCallHandler((call, result) -> handleMethodCall(this, call, result));
        // The listener sends "hangUp" to the channel with no arguments and no result callback.
        CallService.callListener = () -> channel.invokeMethod("hangUp", null, null);
    }

    @Override
    public void onDestroy() {
        setProximityLock(false);
        CallService.callListener = null;
        // Clears the handler so calls that arrive after destruction no longer reach an activity
        // that has been destroyed.
        if (channel != null) channel.setMethodCallHandler(null);
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Runs before super so the window flags are already set when the new intent is handled.
        handleIntentPayload(intent);
        super.onNewIntent(intent);
    }

    /**
     * A call notification payload ("call") means a call is coming in: surface the activity
     * over the keyguard and turn the screen on so the incoming-call UI is visible.
     */
    public void handleIntentPayload(Intent intent) {
        if (intent == null) return;
        String payload = intent.getStringExtra("payload");
        if (payload == null) return;
        // A plain substring test: any payload that contains the quoted word call matches, whatever
        // its structure.
        if (!payload.contains("\"call\"")) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    /** Handles a method call from the platform channel. */
    public static void handleMethodCall(MainActivity activity, PlatformCall call, CallResult result) {
        try {
            // Each branch answers the result exactly once, either with success, notImplemented or,
            // through the catch, with an error.
            if (call.method == null) {
                result.notImplemented();
                return;
            }
            switch (call.method) {
                case "proximity": {
                    // A missing or false argument turns the lock off; an argument that is not a
                    // Boolean throws ClassCastException, which the catch reports.
                    Boolean on = (Boolean) call.argument("on");
                    activity.setProximityLock(on != null && on);
                    result.success(null);
                    break;
                }
                case "speaker": {
                    Boolean on = (Boolean) call.argument("on");
                    // The reply is the routing outcome; on Android 12 and later it is false when
                    // no built-in speaker is available.
                    result.success(activity.setSpeakerOn(on != null && on));
                    break;
                }
                case "audioMode": {
                    Boolean callMode = (Boolean) call.argument("call");
                    boolean inCall = callMode != null && callMode;
                    activity.getAudioManager().setMode(
                            inCall ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
                    // Leaving call mode on Android 12 and later also clears the communication
                    // device, so speaker routing chosen earlier does not carry over.
                    if (!inCall && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        activity.getAudioManager().clearCommunicationDevice();
                    }
                    result.success(null);
                    break;
                }
                case "keepScreenOn":
                    // Uses equals and not a cast, so any value other than Boolean.TRUE, including
                    // a wrong type, clears the flag.
                    if (Objects.equals(call.argument("on"), Boolean.TRUE)) {
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                    result.success(null);
                    break;
                case "ongoing": {
                    String title = (String) call.argument("title");
                    String text = (String) call.argument("text");
                    String hangUp = (String) call.argument("hangUp");
                    String channelKey = (String) call.argument("channel");
                    Boolean video = (Boolean) call.argument("video");
                    // Null arguments become empty strings, and a null video flag becomes false,
                    // before the service is started.
                    activity.startOngoingNotification(
                            title != null ? title : "",
                            text != null ? text : "",
                            hangUp != null ? hangUp : "",
                            channelKey != null ? channelKey : "",
                            video != null && video);
                    result.success(null);
                    break;
                }
                case "stopOngoing":
                    // Stopping the service runs its onDestroy, which removes the notification and
                    // resets the share flag.
                    activity.stopService(new Intent(activity, CallService.class));
                    result.success(null);
                    break;
                case "pictureInPicture": {
                    Boolean on = (Boolean) call.argument("on");
                    activity.pipAutoEnter = on != null && on;
                    android.app.PictureInPictureParams pipParams = activity.buildPipParams();
                    // Below Oreo no params exist, so only the flag is stored.
                    if (pipParams != null) activity.setPictureInPictureParams(pipParams);
                    result.success(null);
                    break;
                }
                case "screenCapture": {
                    // Tells the foreground service whether screen sharing is active, so its type
                    // includes media projection while it is.
                    Boolean on = (Boolean) call.argument("on");
                    Intent screenIntent = new Intent(activity, CallService.class)
                            .setAction("com.valdevio.app.action.SCREEN")
                            .putExtra("screen", on != null && on);
                    // This path is valid because CallService calls startForeground for the screen
                    // action too, and that call is required after startForegroundService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        activity.startForegroundService(screenIntent);
                    } else {
                        activity.startService(screenIntent);
                    }
                    result.success(null);
                    break;
                }
                default:
                    result.notImplemented();
            }
        } catch (Exception e) {
            result.error("call_system", e.getMessage(), null);
        }
    }

    /**
     * Android enters PiP automatically as the user leaves the app while `autoEnterEnabled` is on; below SDK 31 there's no
     * auto-enter, so we enter it explicitly.
     */
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Covers API 26 to 30 only: below 26 PiP does not exist, and from 31 the autoEnterEnabled
        // set in buildPipParams takes over.
        if (pipAutoEnter && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            android.app.PictureInPictureParams p = buildPipParams();
            if (p != null) enterPictureInPictureMode(p);
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // Sends the new PiP state as a bare Boolean, with no reply expected.
        if (channel != null) channel.invokeMethod("pictureInPicture", isInPictureInPictureMode, null);
    }

    /** PiP params: a 9:16 tile + auto-enter/seamless resize on 12+. null below Oreo. */
    public android.app.PictureInPictureParams buildPipParams() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null;
        android.app.PictureInPictureParams.Builder b = new android.app.PictureInPictureParams.Builder()
                .setAspectRatio(new android.util.Rational(9, 16));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Auto-enter follows pipAutoEnter at the time of the build, so the params must be
            // rebuilt and set again whenever that flag changes.
            b.setAutoEnterEnabled(pipAutoEnter).setSeamlessResizeEnabled(true);
        }
        return b.build();
    }

    /** Hold/release a proximity wake lock so the screen turns off when the phone is held to the ear. */
    public void setProximityLock(boolean on) {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock lock = proximityWakeLock;
        if (on) {
            // A second request while the lock is held does nothing, so repeated calls never create
            // a second lock.
            if (lock != null && lock.isHeld()) return;
            // On devices without a proximity sensor this returns without a lock, and the channel
            // call still reports success.
            if (!pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return;
            // Auto-releases after four hours if it is never released.
            lock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "valdevio:call-proximity");
            // Not reference-counted, so a single release frees the lock however many times it was
            // acquired.
            lock.setReferenceCounted(false);
            lock.acquire(4 * 60 * 60 * 1000L);
            proximityWakeLock = lock;
        } else {
            if (lock != null && lock.isHeld())
                lock.release();
            // The field is cleared even when the lock had already timed out and was not held.
            proximityWakeLock = null;
        }
    }

    public AudioManager getAudioManager() {
        return (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    /** Routes call audio to the loudspeaker (on) or back to the default device (off). */
    public boolean setSpeakerOn(boolean on) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!on) {
                // Turning the speaker off always reports true on this path, because clearing the
                // device has no result to check.
                getAudioManager().clearCommunicationDevice();
                return true;
            }
            // Returns the result of the first built-in speaker found; false if none is listed.
            for (AudioDeviceInfo dev : getAudioManager().getAvailableCommunicationDevices()) {
                if (dev.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    return getAudioManager().setCommunicationDevice(dev);
                }
            }
            return false;
        }
        // Before Android 12 the older speakerphone switch is used, and its outcome is not checked,
        // so the method reports true.
        getAudioManager().setSpeakerphoneOn(on);
        return true;
    }

    /** Starts CallService with the ongoing-call notification: tap opens the app, with a hang-up action. */
    public void startOngoingNotification(String title, String text, String hangUp, String channel, boolean isVideo) {
        Intent intent = new Intent(this, CallService.class)
                .putExtra("title", title)
                .putExtra("text", text)
                .putExtra("hangUp", hangUp)
                .putExtra("channel", channel)
                .putExtra("video", isVideo);
        // On Oreo and later startForegroundService is used, and CallService calls startForeground
        // on every non-hang-up start, as that method requires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }
}
