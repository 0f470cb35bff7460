/*
 * Tests MainActivity end to end in the tablet setup from AppTest: the setup form, the home view's
 * client callbacks for errors and links, the overlay bridge, and the LocalSurface request
 * handling. Client callbacks are called directly with proxy requests from AppTest.request and fake
 * errors from error, so no network is used.
 */
package de.briretia.hauser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {
  @Test
  public void setupRefusesRemoteHttpAndConnectsToLocalAddress() {
    // No address is stored in this test, so the activity shows the setup form instead of loading a
    // page.
    MainActivity started = Robolectric.buildActivity(MainActivity.class).setup().get();
    SharedPreferences prefs = app().getSharedPreferences("hauser", 0);
    EditText address = started.findViewById(R.id.address);
    address.setText("http://example.com");
    started.findViewById(R.id.connect).performClick();
    assertNotNull(address.getError());
    assertFalse(prefs.contains("server"));

    // A bare local host with a port is expected to be stored with the http scheme added, which
    // equals SERVER.
    address.setText("hauser.local:8123");
    started.findViewById(R.id.connect).performClick();
    assertEquals(SERVER, prefs.getString("server", null));
    // found can only run after connecting, because the stage and the overlay exist only once start
    // has run.
    found(started);
    assertEquals(SERVER, shadowOf(home).getLastLoadedUrl());
    assertEquals("https://hauser-tablet.invalid/tablet.html", shadowOf(surface).getLastLoadedUrl());
  }

  @Test
  public void loadErrorOpensOverlayOfflineAndNextGoodLoadHidesIt() {
    start();
    ready();
    WebViewClient client = shadowOf(home).getWebViewClient();
    client.onPageStarted(home, SERVER, null);
    // The sub-resource error does not count. The main-frame error sets the failure, so the
    // following onPageFinished reports the error instead of connected.
    client.onReceivedError(home, request(SERVER + "/logo.png", false), error("net::ERR_FAILED"));
    client.onReceivedError(home, request(SERVER, true), error("net::ERR_NAME_NOT_RESOLVED"));
    client.onPageFinished(home, SERVER);
    // Answers the overlay's connectionError script as the page would; the test expects the overlay
    // to stay visible, and the failed logo request is never reported.
    page(surface).answer("window.connectionError(\"net::ERR_NAME_NOT_RESOLVED\")", "null");
    assertEquals(View.VISIBLE, surface.getVisibility());
    assertFalse(page(surface).ran("connectionError(\"net::ERR_FAILED\")"));

    // A clean load after the failure is expected to report the connection restored, hide the
    // overlay and decorate the home page with the tablet button.
    client.onPageStarted(home, SERVER, null);
    client.onPageFinished(home, SERVER);
    assertTrue(page(surface).ran("window.connectionRestored()"));
    assertEquals(View.GONE, surface.getVisibility());
    assertTrue(page(home).ran("hauser-tablet-button"));
  }

  @Test
  public void tabletBridgeReachesShell() throws Exception {
    start();
    ready();
    assertTrue(lastRender("").has("apps"));
    command("brightness", "{\"value\":40}");
    assertEquals(40, app().getSharedPreferences("tablet", 0).getInt("brightness", 0));
  }

  @Test
  public void linksLeaveTheAppOnlyForOtherOrigins() {
    start();
    WebViewClient client = shadowOf(home).getWebViewClient();
    assertFalse(client.shouldOverrideUrlLoading(home, request(SERVER + "/energy", true)));
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertTrue(client.shouldOverrideUrlLoading(home, request("https://example.com/", true)));
    Intent outside = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, outside.getAction());
    assertEquals("https://example.com/", outside.getDataString());
  }

  @Test
  public void localSurfaceAnswersOnlyItsOwnAssets() throws Exception {
    start();
    WebViewClient client = shadowOf(surface).getWebViewClient();
    WebResourceResponse page = client.shouldInterceptRequest(surface, request("https://hauser-tablet.invalid/tablet.html", true));
    assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("Tablet.ready()"));
    // Expected refusals: a missing asset, another host, and the right host over http.
    for (String refused : new String[] {"https://hauser-tablet.invalid/missing.js", "https://example.com/tablet.html", "http://hauser-tablet.invalid/tablet.html"}) {
      assertEquals(refused, 404, client.shouldInterceptRequest(surface, request(refused, false)).getStatusCode());
    }
    // The overlay view cancels every link navigation, including ones to outside addresses.
    assertTrue(client.shouldOverrideUrlLoading(surface, request("https://example.com/", true)));
  }

  /**
   * Minimal error that carries the given description. The code is fixed, because MainActivity
   * reads only the description.
   */
  static WebResourceError error(String description) {
    return new WebResourceError() {
      @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
      @Override public CharSequence getDescription() { return description; }
    };
  }
}
