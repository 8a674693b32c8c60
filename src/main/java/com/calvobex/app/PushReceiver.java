/*
 * Receives the poll alarm and boot or package-replaced broadcasts, and hands each one to
 * PushManager for an asynchronous poll.
 */
package com.calvobex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class PushReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    String action = intent == null ? "" : String.valueOf(intent.getAction());
    // Alarms are lost on reboot, so these events re-arm a one-minute alarm before polling.
    if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
      PushManager.schedule(context, 60L * 1000L);
    }
    PushManager.pollFromReceiver(context, goAsync());
  }
}
