/*
 * Tracks one pending lobby call and the progress of the latest push in the private "resident_push"
 * preferences, and posts the ringing call notification. The stage checks assume received runs
 * before showCall for the same push: received stamps LAST_RECEIVED_AT, and showCall copies that
 * stamp into OFFER_RECEIVED_AT. Later, consumeCallId and decline compare the two stamps, so only
 * the call from the latest push changes the stage. Each stage change goes through stage, which
 * logs it and runs the single listener set by observe. diagnostics reads the same keys back as a
 * JSON string.
 */
package com.torrolio.woorirang.residentdemo;

import android.Manifest;
import android.app.ActivityOptions;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

final class ResidentPush {
    static final String CHANNEL = "lobby_calls";
    static final String CALL_ID_EXTRA = "lobbyCallId";
    static final String DECLINE_ACTION = "com.torrolio.woorirang.residentdemo.DECLINE_LOBBY_CALL";
    static final int PERMISSION_REQUEST = 43;

    private static final String LOG_TAG = "WoorirangPush";
    private static final String PREFS = "resident_push", TOKEN = "fcmToken", CALL_ID = "pendingLobbyCall", LOCK_SCREEN_CALLS = "lockScreenCalls";
    private static final String EXPIRES_AT = "pendingLobbyCallExpiresAt";
    private static final String OFFER_RECEIVED_AT = "pendingLobbyCallReceivedAt";
    private static final String LAST_RECEIVED_AT = "lastLobbyPushReceivedAt";
    private static final String LAST_STAGE = "lastLobbyPushStage";
    private static final String LOCK_SCREEN_SHOWN = "lastLobbyPushLockScreenShown";
    /**
     * A fixed id means each new call replaces the previous call notification, and clearCall can
     * cancel it without knowing the call.
     */
    private static final int CALL_NOTIFICATION = 5301;
    static final int MAX_RING_SECONDS = 30;
    /**
     * Only one listener is held at a time. Every caller of stage and updateToken holds the class
     * lock, so the listener runs on the caller's thread while that lock is held.
     */
    private static Runnable pushChanged;

    static synchronized void observe(Runnable listener) { pushChanged = listener; }
    static synchronized void unobserve(Runnable listener) {
        // The listener is cleared only if it is the registered one, so a late unobserve from an
        // older listener cannot remove a newer one.
        if (pushChanged == listener) pushChanged = null;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void createChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL, "공동현관 호출", NotificationManager.IMPORTANCE_HIGH);
        // Sound and lock-screen settings take effect only the first time the channel is created;
        // later calls cannot change them on an existing channel.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channel.enableVibration(true);
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /**
     * The first failing check wins, in this order: runtime permission (API 33+), app-wide switch,
     * then channel. A channel that does not exist yet counts as "channel_disabled".
     */
    private static String notificationSetting(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return "permission";
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (!manager.areNotificationsEnabled()) return "app_disabled";
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        return channel == null || channel.getImportance() == NotificationManager.IMPORTANCE_NONE
                ? "channel_disabled" : "enabled";
    }

    static boolean notificationsEnabled(Context context) {
        return "enabled".equals(notificationSetting(context));
    }

    /**
     * Returns "unavailable" when, from API 34, full-screen intents are not granted, "disabled"
     * until the resident turns lock-screen calls on, else "enabled".
     */
    static String lockScreenCallSetting(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && context.checkSelfPermission(
                Manifest.permission.USE_FULL_SCREEN_INTENT) != PackageManager.PERMISSION_GRANTED) {
            return "unavailable";
        }
        return preferences(context).getBoolean(LOCK_SCREEN_CALLS, false) ? "enabled" : "disabled";
    }

    static void setLockScreenCalls(Context context, boolean enabled) {
        preferences(context).edit().putBoolean(LOCK_SCREEN_CALLS, enabled).apply();
    }

    /**
     * With no push recorded, the result has receivedAt 0, stage "none" and lockScreenShown false.
     */
    static synchronized String diagnostics(Context context) {
        SharedPreferences preferences = preferences(context);
        try {
            return new JSONObject()
                    .put("receivedAt", preferences.getLong(LAST_RECEIVED_AT, 0))
                    .put("stage", preferences.getString(LAST_STAGE, "none"))
                    .put("setting", notificationSetting(context))
                    .put("lockScreen", lockScreenCallSetting(context))
                    .put("lockScreenShown", preferences.getBoolean(LOCK_SCREEN_SHOWN, false))
                    .toString();
        } catch (JSONException error) { return ""; }
    }

    /**
     * Resets LOCK_SCREEN_SHOWN so the flag describes only this push. It does not go through stage,
     * so the listener is not run here.
     */
    static synchronized void received(Context context) {
        preferences(context).edit()
                .putLong(LAST_RECEIVED_AT, System.currentTimeMillis())
                .putString(LAST_STAGE, "received")
                .putBoolean(LOCK_SCREEN_SHOWN, false).apply();
        Log.i(LOG_TAG, "Lobby push received");
    }

    static synchronized void processingFailed(Context context) {
        stage(context, "processing_failed");
    }

    /**
     * Not synchronized itself; every caller already holds the class lock.
     */
    private static void stage(Context context, String value) {
        preferences(context).edit().putString(LAST_STAGE, value).apply();
        Log.i(LOG_TAG, "Lobby push stage: " + value);
        Runnable listener = pushChanged;
        if (listener != null) listener.run();
    }

    static String getToken(Context context) {
        return preferences(context).getString(TOKEN, "");
    }

    static synchronized void updateToken(Context context, String token) {
        // Null, empty or unchanged tokens are dropped, so the listener runs only when the stored
        // token really changes.
        if (token == null || token.isEmpty() || token.equals(getToken(context))) return;
        preferences(context).edit().putString(TOKEN, token).apply();
        Runnable listener = pushChanged;
        if (listener != null) listener.run();
    }

    /**
     * Hands out the pending call id at most once while it is live. For example, with expiresAt 10
     * s ahead, the first call records the id as "openedCall" and returns it; a second call matches
     * "openedCall" and returns "". Once expired, the call is cleared and "" is returned.
     */
    static synchronized String consumeCallId(Context context) {
        SharedPreferences preferences = preferences(context);
        String callId = preferences.getString(CALL_ID, "");
        if (callId.isEmpty()
                || callId.equals(preferences.getString("openedCall", ""))) return "";
        long expiresAt = preferences.getLong(EXPIRES_AT, 0);
        boolean active = expiresAt > System.currentTimeMillis();
        // The stage moves only if this call came from the latest push and its notification was
        // posted. After "opened" or "expired" is written, the stage is no longer "posted", so it
        // moves at most once.
        boolean currentCall = preferences.getLong(OFFER_RECEIVED_AT, -1)
                == preferences.getLong(LAST_RECEIVED_AT, 0)
                && "posted".equals(preferences.getString(LAST_STAGE, ""));
        if (active) preferences.edit().putString("openedCall", callId).apply();
        else clearCall(context);
        if (currentCall) stage(context, active ? "opened" : "expired");
        return active ? callId : "";
    }

    static synchronized long pendingCallExpiresAt(Context context, String callId) {
        // The id must be exactly 32 lowercase hex characters; any other form returns 0 without
        // reading preferences.
        if (callId == null || !callId.matches("[a-f0-9]{32}")) return 0;
        SharedPreferences preferences = preferences(context);
        long expiresAt = preferences.getLong(EXPIRES_AT, 0);
        // Returns the expiry only for the pending id and only while it is still in the future;
        // otherwise 0.
        return callId.equals(preferences.getString(CALL_ID, ""))
                && expiresAt > System.currentTimeMillis() ? expiresAt : 0;
    }

    static synchronized void lockScreenShown(Context context, String callId) {
        // Recorded only while that same call is still pending and unexpired.
        if (pendingCallExpiresAt(context, callId) <= 0) return;
        preferences(context).edit().putBoolean(LOCK_SCREEN_SHOWN, true).apply();
        Log.i(LOG_TAG, "Lobby call shown on lock screen");
    }

    /**
     * Clears the call without changing the stage.
     */
    static synchronized void silenceCall(Context context, String callId) {
        if (callId != null && callId.equals(preferences(context).getString(CALL_ID, ""))) {
            clearCall(context);
        }
    }

    private static Notification ringing(Notification.Builder builder) {
        Notification notification = builder.build();
        // FLAG_INSISTENT repeats the channel sound until the notification is cancelled or opened.
        notification.flags |= Notification.FLAG_INSISTENT;
        return notification;
    }

    /**
     * Cancelling the notification is what stops the insistent ringing.
     */
    static synchronized void clearCall(Context context) {
        preferences(context).edit().remove("openedCall").remove(CALL_ID).remove(EXPIRES_AT).remove(OFFER_RECEIVED_AT).apply();
        context.getSystemService(NotificationManager.class).cancel(CALL_NOTIFICATION);
    }

    static synchronized void decline(Context context, String callId) {
        SharedPreferences preferences = preferences(context);
        if (callId == null || !callId.equals(preferences.getString(CALL_ID, ""))) return;
        // Unlike consumeCallId, this does not require the stage to be "posted". Any declined call
        // from the latest push is recorded.
        boolean currentCall = preferences.getLong(OFFER_RECEIVED_AT, -1)
                == preferences.getLong(LAST_RECEIVED_AT, 0);
        clearCall(context);
        if (currentCall) stage(context, "declined");
    }

    private static PendingIntent lockScreenIntent(Context context, String callId) {
        // The full-screen intent is only offered when the resident opted in and, on API 34+, the
        // permission is granted.
        if (!"enabled".equals(lockScreenCallSetting(context))) return null;
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        PowerManager power = context.getSystemService(PowerManager.class);
        // Returns null when the device is unlocked and the screen is on. In that case the call
        // rings only as a heads-up notification.
        if (!keyguard.isKeyguardLocked() && power.isInteractive()) return null;
        Intent intent = new Intent()
                .setClassName(context, "com.torrolio.woorirang.residentdemo.ResidentIncomingCallActivity")
                .setAction("com.torrolio.woorirang.residentdemo.INCOMING_CALL." + callId)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(CALL_ID_EXTRA, callId);
        // From API 35 the creator must opt in explicitly before this PendingIntent may start an
        // activity from the background.
        Bundle options = Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM ? null : ActivityOptions.makeBasic()
                .setPendingIntentCreatorBackgroundActivityStartMode(
                        ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
                .toBundle();
        return PendingIntent.getActivity(
                context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT, options);
    }

    static synchronized void showCall(Context context, String callId, long expiresAt, Intent intent) {
        // Remaining time in milliseconds, later passed to setTimeoutAfter. With expiresAt = now +
        // 30000, the notification dismisses itself after 30000 ms.
        long timeout = expiresAt - System.currentTimeMillis();
        if (timeout <= 0) { stage(context, "expired"); return; }
        if (callId == null || !callId.matches("[a-f0-9]{32}")) {
            stage(context, "invalid_call"); return;
        }
        // A call is only shown when a resident session is stored; ResidentSessionStore.read
        // returns "" when it has none or cannot decrypt it.
        if (ResidentSessionStore.read(context).isEmpty()) {
            stage(context, "session_missing"); return;
        }
        SharedPreferences preferences = preferences(context);
        // The pending call is stored before the notification checks. It stays pending even when
        // posting stops at "notification_disabled" or "post_failed", but the stage is then not
        // "posted".
        preferences.edit().putString(CALL_ID, callId).putLong(EXPIRES_AT, expiresAt)
                .putLong(OFFER_RECEIVED_AT, preferences.getLong(LAST_RECEIVED_AT, 0)).apply();
        try {
            createChannel(context);
            if (!notificationsEnabled(context)) { stage(context, "notification_disabled"); return; }
            PendingIntent openIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, MainActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_IMMUTABLE);
            // setAction and putExtra modify the Intent passed in. FLAG_UPDATE_CURRENT replaces the
            // extras of a matching existing PendingIntent, so the decline action carries the
            // newest call id.
            PendingIntent declineIntent = PendingIntent.getBroadcast(context, 0,
                    intent.setAction(DECLINE_ACTION).putExtra(CALL_ID_EXTRA, callId),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder builder = new Notification.Builder(context, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_menu_call)
                    .setContentTitle("우리랑 공동현관 호출")
                    .setContentText("알림을 열어 방문자와 통화하세요.")
                    .setCategory(Notification.CATEGORY_CALL)
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setContentIntent(openIntent)
                    .setAutoCancel(false)
                    .setTimeoutAfter(timeout)
                    .addAction(new Notification.Action.Builder(null, "응답", openIntent).build())
                    .addAction(new Notification.Action.Builder(null, "닫기", declineIntent).build());
            PendingIntent fullScreen = lockScreenIntent(context, callId);
            if (fullScreen != null) builder.setFullScreenIntent(fullScreen, true);
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            try {
                manager.notify(CALL_NOTIFICATION, ringing(builder));
            } catch (SecurityException deniedFullScreen) {
                // Retry without the full-screen intent when the system refuses it.
                if (fullScreen == null) throw deniedFullScreen;
                // If no full-screen intent was set, the SecurityException is rethrown and ends as
                // "post_failed" below.
                manager.notify(CALL_NOTIFICATION, ringing(builder.setFullScreenIntent(null, false)));
            }
            // "posted" is written only after notify succeeds; consumeCallId relies on this stage.
            stage(context, "posted");
        } catch (RuntimeException error) { stage(context, "post_failed"); }
    }
}
