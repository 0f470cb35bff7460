/*
 * Runs the home screen. On first launch a setup form checks the typed address with
 * ServerAddress.normalize and stores the result under "server" in the "hauser" preferences; later
 * launches go straight to start. start builds a frame that holds the full-size home web view, adds
 * the TabletShell overlay on supported devices, and only then loads the server. The home view's
 * client tracks whether the current main-frame load failed, so the shell is told either the error
 * or, once the page finishes cleanly, that it is connected. Lifecycle callbacks hand back, resume
 * and destroy to the shell first.
 */
package de.briretia.hauser;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * The app's start and home screen: asks once for the server address, then shows the server's page
 * full screen, with the tablet overlay on top where the device is a tablet.
 */
public final class MainActivity extends Activity {
  private SharedPreferences prefs;
  private WebView home;
  private TabletShell shell;
  private String server;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    prefs = getSharedPreferences("hauser", MODE_PRIVATE);
    server = prefs.getString("server", null);
    // A stored address skips the setup form entirely, since it was already normalized when it was
    // saved.
    if (server != null) {
      start();
      return;
    }
    setContentView(R.layout.setup);
    EditText address = findViewById(R.id.address);
    findViewById(R.id.connect).setOnClickListener(view -> {
      String normalized = ServerAddress.normalize(address.getText().toString());
      if (normalized == null) {
        address.setError(getString(R.string.setup_invalid));
        return;
      }
      // apply writes asynchronously, but server is set in memory at once, so start does not wait
      // for the write.
      prefs.edit().putString("server", normalized).apply();
      server = normalized;
      start();
    });
  }

  private void start() {
    FrameLayout stage = new FrameLayout(this);
    home = new WebView(this);
    home.getSettings().setJavaScriptEnabled(true);
    home.getSettings().setDomStorageEnabled(true);
    home.setWebViewClient(new WebViewClient() {
      // Reset on each page start and set only by a main-frame error, so one failed load does not
      // mark later loads as failed.
      private boolean failed;

      /**
       * Links on the server stay here; every other address opens outside the app.
       */
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning false lets the view follow links on the stored server. For any other origin
        // the address goes to an ACTION_VIEW intent. If that intent cannot be started the error is
        // swallowed, and the load is still cancelled.
        if (ServerAddress.same(server, request.getUrl().toString())) return false;
        try { startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl())); } catch (Exception ignored) {}
        return true;
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) { failed = false; }

      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Failed images or scripts are ignored, so only a failed page counts as offline.
        if (!request.isForMainFrame()) return;
        failed = true;
        if (shell != null) shell.error(String.valueOf(error.getDescription()));
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        // onPageFinished also fires after a failed load, so the flag keeps an error page from
        // being reported as connected.
        if (failed || shell == null) return;
        shell.connected();
        shell.decorate();
      }
    });
    stage.addView(home, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    setContentView(stage);

    // The bridge and the insets listener are set up before loadUrl, so the first page load already
    // sees HauserTablet. On other devices shell stays null and every shell call below is skipped.
    if (TabletShell.supported(this)) {
      shell = new TabletShell(this, home, stage);
      home.addJavascriptInterface(new Bridge(), "HauserTablet");
      stage.setOnApplyWindowInsetsListener((view, insets) -> {
        // Reports whether the on-screen keyboard is showing each time insets change, then lets the
        // view apply the insets normally.
        shell.keyboard(insets.isVisible(WindowInsets.Type.ime()));
        return view.onApplyWindowInsets(insets);
      });
      if (shell.immersive()) {
        WindowInsetsController bars = getWindow().getInsetsController();
        bars.hide(WindowInsets.Type.systemBars());
        bars.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      }
    }
    home.loadUrl(server);
  }

  /**
   * Loads the stored server again; the overlay's reload command calls this.
   */
  void reconnectTablet() {
    // Falls back to the in-memory address if the preference is missing.
    home.loadUrl(prefs.getString("server", server));
  }

  @Override
  public void onBackPressed() {
    // The shell gets the first chance to consume back; otherwise the web history is walked. If
    // neither applies the press does nothing, because super is not called and the activity stays
    // open.
    if (shell != null && shell.back()) return;
    if (home != null && home.canGoBack()) home.goBack();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (shell != null) shell.resume();
  }

  @Override
  protected void onDestroy() {
    if (shell != null) shell.close();
    if (home != null) home.destroy();
    super.onDestroy();
  }

  /**
   * Lets the home page open the overlay, as "HauserTablet". Calls arrive off the UI thread.
   */
  public final class Bridge {
    /**
     * JavaScript calls arrive on a WebView thread, so each one is posted to the UI thread. shell
     * is not null here, because the bridge is added only when the shell exists.
     */
    @JavascriptInterface
    public void open(String panel) { runOnUiThread(() -> shell.open(panel)); }

    @JavascriptInterface
    public void openNotification(String id) { runOnUiThread(() -> shell.openNotification(id)); }
  }
}
