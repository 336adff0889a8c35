/*
 * Robolectric tests that drive a lobby call end to end: a fake FCM data message goes into
 * ResidentMessagingService, and the tests read the posted notification from the shadow
 * NotificationManager, fire or open its intents, and check the stage and lockScreen fields of the
 * JSON that ResidentPush.diagnostics returns. Before each test the keystore provider is installed,
 * notification permission is granted and a session is saved, so a push can get as far as posting.
 * The lock-screen tests also grant full-screen permission, turn the MainActivity switch on and
 * lock the keyguard, then open ResidentIncomingCallActivity from the full-screen intent.
 */
package com.torrolio.woorirang.residentdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LobbyCallTest {
    /**
     * CALL and OTHER are two different 32-character hex ids; "not-a-call-id" is expected to end as
     * invalid_call, so these have the shape the push code accepts.
     */
    private static final String CALL = "0123456789abcdef0123456789abcdef";
    private static final String OTHER = "fedcba9876543210fedcba9876543210";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One service object, created through Robolectric so that it has a context, takes every push
     * in a test.
     */
    private final ResidentMessagingService service =
            Robolectric.buildService(ResidentMessagingService.class).create().get();

    @Before public void signedIn() {
        AndroidKeyStoreStandIn.install();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A saved session keeps pushes from stopping at session_missing.
        ResidentSessionStore.save(app, "resident-42");
    }

    private void push(String callId, String expiresAt) {
        Bundle data = new Bundle();
        data.putString("callId", callId);
        // A null leaves the key out, which the service then treats as a parse failure.
        if (expiresAt != null) data.putString("expiresAt", expiresAt);
        service.onMessageReceived(new RemoteMessage(data));
    }

    private void push(String callId) {
        // Two minutes ahead is longer than the ring cap, so every plain push tests the cap.
        push(callId, String.valueOf(System.currentTimeMillis() + 120_000));
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private JSONObject diagnostics() throws Exception {
        return new JSONObject(ResidentPush.diagnostics(app));
    }

    /**
     * The wrapped Intent lets a test build the activity that a PendingIntent would open, without
     * sending it.
     */
    private static Intent saved(PendingIntent intent) {
        return shadowOf(intent).getSavedIntent();
    }

    @Test public void pushRingsForAtMostThirtySecondsAndDeclineReachesTheReceiver() throws Exception {
        push(CALL);
        assertEquals("posted", diagnostics().getString("stage"));
        Notification ringing = notifications().get(0);
        assertTrue((ringing.flags & Notification.FLAG_INSISTENT) != 0);
        // A timeout above 25000 ms and at most the cap shows that the capped expiry, not the
        // two-minute one, set it.
        assertTrue(ringing.getTimeoutAfter() <= ResidentPush.MAX_RING_SECONDS * 1000L && ringing.getTimeoutAfter() > 25_000);

        // A decline for OTHER must leave CALL's notification in place, so declining matches by
        // call id.
        app.sendBroadcast(new Intent(ResidentPush.DECLINE_ACTION)
                .setClass(app, ResidentDeclineReceiver.class)
                .putExtra(ResidentPush.CALL_ID_EXTRA, OTHER));
        // Runs the queued broadcast on the main looper before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notifications().size());

        // actions[1] is the second action, the decline; sending it must reach the receiver and
        // remove the notification.
        ringing.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(notifications().isEmpty());
        assertEquals("declined", diagnostics().getString("stage"));
    }

    @Test public void openingTheNotificationAnswersTheCallOnce() throws Exception {
        push(CALL);
        Intent open = saved(notifications().get(0).contentIntent);
        MainActivity answered = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        // Screen.find throws AssertionError when nothing matches, so it serves as the assertion.
        Screen.find(answered, TextView.class, CALL);
        assertEquals("opened", diagnostics().getString("stage"));
        assertTrue(notifications().isEmpty());

        // The same intent opened again must not show CALL, because the pending call was taken the
        // first time.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        for (TextView view : Screen.texts(again)) {
            assertFalse(view.getText().toString().contains(CALL));
        }
    }

    @Test public void pushesThatCannotRingRecordWhy() throws Exception {
        // Each push overwrites the stage, so the four cases are checked one after another; one
        // millisecond in the past counts as expired.
        push(CALL, String.valueOf(System.currentTimeMillis() - 1));
        assertEquals("expired", diagnostics().getString("stage"));
        push("not-a-call-id");
        assertEquals("invalid_call", diagnostics().getString("stage"));
        push(CALL, null);
        assertEquals("processing_failed", diagnostics().getString("stage"));
        // An empty save deletes the session, as MainActivityTest shows, so the next push stops at
        // session_missing.
        ResidentSessionStore.save(app, "");
        push(CALL);
        assertEquals("session_missing", diagnostics().getString("stage"));
        // None of the four pushes may have posted anything.
        assertTrue(notifications().isEmpty());
    }

    @Test public void newTokenShowsOnMainActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The token must reach the already running activity through its observer, with no restart.
        service.onNewToken("token-7");
        Screen.find(activity, TextView.class, "토큰: token-7");
    }

    private void lockScreenCallsAllowed() {
        shadowOf(app).grantPermissions(Manifest.permission.USE_FULL_SCREEN_INTENT);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.find(activity, Switch.class, "잠금 화면").performClick();
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
    }

    private ResidentIncomingCallActivity lockScreen(String callId) {
        push(callId);
        return Robolectric.buildActivity(ResidentIncomingCallActivity.class,
                saved(notifications().get(0).fullScreenIntent)).setup().get();
    }

    @Test public void lockedDeviceShowsTheCallAndAnswers() throws Exception {
        lockScreenCallsAllowed();
        ResidentIncomingCallActivity incoming = lockScreen(CALL);
        assertFalse(incoming.isFinishing());
        assertTrue(diagnostics().getBoolean("lockScreenShown"));

        Screen.find(incoming, Button.class, "응답").performClick();
        assertTrue(incoming.isFinishing());
        // The answer button's started intent opens MainActivity, which must then show the answered
        // CALL.
        Intent main = shadowOf(incoming).getNextStartedActivity();
        Screen.find(Robolectric.buildActivity(MainActivity.class, main).setup().get(),
                TextView.class, CALL);
    }

    @Test public void lockScreenDeclinesAndFinishesForOldOrExpiredCalls() throws Exception {
        lockScreenCallsAllowed();
        ResidentIncomingCallActivity incoming = lockScreen(CALL);
        Intent old = incoming.getIntent();
        Screen.find(incoming, Button.class, "닫기").performClick();
        assertTrue(incoming.isFinishing());
        assertEquals("declined", diagnostics().getString("stage"));

        ResidentIncomingCallActivity current = lockScreen(OTHER);
        // After the decline, the old intent's call is no longer pending, so a new activity built
        // from it finishes at once while the one for OTHER stays.
        assertTrue(Robolectric.buildActivity(ResidentIncomingCallActivity.class, old)
                .setup().get().isFinishing());
        assertFalse(current.isFinishing());
        // Running 31 seconds of main-looper time fires the finish posted by show(); this holds
        // only while the ring cap is 31 seconds or less.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(current.isFinishing());
    }

    @Test public void unlockedAndAwakeRingsWithoutFullScreen() throws Exception {
        lockScreenCallsAllowed();
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(true);
        push(CALL);
        // When the device is unlocked and interactive, the notification carries no full-screen
        // intent.
        assertNull(notifications().get(0).fullScreenIntent);
    }

    @Test public void lockScreenSettingFollowsPermissionAndSwitch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.find(activity, Switch.class, "잠금 화면").performClick();
        // Turning the switch on without full-screen permission reads unavailable; granting it
        // alone then reads enabled, so the choice is kept apart from permission.
        assertEquals("unavailable", diagnostics().getString("lockScreen"));
        shadowOf(app).grantPermissions(Manifest.permission.USE_FULL_SCREEN_INTENT);
        assertEquals("enabled", diagnostics().getString("lockScreen"));
        Screen.find(activity, Switch.class, "잠금 화면").performClick();
        assertEquals("disabled", diagnostics().getString("lockScreen"));
    }
}
