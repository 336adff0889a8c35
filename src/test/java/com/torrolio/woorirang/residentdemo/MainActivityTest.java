/*
 * Robolectric tests of MainActivity's session field and permission request that check both the
 * screen and what ResidentSessionStore reads back. The save helper starts a fresh activity, types
 * into the first EditText (every text contains the empty string), taps the button whose text
 * contains "저장", and returns the second TextView on screen. Layout order is status, message,
 * session, save, switch, so that is the message line. No permission is granted here, so a start
 * with notifications off can be checked.
 */
package com.torrolio.woorirang.residentdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void installKeyStore() { AndroidKeyStoreStandIn.install(); }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String save(String session) {
        MainActivity activity = start();
        Screen.find(activity, EditText.class, "").setText(session);
        Screen.find(activity, Button.class, "저장").performClick();
        return Screen.texts(activity).get(1).getText().toString();
    }

    @Test public void sessionSavedOnScreenIsKeptAcrossRestartsAndEmptyDeletesIt() {
        assertEquals("세션을 저장했습니다.", save("resident-42"));
        assertEquals("resident-42", ResidentSessionStore.read(app));
        assertEquals("resident-42", Screen.find(start(), EditText.class, "").getText().toString());

        // Saving an empty text still reports success and leaves the stored session empty.
        assertEquals("세션을 저장했습니다.", save(""));
        assertEquals("", ResidentSessionStore.read(app));
    }

    @Test public void oversizeSessionIsRefusedOnScreen() {
        ResidentSessionStore.save(app, "kept");
        // 8193 characters must be refused, with the earlier value kept.
        assertEquals("세션을 저장하지 못했습니다.", save("a".repeat(8193)));
        assertEquals("kept", ResidentSessionStore.read(app));
    }

    @Test public void changedStoredSessionReadsEmpty() {
        ResidentSessionStore.save(app, "resident-42");
        SharedPreferences preferences = app.getSharedPreferences("resident_auth", 0);
        String stored = preferences.getString("session.v1", "");
        // Changes one stored character just past the first dot, A to B and anything else to A,
        // without relying on the layout of the stored data. read must then give an empty string,
        // not a wrong session.
        int at = stored.indexOf('.') + 2;
        char changed = stored.charAt(at) == 'A' ? 'B' : 'A';
        preferences.edit().putString("session.v1",
                stored.substring(0, at) + changed + stored.substring(at + 1)).commit();
        assertEquals("", ResidentSessionStore.read(app));
        assertEquals("", Screen.find(start(), EditText.class, "").getText().toString());
    }

    @Test public void startWithNotificationsOffAsksForPermission() {
        // No permission was granted, so the first start must request POST_NOTIFICATIONS with
        // PERMISSION_REQUEST.
        PermissionsRequest request = shadowOf(start()).getLastRequestedPermission();
        assertEquals(ResidentPush.PERMISSION_REQUEST, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Once the permission is granted, a fresh start requests nothing.
        assertNull(shadowOf(start()).getLastRequestedPermission());
        assertTrue(ResidentPush.notificationsEnabled(app));
    }
}
