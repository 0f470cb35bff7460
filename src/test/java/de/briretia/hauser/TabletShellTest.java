/*
 * Exercises TabletShell through the overlay's Tablet bridge, after the activity has started and
 * the overlay has reported ready. Each test sends commands as the overlay page would. It then
 * checks system settings, the "tablet" preferences, started intents, or scripts sent to the
 * overlay and home views. Admin-only commands need unlock, which creates the PIN and waits for
 * window.adminAccepted from the background check.
 */
package de.briretia.hauser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebViewClient;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class TabletShellTest extends AppTest {
  static SharedPreferences prefs() {
    return app().getSharedPreferences("tablet", 0);
  }

  @Test
  public void deviceControls() throws Exception {
    start();
    ready();
    ContentResolver resolver = activity.getContentResolver();
    // A brightness value of 1 is expected to be stored as 3 and written as system brightness 8 in
    // manual mode. A value of 250 is expected to be written as 255.
    command("brightness", "{\"value\":1}");
    assertEquals(3, prefs().getInt("brightness", 0));
    assertEquals(8, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
    assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
    command("brightness", "{\"value\":250}");
    assertEquals(255, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));

    AudioManager audio = activity.getSystemService(AudioManager.class);
    command("volume", "{\"value\":50}");
    // Volume 50 is expected to set half of the music stream's maximum, rounded.
    assertEquals(Math.round(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

    // The first timeout is expected to be written. 45000 is then expected to leave the setting at
    // Integer.MAX_VALUE and to show a notice about the permission.
    command("timeout", "{\"milliseconds\":2147483647}");
    assertEquals(Integer.MAX_VALUE, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT));
    command("timeout", "{\"milliseconds\":45000}");
    assertEquals(Integer.MAX_VALUE, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT));
    assertTrue(page(surface).ran("window.notice(\"Screen timeout needs permission in admin settings.\")"));

    // The stage starts with a tinted foreground, which nightMode is expected to remove.
    assertEquals(0x38000000, ((ColorDrawable) stage.getForeground()).getColor());
    command("nightMode", "{}");
    assertNull(stage.getForeground());

    // Sensor landscape orientation is expected at start, and a rotation command is expected to
    // lock it.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    command("rotation", "{}");
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
  }

  @Test
  public void appsAreListedAndOnlyListedAppsLaunch() throws Exception {
    // Registers two launcher activities. The test expects only com.example.alpha to appear in the
    // overlay's app list, with a PNG icon as a data URL, and only it to launch.
    for (String pkg : new String[] {"com.example.alpha", "com.android.settings"}) {
      ComponentName main = new ComponentName(pkg, pkg + ".Main");
      shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
      IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
      filter.addCategory(Intent.CATEGORY_LAUNCHER);
      shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
    }
    start();
    ready();
    // The app list is built on another thread, so the test waits until a render names the listed
    // app.
    waitFor(() -> page(surface).ran("com.example.alpha"));
    JSONArray apps = lastRender("com.example.alpha").getJSONArray("apps");
    assertEquals(1, apps.length());
    assertTrue(apps.getJSONObject(0).getString("icon").startsWith("data:image/png;base64,"));

    command("app", "{\"package\":\"com.android.settings\"}");
    assertNull(next());
    command("app", "{\"package\":\"com.example.alpha\"}");
    assertEquals("com.example.alpha", next().getComponent().getPackageName());
  }

  @Test
  public void storeSearchAndStorePagesOnlyForListedPackagesWhileAdmin() throws Exception {
    start();
    ready();
    // A store search needs no admin. It is expected to open the store app named in the intent's
    // package, with the query as q.
    command("storeSearch", "{\"query\":\"maps\"}");
    Intent search = next();
    assertEquals("com.android.vending", search.getPackage());
    assertEquals("maps", search.getData().getQueryParameter("q"));

    String spotify = "{\"name\":\"store\",\"package\":\"com.spotify.music\"}";
    // The store admin action is refused before unlock and asks for admin. After unlock it opens
    // the store page for this package, but not for com.example.other.
    command("adminAction", spotify);
    assertNull(next());
    assertTrue(page(surface).ran("window.askAdmin()"));
    unlock();
    command("adminAction", spotify);
    assertEquals("https://play.google.com/store/apps/details?id=com.spotify.music", next().getDataString());
    command("adminAction", "{\"name\":\"store\",\"package\":\"com.example.other\"}");
    assertNull(next());
  }

  @Test
  public void pinCreateRejectLockoutAndAdminWindow() throws Exception {
    start();
    ready();
    // A five-digit PIN is expected to be refused without storing a hash; unlock then stores one.
    command("pin", "{\"pin\":\"12345\",\"create\":true}");
    assertFalse(prefs().contains("pinHash"));
    unlock();
    assertTrue(prefs().contains("pinHash"));
    command("adminAction", "{\"name\":\"android\"}");
    assertEquals(Settings.ACTION_SETTINGS, next().getAction());
    // lockAdmin ends the admin window, so the same action then starts nothing.
    command("lockAdmin", "{}");
    command("adminAction", "{\"name\":\"android\"}");
    assertNull(next());

    // Each wrong PIN is checked off the main thread, so every attempt waits for its own
    // pinRejected call before the next one is sent.
    for (int attempt = 1; attempt <= 5; attempt++) {
      command("pin", "{\"pin\":\"654321\"}");
      int rejected = attempt;
      waitFor(() -> page(surface).scripts.stream().filter("window.pinRejected()"::equals).count() == rejected);
    }
    // After five rejections even the right PIN is expected to meet a wait message. Idling 31
    // seconds ends the lockout, and the right PIN then brings a second adminAccepted.
    command("pin", "{\"pin\":\"123456\"}");
    assertTrue(page(surface).ran("Please wait before trying again."));
    shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(31));
    command("pin", "{\"pin\":\"123456\"}");
    waitFor(() -> page(surface).scripts.stream().filter("window.adminAccepted()"::equals).count() == 2);
    command("adminAction", "{\"name\":\"android\"}");
    assertEquals(Settings.ACTION_SETTINGS, next().getAction());
  }

  @Test
  public void kioskNeedsDeviceOwner() throws Exception {
    start();
    ready();
    unlock();
    // Without device ownership, kiosk is expected to show a notice and not start lock task mode.
    // Once the app's admin component is device owner, kiosk is expected to allow only this
    // package, keep the home feature and enter lock task.
    command("adminAction", "{\"name\":\"kiosk\"}");
    assertTrue(page(surface).ran("This personal device will not be reset."));
    assertFalse(shadowOf(activity).isLockTask());

    DevicePolicyManager policy = activity.getSystemService(DevicePolicyManager.class);
    ComponentName admin = new ComponentName(activity, HauserDeviceAdmin.class);
    shadowOf(policy).setDeviceOwner(admin);
    command("adminAction", "{\"name\":\"kiosk\"}");
    assertArrayEquals(new String[] {activity.getPackageName()}, policy.getLockTaskPackages(admin));
    assertEquals(DevicePolicyManager.LOCK_TASK_FEATURE_HOME, policy.getLockTaskFeatures(admin));
    assertTrue(shadowOf(activity).isLockTask());
  }

  @Test
  public void homeScreensReachTheOverlaysNextRender() throws Exception {
    start();
    ready();
    WebViewClient client = shadowOf(home).getWebViewClient();
    client.onPageStarted(home, SERVER, null);
    client.onPageFinished(home, SERVER);
    // Answers the home page's navigation query with a JSON string, quoted the way
    // evaluateJavascript delivers strings.
    page(home).answer("[data-nav]", JSONObject.quote("[{\"screen\":\"energy\",\"label\":\"Energie\"}]"));

    ((MainActivity.Bridge) shadowOf(home).getJavascriptInterface("HauserTablet")).open("device");
    idle();
    // The home page is asked to prepare the panel and answers with a position and a height. The
    // overlay's openPanel script is then answered, which makes the overlay show.
    page(home).answer("tabletPanel='preparing'", JSONObject.quote("{\"top\":740,\"height\":800}"));
    idle();
    page(surface).answer("window.openPanel(\"device\",true)", "null");
    assertEquals(View.VISIBLE, surface.getVisibility());
    // The navigation from the earlier answer is expected in the overlay's latest render.
    JSONObject screen = lastRender("").getJSONArray("navigation").getJSONObject(0);
    assertEquals("energy", screen.getString("screen"));
    assertEquals("Energie", screen.getString("label"));

    // navigate is expected to click the matching data-nav element on the home page and to hide the
    // overlay.
    command("navigate", "{\"screen\":\"energy\"}");
    assertTrue(page(home).ran("document.querySelector('[data-nav=energy]')?.click()"));
    assertEquals(View.GONE, surface.getVisibility());
  }
}
