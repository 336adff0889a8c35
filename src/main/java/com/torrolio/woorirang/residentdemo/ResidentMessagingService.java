/*
 * Forwards FCM events to ResidentPush: a new token is stored, and each data message is first
 * recorded as received, then either fails on a bad expiresAt or rings until its expiry.
 */
package com.torrolio.woorirang.residentdemo;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

// Takes lobby-call pushes ("callId", "expiresAt" in epoch ms) and new tokens from FCM.
public final class ResidentMessagingService extends FirebaseMessagingService {
    @Override public void onNewToken(String token) {
        ResidentPush.updateToken(this, token);
    }

    @Override public void onMessageReceived(RemoteMessage message) {
        ResidentPush.received(this);
        Map<String, String> data = message.getData();
        long expiresAt;
        try {
            // A missing expiresAt gives null, and parseLong(null) throws NumberFormatException, so
            // it ends in the same branch as non-numeric text.
            expiresAt = Long.parseLong(data.get("expiresAt"));
        } catch (NumberFormatException error) { ResidentPush.processingFailed(this); return; }
        // The expiry is capped at MAX_RING_SECONDS from now, so a push two minutes ahead rings
        // only for the cap; a past value passes through unchanged.
        ResidentPush.showCall(this, data.get("callId"), Math.min(expiresAt,
                System.currentTimeMillis() + ResidentPush.MAX_RING_SECONDS * 1000L),
                new Intent(this, ResidentDeclineReceiver.class));
    }
}
