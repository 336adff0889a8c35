/*
 * Handles the decline action of the ringing notification: only intents carrying DECLINE_ACTION
 * reach ResidentPush.decline, together with their call id extra, which may be null.
 */
package com.torrolio.woorirang.residentdemo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Takes the 닫기 button of the ringing notification.
public final class ResidentDeclineReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if (ResidentPush.DECLINE_ACTION.equals(intent.getAction())) {
            ResidentPush.decline(context, intent.getStringExtra(ResidentPush.CALL_ID_EXTRA));
        }
    }
}
