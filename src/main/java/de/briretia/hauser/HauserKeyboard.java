/*
 * Runs an input method whose keys are drawn by a web page in a WebView. The page calls back
 * through the Bridge object registered as "Keyboard", and the service answers by running
 * window.configure, window.suggest and window.clearInput in the page. Every bridge call is posted
 * to the main-thread handler, so the fields are only changed on that thread. The page must call
 * ready() before configure and suggest send anything. The rectangle the page reports through
 * bounds() becomes the only touchable area, so touches elsewhere reach the app underneath.
 */
package de.briretia.hauser;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.icu.text.BreakIterator;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class HauserKeyboard extends InputMethodService {
  /**
   * Rectangle of the keys in web-view pixels, set by Bridge.bounds; while it is empty,
   * onComputeInsets leaves no touchable region.
   */
  private final Rect keyboardBounds = new Rect();
  /**
   * Bridge methods are posted through this main-looper handler, and onDestroy drops any that are
   * still pending.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  /** The suffix can be set only once in a process, and then holds for the rest of it. */
  private static boolean dataDirectorySuffixSet;

  private WebView web;
  /**
   * Set by Bridge.ready; configure, suggest and onFinishInput call into the page only after it is
   * true.
   */
  private boolean ready;
  /**
   * Set for the current editor in onStartInput; when true, suggestions get an empty prefix and the
   * "suggest" key does nothing.
   */
  private boolean password;

  @Override
  public void onCreate() {
    setTheme(android.R.style.Theme_DeviceDefault_InputMethod);
    // Must run before any WebView exists in this process, so a service made again in the same
    // process skips it. It keeps the keyboard's web storage apart from the app's other web views.
    if (!dataDirectorySuffixSet) {
      WebView.setDataDirectorySuffix("hauser-keyboard");
      dataDirectorySuffixSet = true;
    }
    // Remote debugging of the page follows BuildConfig.PROTOTYPE.
    WebView.setWebContentsDebuggingEnabled(BuildConfig.PROTOTYPE);
    super.onCreate();
  }

  @Override
  public View onCreateInputView() {
    // A view made again, e.g. after rotation, replaces the previous one, which is released here.
    if (web != null) web.destroy();
    web = LocalSurface.create(this, "Keyboard", new Bridge());

    boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    // The dimen is looked up by name at run time and must exist in this package, because an id of
    // 0 makes getDimensionPixelSize throw.
    int heightResource = getResources().getIdentifier(
      landscape ? "tablet_keyboard_landscape_height" : "tablet_keyboard_portrait_height",
      "dimen",
      getPackageName()
    );

    FrameLayout container = new FrameLayout(this);
    container.addView(web, new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      getResources().getDimensionPixelSize(heightResource)
    ));
    // Pads the container by the navigation bar on the left, right and bottom so the keys sit clear
    // of it, then consumes those insets so the web view does not apply them a second time.
    container.setOnApplyWindowInsetsListener((view, insets) -> {
      android.graphics.Insets navigation = insets.getInsets(WindowInsets.Type.navigationBars());
      view.setPadding(navigation.left, 0, navigation.right, navigation.bottom);
      return new WindowInsets.Builder(insets)
        .setInsets(WindowInsets.Type.navigationBars(), android.graphics.Insets.NONE)
        .build();
    });
    // Requests an inset pass so the listener runs for this new container.
    container.requestApplyInsets();

    web.loadUrl("https://hauser-tablet.invalid/keyboard.html");
    return container;
  }

  @Override
  public boolean onEvaluateFullscreenMode() { return false; }

  @Override
  public void onStartInput(EditorInfo attribute, boolean restarting) {
    super.onStartInput(attribute, restarting);
    // A number field's password variation has the same value as the text URI variation, so the
    // class is checked before the variation is read.
    int variation = attribute.inputType & InputType.TYPE_MASK_VARIATION;
    if ((attribute.inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER) {
      password = variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD;
    } else {
      password = variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
        || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
    }
  }

  @Override
  public void onStartInputView(EditorInfo attribute, boolean restarting) {
    super.onStartInputView(attribute, restarting);
    // Runs each time the view starts; configure then sends the new editor's settings once the page
    // is ready.
    floatingWindow();
    configure();
  }

  private void floatingWindow() {
    Window window = getWindow().getWindow();
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    window.setFormat(PixelFormat.TRANSLUCENT);
    // Removing the dim and drawing a transparent navigation bar leaves only what the page paints
    // opaque.
    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    window.setNavigationBarColor(Color.TRANSPARENT);
    window.setNavigationBarContrastEnforced(false);

    // Make the web view and every parent view transparent.
    View current = web;
    // Walks up to the root view and stops at the first parent that is not a View.
    while (current != null) {
      current.setBackgroundColor(Color.TRANSPARENT);
      ViewParent parent = current.getParent();
      current = parent instanceof View ? (View) parent : null;
    }
  }

  @Override
  public void onComputeInsets(Insets outInsets) {
    // Setting the content inset to the full window height means the app below is not resized or
    // panned for this window.
    outInsets.contentTopInsets = getWindow().getWindow().getDecorView().getHeight();
    outInsets.visibleTopInsets = outInsets.contentTopInsets;
    outInsets.touchableInsets = Insets.TOUCHABLE_INSETS_REGION;
    // Starts empty, so until the page reports bounds every touch passes through to the app.
    outInsets.touchableRegion.setEmpty();
    if (web == null || keyboardBounds.isEmpty()) return;
    int[] origin = new int[2];
    // Moves the bounds from web-view to window coordinates: keys at (0,300,800,600) in a web view
    // at (0,100) give a touch region of (0,400,800,700).
    web.getLocationInWindow(origin);
    Rect visible = new Rect(keyboardBounds);
    visible.offset(origin[0], origin[1]);
    outInsets.touchableRegion.set(visible);
  }

  @Override
  public void onUpdateSelection(
    int oldSelStart,
    int oldSelEnd,
    int newSelStart,
    int newSelEnd,
    int candidatesStart,
    int candidatesEnd
  ) {
    super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
    // Each cursor or text change sends the page a fresh word prefix.
    suggest();
  }

  @Override
  public void onFinishInput() {
    // Clears the page's state when the editor goes away, but only after the page is ready.
    if (web != null && ready) web.evaluateJavascript("window.clearInput()", null);
    super.onFinishInput();
  }

  private void configure() {
    if (!ready) return;
    EditorInfo attribute = getCurrentInputEditorInfo();
    // Null when no editor is attached, in which case nothing is sent.
    if (attribute == null) return;
    JSONObject value = new JSONObject();
    try {
      value.put("password", password)
        .put("type", attribute.inputType & InputType.TYPE_MASK_CLASS)
        .put("action", attribute.imeOptions & EditorInfo.IME_MASK_ACTION);
    } catch (Exception ignored) {}
    // The JSON object's string form is inserted as an object literal into the call.
    web.evaluateJavascript("window.configure(" + value + ")", null);
    suggest();
  }

  private void suggest() {
    if (!ready || web == null) return;
    InputConnection connection = getCurrentInputConnection();
    String prefix = "";
    if (connection != null && !password) {
      // Reads up to 48 characters and keeps the trailing run of letters: "hello wor" gives "wor",
      // while "hello " and "don't" give "" and "t".
      CharSequence before = connection.getTextBeforeCursor(48, 0);
      if (before != null) {
        Matcher matcher = Pattern.compile("[\\p{L}]+$").matcher(before.toString());
        if (matcher.find()) prefix = matcher.group();
      }
    }
    // quote escapes quotes and backslashes, so the prefix is always a valid string literal.
    web.evaluateJavascript("window.suggest(" + JSONObject.quote(prefix) + ")", null);
  }

  @Override
  public void onDestroy() {
    // Dropping queued bridge tasks keeps them from running against a destroyed web view.
    handler.removeCallbacksAndMessages(null);
    if (web != null) {
      web.removeJavascriptInterface("Keyboard");
      web.destroy();
    }
    super.onDestroy();
  }

  public final class Bridge {
    @JavascriptInterface
    public void ready() {
      handler.post(() -> {
        ready = true;
        // The first configure happens here, because an earlier onStartInputView call returned
        // early while the page was not ready.
        configure();
      });
    }

    @JavascriptInterface
    public void bounds(String raw) {
      // Expects a JSON object of at most 512 characters with width, left, top, right and bottom in
      // page units.
      if (raw == null || raw.length() > 512) return;
      handler.post(() -> {
        try {
          // Malformed or incomplete JSON throws, is ignored, and leaves the previous bounds in
          // place.
          JSONObject value = new JSONObject(raw);
          double pageWidth = value.getDouble("width");
          if (pageWidth <= 0 || web == null) return;
          // Scales page units to view pixels: a 1600 px view with page width 800 maps left 10.3 to
          // floor(20.6)=20 and right 790.2 to ceil(1580.4)=1581, so partly covered pixels count as
          // touchable.
          double scale = web.getWidth() / pageWidth;
          Rect next = new Rect(
            (int) Math.floor(value.getDouble("left") * scale),
            (int) Math.floor(value.getDouble("top") * scale),
            (int) Math.ceil(value.getDouble("right") * scale),
            (int) Math.ceil(value.getDouble("bottom") * scale)
          );
          // Only a changed rectangle triggers a layout pass, which gives onComputeInsets the
          // chance to pick up the new region.
          if (!keyboardBounds.equals(next)) {
            keyboardBounds.set(next);
            web.getRootView().requestLayout();
          }
        } catch (Exception ignored) {}
      });
    }

    @JavascriptInterface
    public void key(String action, String value) {
      // Rejects null values and values longer than 128 characters, whatever the action, so the
      // page must pass a string with every key.
      if (value == null || value.length() > 128) return;
      handler.post(() -> {
        InputConnection connection = getCurrentInputConnection();
        if (connection == null) return;
        switch (action) {
          case "text" -> connection.commitText(value, 1);
          case "delete" -> {
            CharSequence selected = connection.getSelectedText(0);
            // When text is selected, committing an empty string replaces the selection.
            if (selected != null && selected.length() > 0) {
              connection.commitText("", 1);
            } else {
              // Otherwise removes one user-perceived character: for "ab" followed by e plus a
              // combining accent (length 4), preceding(4) is 2 and two chars go. Math.max guards
              // the DONE value of -1.
              CharSequence before = connection.getTextBeforeCursor(64, 0);
              if (before != null && before.length() > 0) {
                BreakIterator boundary = BreakIterator.getCharacterInstance();
                boundary.setText(before.toString());
                int start = boundary.preceding(before.length());
                connection.deleteSurroundingText(before.length() - Math.max(0, start), 0);
              }
            }
          }
          case "suggest" -> {
            if (password) return;
            CharSequence before = connection.getTextBeforeCursor(48, 0);
            Matcher matcher = before == null
              ? null
              : Pattern.compile("[\\p{L}]+$").matcher(before);
            if (matcher != null && matcher.find()) {
              // The batch makes the delete and the commit one edit: "hello wor" with value "world"
              // becomes "hello world ". Without trailing letters nothing changes.
              connection.beginBatchEdit();
              connection.deleteSurroundingText(matcher.group().length(), 0);
              connection.commitText(value + " ", 1);
              connection.endBatchEdit();
            }
          }
          case "enter" -> {
            EditorInfo attribute = getCurrentInputEditorInfo();
            // With no action or an unspecified one, enter types a newline; otherwise the editor's
            // action runs, such as search or done.
            int editorAction = attribute == null ? EditorInfo.IME_ACTION_NONE : attribute.imeOptions & EditorInfo.IME_MASK_ACTION;
            if (editorAction == EditorInfo.IME_ACTION_NONE || editorAction == EditorInfo.IME_ACTION_UNSPECIFIED) {
              connection.commitText("\n", 1);
            } else {
              connection.performEditorAction(editorAction);
            }
          }
          case "hide" -> requestHideSelf(0);
          default -> {}
        }
        // Runs after every key, including unknown actions, to refresh the page's prefix.
        suggest();
      });
    }
  }
}
