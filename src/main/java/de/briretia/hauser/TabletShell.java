/*
 * Runs a full-screen control overlay for large-screen tablets, drawn by a second WebView that sits
 * over the home WebView inside a shared FrameLayout. A polling loop, a system-settings observer
 * and every bridge command all call refresh(). refresh() builds a device snapshot, pushes changes
 * to the overlay page, sends a short status to the home page and merges the notification feed.
 * Commands from the overlay page come through Bridge, run on the UI thread, and change settings,
 * launch apps or intents, or reach admin actions. Admin actions need a PBKDF2-checked PIN that
 * opens a two-minute window. Async work is tied to a per-open version token, so a callback from an
 * earlier open or a later hide does nothing.
 */
package de.briretia.hauser;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.app.role.RoleManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.view.PixelCopy;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Owns the overlay WebView and its timers. Every method except Bridge's entry points expects the
 * main thread, because the handler, the UI callbacks and the WebView callbacks all post there.
 */
final class TabletShell {
    private final Activity activity;
    private final WebView home;
    private final FrameLayout stage;
    private final SharedPreferences prefs;
    private final WebView surface;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService images = Executors.newSingleThreadExecutor();
    /**
     * apps holds the last launcher scan, one object per package with package, name and icon.
     * navigation holds the home page's [data-nav] entries collected in decorate().
     */
    private JSONArray apps = new JSONArray(), navigation = new JSONArray();
    /**
     * appsVersion goes up after each finished scan, and sentAppsVersion records the version the
     * page last got (-1 forces a resend). adminUntil and blockedUntil are elapsedRealtime
     * deadlines. openVersion is the token each async step checks.
     */
    private long appsVersion, sentAppsVersion = -1, adminUntil, blockedUntil, openVersion;
    /**
     * attempts counts failed PIN checks since the last success or block. footerHeight is the home
     * tab bar's height in view pixels, kept as the overlay's bottom margin.
     */
    private int attempts, footerHeight;
    /**
     * ready becomes true only when the overlay page calls Bridge.ready. closed makes every pending
     * callback return. scanningApps stops two launcher scans from running at once.
     */
    private boolean ready, closed, keyboardVisible, scanningApps;
    private JSONArray homeNotifications = new JSONArray();
    /**
     * pendingNotification is a notification id to open once the notifications panel shows, and it
     * is used once. lastFeed and lastStatus hold the last payloads sent, so unchanged data is not
     * sent again.
     */
    private String pendingNotification, lastFeed = "", lastStatus = "";
    /**
     * readingFeed is true while a feed read on the home page is in flight. importedRead makes the
     * home page's stored read map go to the overlay only once per shell.
     */
    private boolean readingFeed, importedRead;

    /**
     * Allowed panel names. Any other requested panel falls back to "device" in open() and is
     * ignored by the "panel" command.
     */
    private static final String[] PANELS = {"device","apps","store","settings","notifications"};
    private String panel = "device";
    /**
     * JSON of the last snapshot rendered, without apps, used to skip identical renders.
     */
    private String lastState = "";
    /**
     * A non-null value puts the shell in offline mode: the overlay shows this error and hide()
     * reopens it instead of hiding.
     */
    private String offlineError;

        /**
         * Chooses the German text only when the default locale's language is "de", otherwise the
         * English text.
         */
        private String t(String de, String en) {
        return Locale.getDefault().getLanguage().equals("de") ? de : en;
    }

    /**
     * The overlay starts hidden and is stacked in the stage over the home view. Nothing is pushed
     * to its page until Bridge.ready sets ready, so the settings observer, the first app scan and
     * the poll started here only update local state at first.
     */
    TabletShell(Activity activity, WebView home, FrameLayout stage) {
        this.activity=activity; this.home=home; this.stage=stage;
        prefs=activity.getSharedPreferences("tablet", Activity.MODE_PRIVATE);
        surface=LocalSurface.create(activity, "Tablet", new Bridge());
        surface.setVisibility(View.GONE);
        stage.addView(surface, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        surface.loadUrl("https://hauser-tablet.invalid/tablet.html");
        activity.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, observer);
        applyDisplay();
        refreshApps();
        handler.post(poll);
    }

    /**
     * A smallest width of 600dp or more counts as a tablet. A phone-sized screen reports less in
     * both orientations.
     */
    static boolean supported(Activity activity) {
        return activity.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Shows the overlay on a panel. Online, it first measures the home tab bar, captures the home
     * view as a backdrop, opens the panel, and only then makes the overlay visible.
     */
    void open(String requested) {
        panel = Arrays.asList(PANELS).contains(requested) ? requested : "device";
        // Each call takes a new token. Any callback below that sees a different openVersion
        // belongs to a superseded open or a hide and stops.
        long version = ++openVersion;
        // Offline path: no measuring or capture, and a zero bottom margin so the error covers the
        // whole stage, tab bar included.
        if (offlineError != null) {
            // If the page is not loaded yet, Bridge.ready calls open(panel) again once it is, so
            // this early return does not lose the request.
            if (!ready) return;
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surface.getLayoutParams();
            params.bottomMargin = 0;
            surface.setLayoutParams(params);
            surface.evaluateJavascript("window.connectionError(" + JSONObject.quote(offlineError)
                + ");window.openPanel(" + JSONObject.quote(panel) + ",true)", result -> {
                if (closed || version != openVersion) return;
                surface.setVisibility(View.VISIBLE);
                surface.bringToFront();
                surface.requestFocus();
                refresh();
                surface.evaluateJavascript("window.enterTablet()", null);
            });
            return;
        }
        // Flags the home page as preparing, tells it the target panel, and returns the tab bar's
        // top (or innerHeight when there is none) and innerHeight in CSS pixels, as a JSON string.
        home.evaluateJavascript("document.documentElement.dataset.tabletPanel='preparing';window.dispatchEvent(new CustomEvent('hauser:tablet-panel',{detail:" + JSONObject.quote(panel) + "}));JSON.stringify({top:document.querySelector('.tab-bar')?.getBoundingClientRect().top??innerHeight,height:innerHeight})", result -> {
            try {
                // evaluateJavascript hands back a JSON-encoded string value, so it is decoded once
                // with JSONTokener and then parsed as an object.
                JSONObject metrics = new JSONObject((String) new JSONTokener(result).nextValue());
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surface.getLayoutParams();
                // Scales the CSS ratio to view pixels. With a home height of 1600, top 740 and
                // innerHeight 800, round(1600*740/800) = 1480, so the footer is 120. Without a tab
                // bar the footer is 0.
                footerHeight = Math.max(0, home.getHeight() - (int) Math.round(home.getHeight() * metrics.getDouble("top") / metrics.getDouble("height")));
                params.height = FrameLayout.LayoutParams.MATCH_PARENT;
                // While the soft keyboard is up, the overlay reaches the bottom instead of
                // stopping above the tab bar.
                params.bottomMargin = keyboardVisible ? 0 : footerHeight;
                surface.setLayoutParams(params);
                // Waits for the next animation frame before capturing, so the snapshot comes after
                // the home page has had a frame to apply the preparing change.
                home.postOnAnimation(() -> {
                    if (closed || version != openVersion) return;
                    captureScene(version, () -> surface.evaluateJavascript("window.openPanel(" + JSONObject.quote(panel) + ",true)", scriptResult -> {
                        if (closed || version != openVersion) return;
                        surface.setVisibility(View.VISIBLE);
                        surface.bringToFront();
                        surface.requestFocus();
                        refresh();
                        surface.evaluateJavascript("window.enterTablet()", entered -> {
                            // Marks the home page "open" only if this open is still current and
                            // the overlay really is showing.
                            if (!closed && version == openVersion && visible()) home.evaluateJavascript("document.documentElement.dataset.tabletPanel=\"open\"", null);
                        });
                    }));
                });
            } catch (Exception ignored) {}
        });
    }

    /**
     * Records the keyboard state even before the page is ready. Bridge.ready replays it through
     * keyboard(keyboardVisible) so the CSS class matches.
     */
    void keyboard(boolean visible) {
        keyboardVisible = visible;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surface.getLayoutParams();
        params.bottomMargin = visible ? 0 : footerHeight;
        surface.setLayoutParams(params);
        if (ready) surface.evaluateJavascript("document.body.classList.toggle('keyboard'," + visible + ")", null);
    }

    /**
     * Takes the back key only while the overlay shows and leaves the page to decide what going
     * back means. Returns false so the caller handles back when hidden.
     */
    boolean back() {
        if (surface.getVisibility() != View.VISIBLE) return false;
        surface.evaluateJavascript("window.tabletBack?.()", null);
        return true;
    }

    /**
     * While offline the overlay cannot be dismissed. Hiding re-opens the device panel with the
     * error.
     */
    void hide() {
        if (offlineError != null) { open("device"); return; }
        // Invalidates any open() or captureScene() chain still running, so it cannot make the
        // overlay visible after this hide.
        ++openVersion;
        surface.evaluateJavascript("window.resetTablet?.()", null);
        home.evaluateJavascript("delete document.documentElement.dataset.tabletPanel;window.dispatchEvent(new CustomEvent('hauser:tablet-panel',{detail:''}))", null);
        ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE))
            .hideSoftInputFromWindow(surface.getWindowToken(), 0);
        surface.clearFocus();
        surface.setVisibility(View.GONE);
        home.requestFocus();
    }

    /**
     * The first error always opens the device panel. Later errors only update the message, and
     * reopen the current panel only if the overlay has been hidden.
     */
    void error(String message) {
        boolean first = offlineError == null;
        offlineError = message;
        if (first || !visible()) open(first ? "device" : panel);
    }

    /**
     * offlineError is cleared before hide(), otherwise hide() would reopen the overlay instead of
     * hiding it.
     */
    void connected() {
        if (offlineError == null) return;
        offlineError = null;
        surface.evaluateJavascript("window.connectionRestored()", null);
        hide();
    }

    boolean visible() {
        return surface.getVisibility() == View.VISIBLE;
    }

    /**
     * Picks up settings, brightness, orientation and installed apps that may have changed while
     * the activity was in the background.
     */
    void resume() {
        applyDisplay();
        refreshApps();
        refresh();
    }

    /**
     * Home mode is on unless the "homeMode" preference has been stored as false.
     */
    boolean immersive() {
        return prefs.getBoolean("homeMode", true);
    }

    /**
     * Stops the poll and every posted callback, and rejects further work on the executor. The
     * closed flag makes WebView and PixelCopy callbacks still in flight return without touching
     * the destroyed surface.
     */
    void close() {
        closed=true;
        handler.removeCallbacksAndMessages(null);
        images.shutdown();
        activity.getContentResolver().unregisterContentObserver(observer);
        surface.removeJavascriptInterface("Tablet");
        surface.destroy();
    }

    /**
     * Fires on any change under system settings, brightness and screen timeout among them, posted
     * on the main handler.
     */
    private final ContentObserver observer = new ContentObserver(handler) {
        @Override public void onChange(boolean self) { refresh(); }
    };
    /**
     * Re-arms itself every 2.5 seconds until close. The refresh it triggers skips rendering while
     * nothing has changed.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (closed) return;
            refresh();
            handler.postDelayed(this, 2500);
        }
    };

    /**
     * With permission to write system settings, the system's brightness mode is the truth. Without
     * it, the app's own "auto" preference (default true) stands in.
     */
    private boolean automatic() {
        return Settings.System.canWrite(activity)
            ? systemInt(Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
            : prefs.getBoolean("auto", true);
    }

    /**
     * Applies the night shade, window brightness and orientation lock from preferences. It runs at
     * start, on resume and after each display-related command.
     */
    private void applyDisplay() {
        stage.setForeground(prefs.getBoolean("nightMode", true) ? new ColorDrawable(BuildConfig.NIGHT_SHADE) : null);
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        // Window brightness is overridden only when the app cannot write system brightness and
        // auto is off. The default of 65 becomes 0.65.
        params.screenBrightness = Settings.System.canWrite(activity) || automatic()
            ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            : prefs.getInt("brightness", 65) / 100f;
        activity.getWindow().setAttributes(params);
        // The lock keeps the current orientation only when the screen is in landscape. Otherwise,
        // or when unlocked, the sensor picks between the two landscape orientations.
        boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        activity.setRequestedOrientation(prefs.getBoolean("rotationLocked", false) && landscape
                ? ActivityInfo.SCREEN_ORIENTATION_LOCKED
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    /**
     * Reads a system setting, returning fallback when the key is absent.
     */
    private int systemInt(String key, int fallback) {
        return Settings.System.getInt(activity.getContentResolver(), key, fallback);
    }

    private AudioManager audio() {
        return (AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE);
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Activity.NOTIFICATION_SERVICE);
    }

    private DevicePolicyManager policy() {
        return (DevicePolicyManager) activity.getSystemService(Activity.DEVICE_POLICY_SERVICE);
    }

    private ComponentName admin() {
        return new ComponentName(activity, HauserDeviceAdmin.class);
    }

    private boolean owner() {
        return policy().isDeviceOwnerApp(activity.getPackageName());
    }

    /**
     * Collects device state for the overlay. Any exception stops the chain, and the object built
     * up to that point (possibly empty) is still returned.
     */
    private JSONObject snapshot() {
        JSONObject out = new JSONObject();
        try {
            // A null receiver returns the current sticky battery intent without registering
            // anything. It can be null, which gives battery -1.
            Intent battery = activity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery == null ? 100 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
            WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String ssid = wifi.getConnectionInfo().getSSID();
            // When no readable network name is reported, a generic "Connected" label is shown
            // instead. Otherwise the surrounding quotes are stripped.
            if (ssid == null || ssid.equals("<unknown ssid>")) ssid = t("Verbunden", "Connected");
            else ssid = ssid.replace("\"", "");
            BluetoothAdapter bluetooth = ((BluetoothManager) activity.getSystemService(Activity.BLUETOOTH_SERVICE)).getAdapter();
            boolean bluetoothOn = false;
            // Reading the Bluetooth state can throw without the connect permission, and then it is
            // reported as off.
            try { bluetoothOn = bluetooth != null && bluetooth.isEnabled(); } catch (SecurityException ignored) {}
            boolean automatic = automatic();
            // Battery is a percentage of the scale, for example level 45 of 50 gives 90.
            // Brightness maps 0–255 to 3–100, so the 166 fallback gives 65. Volume 7 of 15 gives
            // 47.
            out.put("deviceModel", Build.MODEL)
                .put("de", Locale.getDefault().getLanguage().equals("de"))
                .put("battery", level < 0 ? -1 : Math.round(level * 100f / Math.max(1, scale)))
                .put("charging", battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0)
                .put("brightness", !automatic && !Settings.System.canWrite(activity)
                    ? prefs.getInt("brightness", 65)
                    : Math.max(3, Math.min(100, Math.round(systemInt(Settings.System.SCREEN_BRIGHTNESS, 166) / 255f * 100))))
                .put("auto", automatic)
                .put("volume", Math.round(audio().getStreamVolume(AudioManager.STREAM_MUSIC) * 100f / Math.max(1, audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC))))
                .put("wifi", capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)).put("wifiName", ssid)
                .put("bluetooth", bluetoothOn)
                .put("bluetoothAccess", activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)
                .put("quiet", notifications().getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL)
                .put("quietAccess", notifications().isNotificationPolicyAccessGranted())
                .put("rotationLocked", prefs.getBoolean("rotationLocked", false))
                .put("timeout", systemInt(Settings.System.SCREEN_OFF_TIMEOUT, 120000))
                .put("canWrite", Settings.System.canWrite(activity))
                .put("home", ((RoleManager) activity.getSystemService(Activity.ROLE_SERVICE)).isRoleHeld(RoleManager.ROLE_HOME))
                .put("keyboard", new ComponentName(activity, HauserKeyboard.class).flattenToShortString().equals(
                    Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD)))
                .put("managed", owner()).put("admin", SystemClock.elapsedRealtime() < adminUntil)
                .put("hasPin", prefs.contains("pinHash")).put("pinLength", prefs.getInt("pinLength", 6))
                .put("nightMode", prefs.getBoolean("nightMode", true))
                .put("notificationAccess", notifications().isNotificationListenerAccessGranted(new ComponentName(activity, HauserNotificationListener.class)))
                .put("prototype", BuildConfig.PROTOTYPE).put("navigation", navigation)
                .put("version", activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName).put("appsVersion", appsVersion);
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * No-op after close. The overlay is re-rendered only when it is visible or the app list
     * changed, and only when something differs.
     */
    private void refresh() {
        if (closed) return;
        JSONObject state = snapshot();
        String encoded = state.toString();
        // An app scan that has not reached the page yet forces a render even while the overlay is
        // hidden, so the list is ready before the next open.
        boolean sendApps = sentAppsVersion != appsVersion;
        if (ready && (visible() || sendApps)) {
            if (!encoded.equals(lastState) || sendApps) {
                // lastState stores the snapshot without apps, so adding the list below does not
                // make the next comparison fail.
                lastState = encoded;
                if (sendApps) {
                    // The icon-heavy app list goes out only once per scan. sentAppsVersion marks
                    // it as delivered.
                    try { state.put("apps", apps); sentAppsVersion = appsVersion; } catch (JSONException ignored) {}
                }
                surface.evaluateJavascript("window.render(" + state + ")", null);
            }
        }
        JSONObject status = new JSONObject();
        // The home page gets only battery, wifi and charging, each defaulted when the snapshot is
        // partial, and only when one of them changes.
        try { status.put("battery", state.optInt("battery",-1)).put("wifi",state.optBoolean("wifi")).put("charging",state.optBoolean("charging")); } catch (Exception ignored) {}
        String payload=status.toString();
        if(!payload.equals(lastStatus)){lastStatus=payload;home.evaluateJavascript("window.hauserTabletStatus?.("+status+")",null);}
        // Also runs on every poll, so notifications stay in sync while the overlay is hidden.
        syncNotificationFeed();
    }

    /**
     * Injects the overlay helper assets into the home page and reads its navigation targets. The
     * resets before it make the home page get a fresh status and allow a new feed read.
     */
    void decorate() {
        // A feed read started before a reload could never report back, so the in-flight guard is
        // cleared here.
        readingFeed = false;
        // Clears the status cache so refresh() sends the status to the home page again.
        lastStatus = "";
        for (String asset : new String[]{ "tablet-notifications.css", "tablet-host.js", "tablet-notifications.js" }) {
            try (InputStream input = activity.getAssets().open(asset)) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                String source = output.toString("UTF-8");
                // The stylesheet is added only if its id is not on the page yet, so calling
                // decorate twice does not stack styles. The script assets are evaluated as they
                // are.
                home.evaluateJavascript(asset.endsWith(".css")
                    ? "(()=>{if(document.getElementById('hauser-tablet-notification-style'))return;const s=document.createElement('style');s.id='hauser-tablet-notification-style';s.textContent=" + JSONObject.quote(source) + ";document.head.append(s)})()"
                    : source, null);
            } catch (IOException ignored) {}
        }
        // The home page's screens, from its [data-nav] elements, for the overlay's navigate command.
        home.evaluateJavascript("JSON.stringify([...document.querySelectorAll('[data-nav]')].map(e=>({screen:e.dataset.nav,label:e.textContent.trim()})))", value -> {
            // The result is decoded twice, as in open(). A render follows so the overlay gets the
            // new list.
            try { navigation = new JSONArray((String) new JSONTokener(value).nextValue()); refresh(); } catch (Exception ignored) {}
        });
        refresh();
    }

    /**
     * Puts a half-size JPEG of the home view behind the overlay, then runs ready on the main
     * thread. A stale or closed open drops the image and never runs ready.
     */
    private void captureScene(long version, Runnable ready) {
        // When the overlay already covers the home view, or the home view has no size, no capture
        // is made and the panel opens directly.
        if (visible() || home.getWidth() == 0 || home.getHeight() == 0) { ready.run(); return; }
        // Half size in each dimension (at least 1 pixel) keeps the encoded backdrop small.
        // PixelCopy scales the full source rectangle into it.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, home.getWidth() / 2), Math.max(1, home.getHeight() / 2), Bitmap.Config.ARGB_8888);
        int[] location = new int[2];
        home.getLocationInWindow(location);
        Rect source = new Rect(location[0], location[1], location[0] + home.getWidth(), location[1] + home.getHeight());
        int tint = prefs.getBoolean("nightMode", true) ? BuildConfig.NIGHT_SHADE : 0;
        PixelCopy.request(activity.getWindow(), source, bitmap, result -> {
            // The bitmap must be recycled here, because the executor's finally block that would
            // recycle it is never reached.
            if (closed || version != openVersion) { bitmap.recycle(); return; }
            boolean copied = result == PixelCopy.SUCCESS;
            // If the window copy fails, the home view draws itself at half scale. That drawing has
            // no stage foreground, so no tint is removed later.
            if (!copied) {
                Canvas drawn = new Canvas(bitmap);
                drawn.scale(.5f, .5f);
                home.draw(drawn);
            }
            // JPEG and Base64 encoding run off the main thread. The executor is single-threaded
            // and shared with the app scan, so a scene can wait behind a scan.
            images.execute(() -> {
                try {
                    float alpha = Color.alpha(tint) / 255f;
                    // The window copy includes the night-mode foreground; undo that tint.
                    if (copied && alpha > 0 && alpha < 1) {
                        // Inverts the foreground blend c' = c(1-a) + t·a. With alpha 0.25, scale
                        // is 1.333 and offset 0.333, so a stored channel of 120 over a shade
                        // channel of 0 goes back to 160.
                        float scale = 1 / (1 - alpha), offset = alpha * scale;
                        ColorMatrix matrix = new ColorMatrix(new float[] { scale,0,0,0,-Color.red(tint)*offset,0,scale,0,0,-Color.green(tint)*offset,0,0,scale,0,-Color.blue(tint)*offset,0,0,0,1,0 });
                        Paint paint = new Paint();
                        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
                        // Draws the bitmap onto itself through the filter, changing the pixels in
                        // place.
                        new Canvas(bitmap).drawBitmap(bitmap, 0, 0, paint);
                    }
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output);
                    String image = "data:image/jpeg;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
                    handler.post(() -> {
                        if (closed || version != openVersion) return;
                        // ready continues only once the page has applied the scene and the open is
                        // still current.
                        surface.evaluateJavascript("window.setScene?.(" + JSONObject.quote(image) + ")", applied -> { if (!closed && version == openVersion) ready.run(); });
                    });
                } finally {
                    // Once compressed, the pixels are no longer needed. The finally block frees
                    // them even if encoding throws.
                    bitmap.recycle();
                }
            });
        }, handler);
    }

    /**
     * The id is consumed by the next feed sync that finds the notifications panel visible.
     */
    void openNotification(String id) { pendingNotification = id; open("notifications"); }

    /**
     * Reads the home page's notification items and merges them with the items from the local
     * notification listener. It pushes the merged feed to the overlay only when it changed.
     */
    private void syncNotificationFeed() {
        // One read at a time, and none before the overlay page exists. The flag is cleared in the
        // callback and by decorate().
        if (readingFeed || !ready) return;
        readingFeed = true;
        // Asks the home page for its items through a request event and captures the reply only if
        // it is dispatched during that call. If there is no reply, items is empty. The stored read
        // map comes along.
        home.evaluateJavascript("(()=>{let items=[];const listener=e=>items=e.detail;window.addEventListener('hauser:notification-state',listener,{once:true});window.dispatchEvent(new Event('hauser:notification-request'));window.removeEventListener('hauser:notification-state',listener);return JSON.stringify({items,read:JSON.parse(localStorage.getItem('hauser:tablet-notifications:read:v1')||'{}')})})()", value -> {
            // Cleared before the closed check, so the guard does not stay stuck.
            readingFeed = false;
            if (closed) return;
            try {
                JSONObject data = new JSONObject((String) new JSONTokener(value).nextValue());
                homeNotifications = data.getJSONArray("items");
                // The read map is handed to the overlay only on the first successful read.
                if (!importedRead) {
                    importedRead = true;
                    surface.evaluateJavascript("window.hauserTabletNotifications.importRead(" + data.optJSONObject("read") + ")", null);
                }
            } catch (Exception ignored) {}
            // If parsing fails, the previous home items are kept. Home items come first, then the
            // local listener items.
            JSONArray combined = new JSONArray();
            for (int index = 0; index < homeNotifications.length(); index += 1) combined.put(homeNotifications.opt(index));
            JSONArray local = HauserNotificationListener.snapshot(activity);
            for (int index = 0; index < local.length(); index += 1) combined.put(local.opt(index));
            String encoded = combined.toString();
            // Unchanged feeds are not sent again, so polling every 2.5 seconds does not re-render
            // the feed.
            if (!encoded.equals(lastFeed)) {
                lastFeed = encoded;
                surface.evaluateJavascript("window.dispatchEvent(new CustomEvent('hauser:notification-state',{detail:" + encoded + "}))", null);
            }
            if (visible() && panel.equals("notifications")) {
                String target = pendingNotification;
                pendingNotification = null;
                // Opens the notification center only if it is not already open, targeting the
                // pending id or none, and the id is cleared whether or not it opens.
                surface.evaluateJavascript("if(!document.querySelector('.htn-center').open)window.hauserTabletNotifications.open(" + (target == null ? "undefined" : JSONObject.quote(target)) + ")", null);
            }
        });
    }

    /**
     * Scans launcher apps in the background. Calls made while a scan runs are dropped, not queued.
     */
    private void refreshApps() {
        if (scanningApps || closed) return;
        scanningApps = true;
        images.execute(() -> {
            JSONArray collected = new JSONArray();
            PackageManager packages = activity.getPackageManager();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            // Every launcher activity, which can include several from one package.
            List<ResolveInfo> results = packages.queryIntentActivities(launcher, 0);
            // Sorts by visible label, ignoring case, before duplicates are removed, so each
            // package keeps its first activity in label order.
            results.sort((first, second) -> first.loadLabel(packages).toString().compareToIgnoreCase(second.loadLabel(packages).toString()));
            Set<String> seen = new HashSet<>();
            for (ResolveInfo resolved : results) {
                String pkg = resolved.activityInfo.packageName;
                // Skips a repeated package, this app itself, and a fixed set of system settings,
                // store, permission, launcher and device-tool packages.
                if (!seen.add(pkg) || pkg.equals(activity.getPackageName()) || pkg.equals("com.android.settings") || pkg.equals("com.android.vending") || pkg.contains("permissioncontroller") || pkg.equals("com.miui.home") || pkg.equals("com.mi.android.globallauncher") || Arrays.asList("com.miui.securitycenter", "com.android.thememanager", "com.miui.huanji", "com.google.android.apps.safetyhub").contains(pkg)) continue;
                try {
                    Drawable drawable = resolved.loadIcon(packages);
                    // Each icon is drawn into a 72×72 bitmap and sent as a PNG data URI. If one
                    // app fails, only that app is left out.
                    Bitmap bitmap = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888);
                    drawable.setBounds(0,0,72,72);
                    drawable.draw(new Canvas(bitmap));
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                    bitmap.recycle();
                    collected.put(new JSONObject().put("package", pkg).put("name", resolved.loadLabel(packages))
                        .put("icon", "data:image/png;base64,"+Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)));
                } catch (Exception ignored) {}
            }
            // The scan flag is cleared on the main thread even after close. The new list only
            // counts if the shell is still open, and the version bump makes the next refresh send
            // it.
            handler.post(() -> { scanningApps = false; if (!closed) { apps = collected; appsVersion++; refresh(); } });
        });
    }

    /**
     * Shows a notice in the overlay. Before the page is ready, the notice is dropped.
     */
    private void message(String text) {
        if (ready) surface.evaluateJavascript("window.notice(" + JSONObject.quote(text) + ")", null);
    }

    /**
     * Inside the two-minute window it returns true. Otherwise the overlay is asked to collect the
     * PIN and the action is dropped, not queued.
     */
    private boolean requireAdmin() {
        if (SystemClock.elapsedRealtime() < adminUntil) return true;
        surface.evaluateJavascript("window.askAdmin()", null);
        return false;
    }

    /**
     * Any failure to start the intent, such as no matching activity, becomes a "not available"
     * notice.
     */
    private void launch(Intent intent) {
        try { activity.startActivity(intent); } catch (Exception exception) { message(t("Diese Funktion ist auf dem Tablet nicht verfügbar.", "This feature is not available on this tablet.")); }
    }

    /**
     * Creates or checks the admin PIN. Hashing runs on its own thread, and the outcome is applied
     * on the UI thread.
     */
    private void pin(String value, boolean create) {
        // During the 30-second block, no PIN is checked.
        if (SystemClock.elapsedRealtime() < blockedUntil) { message(t("Bitte warte kurz vor dem nächsten Versuch.","Please wait before trying again.")); return; }
        // Both creating and checking accept only 6 to 12 digits.
        if (!value.matches("[0-9]{6,12}")) { message(t("Die Admin-PIN braucht 6 bis 12 Ziffern.","Use 6 to 12 digits for the admin PIN.")); return; }
        // An existing PIN is never replaced through create. The request ends silently.
        if (create && prefs.contains("pinHash")) return;
        new Thread(() -> {
            try {
                // Creating uses a new 24-byte random salt. Checking reuses the stored salt.
                byte[] salt = create ? new byte[24] : Base64.decode(prefs.getString("pinSalt",""), Base64.NO_WRAP);
                if (create) new SecureRandom().nextBytes(salt);
                // PBKDF2 with HMAC-SHA256, 120000 iterations, 256-bit output. The password chars
                // are cleared right after hashing.
                PBEKeySpec spec = new PBEKeySpec(value.toCharArray(), salt, 120000, 256);
                byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
                spec.clearPassword();
                // The comparison takes constant time. A new PIN counts as accepted.
                boolean ok = create || MessageDigest.isEqual(hash, Base64.decode(prefs.getString("pinHash",""), Base64.NO_WRAP));
                activity.runOnUiThread(() -> {
                    if (closed) return;
                    if (ok) {
                        // Hash and salt are stored together only on create, so the salt a later
                        // check reads always matches the hash.
                        if (create) prefs.edit().putString("pinHash", Base64.encodeToString(hash, Base64.NO_WRAP)).putString("pinSalt", Base64.encodeToString(salt, Base64.NO_WRAP)).apply();
                        // Stores the digit count so the page can show the right number of fields.
                        prefs.edit().putInt("pinLength", value.length()).apply();
                        // Opens admin access for 120000 ms (two minutes) and resets the failure
                        // count.
                        adminUntil = SystemClock.elapsedRealtime() + 120000; attempts = 0;
                        surface.evaluateJavascript("window.adminAccepted()", null); refresh();
                    } else {
                        attempts++;
                        // The fifth failure in a row starts a 30-second block and resets the
                        // count, so each block needs five new failures.
                        if (attempts >= 5) { blockedUntil = SystemClock.elapsedRealtime()+30000; attempts = 0; }
                        message(t("PIN stimmt nicht.","Incorrect PIN.")); surface.evaluateJavascript("window.pinRejected()", null);
                    }
                });
            } catch (Exception exception) { activity.runOnUiThread(() -> message(t("Adminzugang konnte nicht geöffnet werden.","Could not open admin access."))); }
        }, "hauser-admin").start();
    }

    /**
     * Carries out one overlay command. Unknown actions do nothing. Exceptions go to
     * Bridge.command, which shows a generic notice.
     */
    private void act(String action, JSONObject data) throws Exception {
        // Clamps the optional "value" field to 0–100. A missing value is 0.
        int value = Math.max(0, Math.min(100, data.optInt("value")));
        switch (action) {
            // Switches the panel without reopening and tells the home page. Names outside PANELS
            // are ignored.
            case "panel": String requested=data.optString("name"); if(Arrays.asList(PANELS).contains(requested)){panel=requested;home.evaluateJavascript("window.dispatchEvent(new CustomEvent('hauser:tablet-panel',{detail:" + JSONObject.quote(panel) + "}))", null);} break;
            case "notifications": open("notifications"); break;
            // Trimmed queries of 1 to 200 characters open a store app search. The intent is
            // limited to the store app's package, so launch() shows a notice if that app is
            // missing.
            case "storeSearch": String query=data.optString("query").trim(); if(!query.isEmpty()&&query.length()<=200)launch(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/search").buildUpon().appendQueryParameter("q",query).appendQueryParameter("c","apps").build()).setPackage("com.android.vending")); break;
            // Toggles the shade. The default of true means the first toggle turns it off.
            case "nightMode": prefs.edit().putBoolean("nightMode", !prefs.getBoolean("nightMode",true)).apply(); applyDisplay(); break;
            // Negative counts become 0 before reaching the home page.
            case "notificationBadge": home.evaluateJavascript("window.hauserTabletBadge?.(" + Math.max(0, data.optInt("count")) + ")",null); break;
            case "notificationRead": home.evaluateJavascript("window.hauserTabletNotifications?.setRead(" + JSONObject.quote(data.optString("id")) + "," + data.optBoolean("read") + ")", null); break;
            // Only activate and dismiss are accepted. Ids starting with "android:" go to the local
            // notification listener, and a successful activation hides the overlay. Other ids go
            // to the home page as a command event.
            case "notificationAction": String notification=data.optString("id"),commandAction=data.optString("action");if(!Arrays.asList("activate","dismiss").contains(commandAction))break;if(notification.startsWith("android:")){if(HauserNotificationListener.action(notification,commandAction)&&commandAction.equals("activate"))hide();}else home.evaluateJavascript("window.dispatchEvent(new CustomEvent(\"hauser:notification-command\",{detail:{action:" + JSONObject.quote(commandAction) + ",id:" + JSONObject.quote(notification) + "}}))",null); break;
            // Hides before reconnecting. If still offline, hide() reopens the device panel
            // instead.
            case "reload": hide(); ((MainActivity)activity).reconnectTablet(); break;
            // Brightness never goes below 3%; 3% becomes round(7.65) = 8 of 255. Setting it switches the
            // system to manual brightness.
            case "brightness": prefs.edit().putBoolean("auto",false).putInt("brightness",Math.max(3,value)).apply(); if(Settings.System.canWrite(activity)){Settings.System.putInt(activity.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS_MODE,Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);Settings.System.putInt(activity.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS,Math.round(Math.max(3,value)*255f/100));} applyDisplay(); break;
            // Flips whatever automatic() reports now, and mirrors the new mode into the system
            // when it is writable.
            case "auto": boolean next=!automatic(); prefs.edit().putBoolean("auto",next).apply(); if(Settings.System.canWrite(activity))Settings.System.putInt(activity.getContentResolver(),Settings.System.SCREEN_BRIGHTNESS_MODE,next?Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC:Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL); applyDisplay(); break;
            // Maps percent onto the music stream's steps: 50% of 15 steps is round(7.5) = 8.
            case "volume": audio().setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(value/100f*audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC)),0); break;
            case "rotation": prefs.edit().putBoolean("rotationLocked",!prefs.getBoolean("rotationLocked",false)).apply(); applyDisplay(); break;
            // Switches between allowing all interruptions and priority only. Without policy
            // access, a notice explains how to grant it.
            case "quiet": if(!notifications().isNotificationPolicyAccessGranted())message(t("Ruhemodus benötigt einmalig die Freigabe unter Geräteeinstellungen → Admin.","Allow quiet mode once in Device settings → Admin.")); else notifications().setInterruptionFilter(notifications().getCurrentInterruptionFilter()==NotificationManager.INTERRUPTION_FILTER_ALL?NotificationManager.INTERRUPTION_FILTER_PRIORITY:NotificationManager.INTERRUPTION_FILTER_ALL); break;
            // Only the device owner app toggles the adapter directly. Otherwise the overlay shows
            // its connection view.
            case "bluetooth": if(owner()){BluetoothAdapter adapter=((BluetoothManager)activity.getSystemService(Activity.BLUETOOTH_SERVICE)).getAdapter();if(adapter.isEnabled())adapter.disable();else adapter.enable();}else surface.evaluateJavascript("window.openConnection('bluetooth')",null); break;
            case "wifi": surface.evaluateJavascript("window.openConnection('wifi')",null); break;
            // Only listed home screens are accepted. The overlay hides before the home page's
            // matching nav element is clicked.
            case "navigate": String screen=data.optString("screen"); if(Arrays.asList("home","energy","calendar","notes","media","library","ablage","system").contains(screen)){hide();home.evaluateJavascript("document.querySelector('[data-nav="+screen+"]')?.click()",null);} break;
            // Only packages from the last scan can be launched. A package without a launch intent
            // is ignored, and the overlay stays open.
            case "app": String pkg=data.optString("package"); boolean allowed=false; for(int i=0;i<apps.length();i++)if(pkg.equals(apps.getJSONObject(i).getString("package")))allowed=true; if(allowed){Intent intent=activity.getPackageManager().getLaunchIntentForPackage(pkg);if(intent!=null){hide();launch(intent);}} break;
            case "pin": pin(data.optString("pin"), data.optBoolean("create")); break;
            // Ends the admin window at once.
            case "lockAdmin": adminUntil=0; break;
            // Only the listed timeouts are written, and only with write permission. A rejected
            // value also shows the permission notice.
            case "timeout": int milliseconds=data.optInt("milliseconds"); if(Arrays.asList(30000,60000,120000,300000,600000,Integer.MAX_VALUE).contains(milliseconds)&&Settings.System.canWrite(activity))Settings.System.putInt(activity.getContentResolver(),Settings.System.SCREEN_OFF_TIMEOUT,milliseconds); else message(t("Bildschirmruhe benötigt die Gerätefreigabe im Adminbereich.","Screen timeout needs permission in admin settings.")); break;
            // Without an active admin window the PIN prompt appears and nothing runs.
            // Bridge.command still refreshes afterwards.
            case "adminAction": if(!requireAdmin())return; adminAction(data.optString("name"),data.optString("package")); break;
            case "close": hide(); break;
            default: break;
        }
    }

    /**
     * Admin-only actions, reached only through requireAdmin(). They mostly open system settings
     * screens.
     */
    private void adminAction(String name, String pkg) throws Exception {
        switch (name) {
            case "displayPermission": launch(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:"+activity.getPackageName()))); break;
            case "notificationPermission": launch(new Intent("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS").putExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME", new ComponentName(activity, HauserNotificationListener.class).flattenToString())); break;
            case "quietPermission": launch(new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS")); break;
            // The runtime request exists from Android 12 (S). Older versions need no request and
            // do nothing here. Request code 92 identifies it.
            case "bluetoothPermission": if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S)activity.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT},92); break;
            case "wifi": launch(new Intent(Settings.ACTION_WIFI_SETTINGS)); break;
            case "bluetooth": launch(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)); break;
            case "android": launch(new Intent(Settings.ACTION_SETTINGS)); break;
            // Store pages open only for a fixed list of packages. Any other package returns
            // without launching.
            case "store": if(!Arrays.asList("de.WDR.DerElefant","com.openai.chatgpt","com.google.android.youtube","com.spotify.music","org.jellyfin.mobile","com.google.android.apps.photos","com.google.android.calendar").contains(pkg))return;launch(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id="+pkg)).setPackage("com.android.vending")); break;
            case "update": launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://updates.example/de/android/"))); break;
            case "keyboard": launch(new Intent("android.settings.INPUT_METHOD_SETTINGS")); break;
            case "chooseKeyboard": ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).showInputMethodPicker(); break;
            // Asks for the home role only when this app does not hold it, with request code 91.
            case "home": RoleManager roles=(RoleManager)activity.getSystemService(Activity.ROLE_SERVICE);if(!roles.isRoleHeld(RoleManager.ROLE_HOME))activity.startActivityForResult(roles.createRequestRoleIntent(RoleManager.ROLE_HOME),91); break;
            case "kiosk":
                // Lock task setup needs the device owner app. Otherwise only a notice is shown.
                if(!owner()){message(t("Vollständige Systemsperre benötigt ein separat als Hausgerät eingerichtetes Tablet. Dieses persönliche Gerät wird nicht zurückgesetzt.","Full system lockdown requires a separately provisioned dedicated tablet. This personal device will not be reset."));return;}
                // The allowed lock task packages are this app plus every scanned app, so the kiosk
                // can only run apps that were on the list at this moment.
                ArrayList<String> packages=new ArrayList<>(); packages.add(activity.getPackageName()); for(int i=0;i<apps.length();i++)packages.add(apps.getJSONObject(i).getString("package"));
                // Only the home feature stays available in lock task mode, with no status bar or
                // notifications.
                policy().setLockTaskPackages(admin(),packages.toArray(new String[0])); policy().setLockTaskFeatures(admin(),DevicePolicyManager.LOCK_TASK_FEATURE_HOME);
                // Makes MainActivity the persistent default home for the owned device, then pins
                // this task.
                IntentFilter filter=new IntentFilter(Intent.ACTION_MAIN);filter.addCategory(Intent.CATEGORY_HOME);filter.addCategory(Intent.CATEGORY_DEFAULT);policy().addPersistentPreferredActivity(admin(),filter,new ComponentName(activity,MainActivity.class));activity.startLockTask(); break;
            // Leaves lock task mode. It is not gated by owner(), only by the admin window.
            case "leaveKiosk": activity.stopLockTask(); break;
            default: break;
        }
    }

    /**
     * JavaScript entry points for the overlay page. WebView calls them on a background thread, so
     * each hops to the UI thread and checks closed first.
     */
    public final class Bridge {
        /**
         * A (re)loaded page starts blank, so the caches are reset to force a full render with
         * apps. The keyboard class and the current panel, or the offline error, are reapplied.
         */
        @JavascriptInterface public void ready(){activity.runOnUiThread(()->{if(closed)return;ready=true;lastState="";sentAppsVersion=-1;keyboard(keyboardVisible);if(offlineError!=null)open(panel);else surface.evaluateJavascript("window.openPanel("+JSONObject.quote(panel)+",true)",null);refresh();});}
        /**
         * Null actions or payloads and payloads over 4096 characters are ignored. Every accepted
         * command ends with a refresh, so the page sees the result even after a failure notice.
         */
        @JavascriptInterface public void command(final String action,final String payload){if(action==null||payload==null||payload.length()>4096)return;activity.runOnUiThread(()->{if(closed)return;try{act(action,new JSONObject(payload));}catch(Exception exception){message(t("Änderung nicht möglich. Prüfe die Freigabe im Adminbereich.","Could not change this setting. Check its permission in admin settings."));}refresh();});}
    }
}
