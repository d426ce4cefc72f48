/*
 * Holder pairing a push payload with a notification action, an Intent and an int request code, all
 * fixed at construction.
 */
package app.ui.model;

import android.content.Intent;

import androidx.core.app.NotificationCompat;

import push.PushPayload;

public class IntentAction {
  public final PushPayload target;
  public final NotificationCompat.Action action;
  public final Intent intent;
  public final int requestCode;

  public IntentAction(
      PushPayload target, NotificationCompat.Action action, Intent intent, int requestCode) {
    this.target = target;
    this.action = action;
    this.intent = intent;
    this.requestCode = requestCode;
  }

}
