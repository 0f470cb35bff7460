/*
 * Keeps a map of the system's current notifications and offers two static entry points to the rest
 * of the app. snapshot turns the map into a JSON array with app icons as PNG data URIs, and action
 * dismisses or opens an entry by the id snapshot gave it. The bound instance lives in a static
 * field, set on connect and cleared on disconnect. The callbacks' synchronized blocks and the
 * static synchronized methods use the same class lock, so the map never changes while it is being
 * read.
 */
package de.briretia.hauser;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HauserNotificationListener extends NotificationListenerService {
  /**
   * Null while unbound, in which case snapshot returns an empty array and action returns false.
   */
  private static HauserNotificationListener connected;
  /**
   * Keyed by notification key; a repost with the same key replaces the value and keeps its place
   * in the order.
   */
  private final Map<String, StatusBarNotification> active = new LinkedHashMap<>();

  @Override
  public void onListenerConnected() {
    synchronized (HauserNotificationListener.class) {
      connected = this;
      // Refilled from the system's active list, since posts made while disconnected were never
      // seen.
      active.clear();
      for (StatusBarNotification notification : getActiveNotifications()) {
        active.put(notification.getKey(), notification);
      }
    }
  }

  @Override
  public void onListenerDisconnected() {
    synchronized (HauserNotificationListener.class) {
      connected = null;
      active.clear();
    }
    // Asks the system to bind this listener again after it has been disconnected.
    requestRebind(new ComponentName(this, HauserNotificationListener.class));
  }

  @Override
  public void onNotificationPosted(StatusBarNotification notification) {
    synchronized (HauserNotificationListener.class) {
      active.put(notification.getKey(), notification);
    }
  }

  @Override
  public void onNotificationRemoved(StatusBarNotification notification) {
    synchronized (HauserNotificationListener.class) {
      active.remove(notification.getKey());
    }
  }

  static synchronized JSONArray snapshot(Context context) {
    JSONArray result = new JSONArray();
    if (connected == null) return result;
    KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    // Nothing is reported while the device is locked.
    if (keyguard.isDeviceLocked()) return result;

    for (StatusBarNotification notification : connected.active.values()) {
      // A failure on any single notification, such as an uninstalled package, skips only that
      // entry.
      try {
        Notification source = notification.getNotification();
        // Drops this app's own notifications, ongoing ones, group summaries and secret ones.
        if (notification.getPackageName().equals(context.getPackageName())) continue;
        if (notification.isOngoing()) continue;
        if ((source.flags & Notification.FLAG_GROUP_SUMMARY) != 0) continue;
        if (source.visibility == Notification.VISIBILITY_SECRET) continue;

        CharSequence title = source.extras.getCharSequence(Notification.EXTRA_TITLE);
        // Expanded big text is preferred, with the short text as fallback.
        CharSequence body = source.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
        if (body == null) {
          body = source.extras.getCharSequence(Notification.EXTRA_TEXT);
        }
        ApplicationInfo application = context.getPackageManager().getApplicationInfo(notification.getPackageName(), 0);
        CharSequence sourceLabel = context.getPackageManager().getApplicationLabel(application);

        // With at least one of the two present, a missing title falls back to the app label and a
        // missing body to "".
        if (title == null && body == null) continue;

        Drawable appIcon = context.getPackageManager().getApplicationIcon(notification.getPackageName());
        // The icon is drawn scaled into a 64x64 bitmap, PNG-encoded, then Base64-encoded without
        // line breaks.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        appIcon.setBounds(0, 0, 64, 64);
        appIcon.draw(new Canvas(bitmap));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        bitmap.recycle();

        // id and dedupeKey are both "android:" plus the key, which action strips again;
        // alarm-category entries get priority 90 and type critical, others 50 and info.
        result.put(new JSONObject()
          .put("id", "android:" + notification.getKey())
          .put("dedupeKey", "android:" + notification.getKey())
          .put("source", "android-app")
          .put("sourceLabel", sourceLabel.toString())
          .put("group", "apps")
          .put("title", title == null ? sourceLabel.toString() : title.toString())
          .put("message", body == null ? "" : body.toString())
          .put("createdAt", notification.getPostTime())
          .put("priority", Notification.CATEGORY_ALARM.equals(source.category) ? 90 : 50)
          .put("type", Notification.CATEGORY_ALARM.equals(source.category) ? "critical" : "info")
          .put("dismissible", notification.isClearable())
          .put("iconData", "data:image/png;base64," + Base64.encodeToString(
            png.toByteArray(),
            Base64.NO_WRAP
          )));
        // "android-open" is set only when a content intent exists, the case in which action can
        // activate it.
        if (source.contentIntent != null) {
          result.getJSONObject(result.length() - 1).put("action", "android-open");
        }
      } catch (Exception ignored) {}
    }
    return result;
  }

  static synchronized boolean action(String id, String outcome) {
    // Ids without the prefix are rejected; "android:K" looks up key K.
    if (connected == null || !id.startsWith("android:")) return false;
    StatusBarNotification notification = connected.active.get(id.substring("android:".length()));
    if (notification == null) return false;
    try {
      // Dismiss needs a clearable entry and activate needs a content intent; any other outcome, or
      // a cancelled intent, returns false.
      if (outcome.equals("dismiss") && notification.isClearable()) {
        connected.cancelNotification(notification.getKey());
        return true;
      }
      if (outcome.equals("activate") && notification.getNotification().contentIntent != null) {
        notification.getNotification().contentIntent.send();
        return true;
      }
    } catch (PendingIntent.CanceledException ignored) {}
    return false;
  }
}
