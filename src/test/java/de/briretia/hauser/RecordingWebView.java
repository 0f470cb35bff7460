/*
 * Robolectric shadow for WebView. evaluateJavascript records each script and its callback at the
 * same index, so tests can check what ran with ran and reply later with answer.
 * ensureProviderCreated records which application created a web view, and setDataDirectorySuffix
 * throws if that is the current one.
 */
package de.briretia.hauser;

import android.app.Application;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test shadow: keeps every script a web view is asked to run, so a test can answer it as the page
 * would. As on a device, the data directory suffix can't be set once a web view exists in the
 * process (here: the test's application).
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
  final List<String> scripts = new ArrayList<>();
  private final List<ValueCallback<String>> callbacks = new ArrayList<>();
  private static Application webViewProcess;

  static RecordingWebView of(WebView web) {
    return Shadow.extract(web);
  }

  @Implementation
  @Override
  public void ensureProviderCreated() {
    webViewProcess = RuntimeEnvironment.getApplication();
    super.ensureProviderCreated();
  }

  @Implementation
  protected static void setDataDirectorySuffix(String suffix) {
    if (webViewProcess == RuntimeEnvironment.getApplication()) throw new IllegalStateException("WebView already initialized");
  }

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    scripts.add(script);
    callbacks.add(callback);
    // Still passes the call on to the default shadow after recording it.
    super.evaluateJavascript(script, callback);
  }

  /**
   * Gives value to each unanswered script so far that contains part.
   */
  void answer(String part, String value) {
    for (int index = 0; index < scripts.size(); index++) {
      // Each callback slot is cleared as it is answered, so a second answer call with the same
      // part never delivers a second value.
      if (scripts.get(index).contains(part) && callbacks.get(index) != null) callbacks.set(index, null).onReceiveValue(value);
    }
  }

  boolean ran(String part) {
    return scripts.stream().anyMatch(script -> script.contains(part));
  }
}
