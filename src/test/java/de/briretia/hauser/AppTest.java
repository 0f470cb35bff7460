/*
 * Base class for the app's Robolectric tests. Every test runs in a landscape large-screen
 * configuration with RecordingWebView shadowing web views, so scripts sent to pages are recorded
 * and can be answered. start stores SERVER and launches MainActivity. found then collects the home
 * view, the overlay view and the overlay's Tablet bridge from the activity's stage. Commands go
 * through the bridge and then idle the main looper, so posted UI work has run before assertions;
 * waitFor adds polling for work done on other threads.
 */
package de.briretia.hauser;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the app on a landscape tablet as a user whose server address is stored, and reaches its
 * views and bridges.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-land", shadows = RecordingWebView.class)
public abstract class AppTest {
  static final String SERVER = "http://hauser.local:8123";
  MainActivity activity;
  FrameLayout stage;
  WebView home;
  WebView surface;
  TabletShell.Bridge tablet;

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  void start() {
    app().getSharedPreferences("hauser", 0).edit().putString("server", SERVER).commit();
    found(Robolectric.buildActivity(MainActivity.class).setup().get());
  }

  void found(MainActivity started) {
    activity = started;
    // Relies on the layout built by start: the first child of the content view is the stage frame,
    // holding home at index 0 and the overlay added by the shell at index 1.
    stage = (FrameLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    home = (WebView) stage.getChildAt(0);
    surface = (WebView) stage.getChildAt(1);
    tablet = (TabletShell.Bridge) shadowOf(surface).getJavascriptInterface("Tablet");
  }

  /**
   * The overlay page has loaded and called Tablet.ready().
   */
  void ready() {
    tablet.ready();
    idle();
  }

  void command(String action, String payload) {
    tablet.command(action, payload);
    idle();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Waits for work on other threads (the app scan, the PIN check) to post back.
   */
  static void waitFor(BooleanSupplier done) throws InterruptedException {
    // Polls every 10 ms for up to 20 seconds, idling the main looper each round so results posted
    // from background threads are delivered. The final assertion fails if the condition is still
    // false.
    long until = System.currentTimeMillis() + 20_000;
    while (!done.getAsBoolean() && System.currentTimeMillis() < until) {
      Thread.sleep(10);
      idle();
    }
    assertTrue("timed out", done.getAsBoolean());
  }

  RecordingWebView page(WebView web) {
    return RecordingWebView.of(web);
  }

  /**
   * The state of the overlay's latest render call that holds part.
   */
  JSONObject lastRender(String part) throws Exception {
    String last = null;
    // Keeps the last matching script. It then strips the "window.render(" prefix and the closing
    // parenthesis to parse the argument as JSON.
    for (String script : page(surface).scripts) if (script.startsWith("window.render(") && script.contains(part)) last = script;
    return new JSONObject(last.substring("window.render(".length(), last.length() - 1));
  }

  /**
   * Creates the admin PIN 123456, which opens the admin window.
   */
  void unlock() throws InterruptedException {
    command("pin", "{\"pin\":\"123456\",\"create\":true}");
    waitFor(() -> page(surface).ran("window.adminAccepted()"));
  }

  Intent next() {
    return shadowOf(activity).getNextStartedActivity();
  }

  /**
   * Builds a minimal WebResourceRequest through a dynamic proxy. Only the URL, the main-frame flag
   * and the GET method are answered; every other method returns null.
   */
  static WebResourceRequest request(String url, boolean mainFrame) {
    return (WebResourceRequest) Proxy.newProxyInstance(
      AppTest.class.getClassLoader(),
      new Class<?>[] {WebResourceRequest.class},
      (proxy, method, arguments) -> switch (method.getName()) {
        case "getUrl" -> Uri.parse(url);
        case "isForMainFrame" -> mainFrame;
        case "getMethod" -> "GET";
        default -> null;
      });
  }
}
