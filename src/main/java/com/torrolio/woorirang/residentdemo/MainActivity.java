/*
 * Builds a one-column screen in code with a status line, a message line, a session field with its
 * save button, and a switch for lock-screen calls, and hands each action to ResidentPush or
 * ResidentSessionStore. Every onCreate and onNewIntent runs answer(), so reaching this activity
 * from a notification or from the incoming-call screen answers the pending call. Between onStart
 * and onStop it keeps pushChanged registered with ResidentPush, so status is redrawn when push
 * state changes. On Android 13 and later it asks for POST_NOTIFICATIONS while notifications are
 * off, and redraws status once the answer arrives.
 */
package com.torrolio.woorirang.residentdemo;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

// The start: push status, the resident session, the lock-screen switch, and the answered call.
public final class MainActivity extends Activity {
    /**
     * refresh is wrapped in runOnUiThread so that a callback from another thread, such as the
     * messaging service's worker, touches views only on the main thread. Keeping one instance in a
     * field lets unobserve remove the same object that observe added.
     */
    private final Runnable pushChanged = () -> runOnUiThread(this::refresh);
    private TextView status, message;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        ResidentPush.createChannel(this);
        status = new TextView(this);
        message = new TextView(this);
        EditText session = new EditText(this);
        session.setHint("세션");
        session.setText(ResidentSessionStore.read(this));
        Button save = new Button(this);
        save.setText("세션 저장");
        save.setOnClickListener(view -> message.setText(
                ResidentSessionStore.save(this, session.getText().toString())
                        ? "세션을 저장했습니다." : "세션을 저장하지 못했습니다."));
        Switch lockScreen = new Switch(this);
        lockScreen.setText("잠금 화면에서 호출 받기");
        // The switch is on only for exactly "enabled"; "disabled" and "unavailable" both leave it
        // off.
        lockScreen.setChecked("enabled".equals(ResidentPush.lockScreenCallSetting(this)));
        lockScreen.setOnCheckedChangeListener((view, checked) -> {
            ResidentPush.setLockScreenCalls(this, checked);
            // Redrawn at once so the lockScreen value in diagnostics follows the switch.
            refresh();
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(status);
        layout.addView(message);
        layout.addView(session);
        layout.addView(save);
        layout.addView(lockScreen);
        setContentView(layout);
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !ResidentPush.notificationsEnabled(this)) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                    ResidentPush.PERMISSION_REQUEST);
        }
        // Placed after setContentView because answer() writes to message.
        answer();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // answer() ignores the intent and reads the pending call from ResidentPush, so any
        // redelivery answers it, including the CLEAR_TOP|SINGLE_TOP start from the incoming-call
        // screen.
        answer();
    }

    // Takes the pending call at most once and stops its ringing.
    private void answer() {
        String callId = ResidentPush.consumeCallId(this);
        // Empty means nothing is pending, which is also what a second launch finds.
        if (callId.isEmpty()) return;
        message.setText("공동현관 호출에 응답했습니다: " + callId);
        ResidentPush.silenceCall(this, callId);
    }

    @Override protected void onStart() {
        super.onStart();
        ResidentPush.observe(pushChanged);
        // Catches changes made while stopped, when no observer was registered.
        refresh();
    }

    @Override protected void onStop() {
        ResidentPush.unobserve(pushChanged);
        super.onStop();
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Redrawn for any result, granted or not; other request codes are ignored.
        if (requestCode == ResidentPush.PERMISSION_REQUEST) refresh();
    }

    private void refresh() {
        status.setText(ResidentPush.diagnostics(this) + "\n토큰: " + ResidentPush.getToken(this));
    }
}
