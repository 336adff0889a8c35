/*
 * Shows a lobby call with two buttons, and stays open only while the call named in its intent is
 * still pending. The answer button asks to dismiss the keyguard, brings MainActivity forward so
 * that it answers the pending call, then finishes. The close button declines through ResidentPush,
 * then finishes. Each intent, whether first or new, goes through show(), which reports the display
 * and resets a single main-thread timer that finishes the activity at the call's expiry.
 */
package com.torrolio.woorirang.residentdemo;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

// The lobby call over the lock screen, opened by the notification's full-screen intent.
public final class ResidentIncomingCallActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String callId;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        TextView title = new TextView(this);
        title.setText("우리랑 공동현관 호출");
        Button answer = new Button(this);
        answer.setText("응답");
        answer.setOnClickListener(view -> {
            // With a null callback the activity does not wait for the unlock result before
            // starting MainActivity.
            getSystemService(KeyguardManager.class).requestDismissKeyguard(this, null);
            startActivity(new Intent(this, MainActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
        });
        Button decline = new Button(this);
        decline.setText("닫기");
        decline.setOnClickListener(view -> {
            ResidentPush.decline(this, callId);
            finish();
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(title);
        layout.addView(answer);
        layout.addView(decline);
        setContentView(layout);
        show(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        show(intent);
    }

    // Finishes at once for an unknown or expired call, else when the call expires.
    private void show(Intent intent) {
        callId = intent.getStringExtra(ResidentPush.CALL_ID_EXTRA);
        long expiresAt = ResidentPush.pendingCallExpiresAt(this, callId);
        if (expiresAt == 0) { finish(); return; }
        ResidentPush.lockScreenShown(this, callId);
        // Clearing earlier posts first means a new intent for another call replaces the old
        // deadline instead of adding a second one.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this::finish, expiresAt - System.currentTimeMillis());
    }
}
