/*
 * Checks how HauserNotificationListener turns posted notifications into a list for the overlay and
 * carries out actions on them. A mail app with a label and an icon is installed before each test.
 * post hands notifications straight to the connected listener and returns the id the overlay uses,
 * which is the notification key with an "android:" prefix. The second test goes through the tablet
 * bridge, where ids with that prefix reach the listener and all others are sent to the home page.
 */
package de.briretia.hauser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class HauserNotificationListenerTest extends AppTest {
  private HauserNotificationListener listener;
  /**
   * Counter that gives each posted notification its own id and a post time of 1000 ms times that
   * id, so later posts are newer.
   */
  private int ids;

  @Before
  public void connect() {
    PackageInfo mail = new PackageInfo();
    mail.packageName = "com.example.mail";
    mail.applicationInfo = new ApplicationInfo();
    mail.applicationInfo.packageName = mail.packageName;
    mail.applicationInfo.nonLocalizedLabel = "Mail";
    shadowOf(app().getPackageManager()).installPackage(mail);
    shadowOf(app().getPackageManager()).setApplicationIcon(mail.packageName, new ColorDrawable(Color.BLUE));
    listener = Robolectric.buildService(HauserNotificationListener.class).create().get();
    listener.onListenerConnected();
  }

  private String post(String pkg, Notification.Builder builder) {
    StatusBarNotification notification = new StatusBarNotification(
      pkg, pkg, ++ids, null, 0, 0, builder.build(), Process.myUserHandle(), null, 1_000L * ids);
    listener.onNotificationPosted(notification);
    return "android:" + notification.getKey();
  }

  private static Notification.Builder mail(String title, String text) {
    return new Notification.Builder(app(), "mail").setSmallIcon(android.R.drawable.ic_dialog_email).setContentTitle(title).setContentText(text);
  }

  @Test
  public void snapshotFiltersAndActions() throws Exception {
    String shown = post("com.example.mail", mail("Hello", "Lunch?").setContentIntent(
      PendingIntent.getActivity(app(), 0, new Intent("com.example.mail.OPEN"), PendingIntent.FLAG_IMMUTABLE)));
    // Of the seven posts, the test expects only the first and the untitled one in the snapshot. It
    // expects the app's own notification, an ongoing one, a group summary, a secret one and one
    // with neither title nor text to be left out.
    post(app().getPackageName(), mail("Own", "left out"));
    String ongoing = post("com.example.mail", mail("Syncing", "left out").setOngoing(true));
    post("com.example.mail", mail("Summary", "left out").setGroup("inbox").setGroupSummary(true));
    post("com.example.mail", mail("Secret", "left out").setVisibility(Notification.VISIBILITY_SECRET));
    post("com.example.mail", mail(null, null));
    String untitled = post("com.example.mail", mail(null, "No title"));

    JSONArray items = HauserNotificationListener.snapshot(app());
    assertEquals(2, items.length());
    JSONObject first = items.getJSONObject(0);
    assertEquals(shown, first.getString("id"));
    assertEquals("Hello", first.getString("title"));
    assertEquals("Mail", first.getString("sourceLabel"));
    assertEquals("android-open", first.getString("action"));
    // The untitled notification is expected to take the app label "Mail" as its title.
    assertEquals("Mail", items.getJSONObject(1).getString("title"));

    assertTrue(HauserNotificationListener.action(shown, "activate"));
    assertEquals("com.example.mail.OPEN", shadowOf(app()).getNextStartedActivity().getAction());
    // activate is expected to fail without a content intent, and dismiss to fail for an ongoing
    // notification. Both are expected to fail for unknown keys and for a key without the
    // "android:" prefix.
    assertFalse(HauserNotificationListener.action(untitled, "activate"));
    assertTrue(HauserNotificationListener.action(untitled, "dismiss"));
    assertFalse(HauserNotificationListener.action(ongoing, "dismiss"));
    assertFalse(HauserNotificationListener.action("android:unknown", "activate"));
    assertFalse(HauserNotificationListener.action(shown.substring("android:".length()), "activate"));
  }

  @Test
  public void notificationActionRoutesAndroidIdsToListenerAndOthersToHomePage() {
    String shown = post("com.example.mail", mail("Hello", "Lunch?").setContentIntent(
      PendingIntent.getActivity(app(), 0, new Intent("com.example.mail.OPEN"), PendingIntent.FLAG_IMMUTABLE)));
    start();
    ready();
    // An "android:" id is expected to start the notification's content intent and reset the
    // overlay, without the home page being told.
    command("notificationAction", "{\"id\":" + JSONObject.quote(shown) + ",\"action\":\"activate\"}");
    assertEquals("com.example.mail.OPEN", shadowOf(app()).getNextStartedActivity().getAction());
    assertTrue(page(surface).ran("window.resetTablet?.()"));
    assertFalse(page(home).ran("hauser:notification-command"));

    // Other ids are forwarded to the home page as a command for dismiss. An "open" action is
    // expected to be neither forwarded nor to start anything.
    command("notificationAction", "{\"id\":\"door\",\"action\":\"dismiss\"}");
    assertTrue(page(home).ran("{action:\"dismiss\",id:\"door\"}"));
    command("notificationAction", "{\"id\":\"door\",\"action\":\"open\"}");
    assertFalse(page(home).ran("{action:\"open\""));
    assertNull(shadowOf(app()).getNextStartedActivity());
  }
}
