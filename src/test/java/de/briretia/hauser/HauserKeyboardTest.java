/*
 * Drives the HauserKeyboard input method without a device. focus creates the service once and
 * takes its page's web view and Keyboard bridge. It then binds a fresh EditText through the
 * framework's doStartInput, as the system does on focus. Key presses go through the bridge as the
 * page would send them. Assertions read the field's text, the editor actions it received and the
 * scripts the service sent to its page. Later focus calls reuse the same service, so a test can
 * run one keyboard across several fields.
 */
package de.briretia.hauser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.inputmethodservice.InputMethodService;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;
import android.widget.EditText;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class HauserKeyboardTest extends AppTest {
  private HauserKeyboard service;
  private View input;
  private WebView web;
  private HauserKeyboard.Bridge keyboard;
  private EditText field;
  /**
   * One-slot holder, so the editor action listener lambda can record the action it last received.
   */
  private final int[] actions = new int[1];

  /**
   * Starts the keyboard on a new field of the given input type and IME action, as the system does
   * when the field gets focus, and lets its page report ready.
   */
  private void focus(int inputType, int imeAction) throws Exception {
    if (service == null) {
      service = Robolectric.buildService(HauserKeyboard.class).create().get();
      input = service.onCreateInputView();
      web = (WebView) ((ViewGroup) input).getChildAt(0);
      keyboard = (HauserKeyboard.Bridge) shadowOf(web).getJavascriptInterface("Keyboard");
      keyboard.ready();
    }
    field = new EditText(app());
    field.setInputType(inputType);
    field.setImeOptions(imeAction);
    field.setOnEditorActionListener((view, action, event) -> { actions[0] = action; return true; });
    EditorInfo info = new EditorInfo();
    InputConnection connection = field.onCreateInputConnection(info);
    // doStartInput is not public, so reflection is used to start input with the field's own
    // connection and EditorInfo.
    Method start = InputMethodService.class.getDeclaredMethod("doStartInput", InputConnection.class, EditorInfo.class, boolean.class);
    start.setAccessible(true);
    start.invoke(service, connection, info, false);
    idle();
  }

  private void key(String action, String value) {
    keyboard.key(action, value);
    idle();
  }

  private String text() {
    return field.getText().toString();
  }

  private List<String> scripts() {
    return page(web).scripts;
  }

  @Test
  public void commitsTextAndDeletesSelectionOrOneCluster() throws Exception {
    focus(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_UNSPECIFIED);
    // The final emoji is a thumbs-up with a skin-tone modifier, two code points. The test expects
    // one delete to remove both, leaving "Grüße a".
    key("text", "Grüße a👍🏽");
    assertEquals("Grüße a👍🏽", text());
    key("delete", "");
    assertEquals("Grüße a", text());
    // With characters 0 to 5 selected, delete removes the selection "Grüße" instead of one
    // cluster, leaving " a".
    field.setSelection(0, 5);
    key("delete", "");
    assertEquals(" a", text());
  }

  @Test
  public void suggestionReplacesWordExceptInPasswordFields() throws Exception {
    focus(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_UNSPECIFIED);
    key("text", "Sag hal");
    // After typing "Sag hal", the page is asked for suggestions for the current word "hal".
    // Choosing "hallo" replaces that word and adds a space.
    assertEquals("window.suggest(\"hal\")", scripts().get(scripts().size() - 1));
    key("suggest", "hallo");
    assertEquals("Sag hallo ", text());

    // In a password field the page gets an empty word and a chosen suggestion is not applied, so
    // the text stays "geh".
    focus(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, EditorInfo.IME_ACTION_UNSPECIFIED);
    key("text", "geh");
    assertEquals("window.suggest(\"\")", scripts().get(scripts().size() - 1));
    key("suggest", "geheim");
    assertEquals("geh", text());
  }

  @Test
  public void enterGivesNewlineOrRunsTheFieldsAction() throws Exception {
    // A multi-line field with no action gets a newline. A single-line search field gets no text,
    // and its listener receives IME_ACTION_SEARCH instead.
    focus(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, EditorInfo.IME_ACTION_NONE);
    key("enter", "");
    assertEquals("\n", text());
    focus(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_SEARCH);
    key("enter", "");
    assertEquals("", text());
    assertEquals(EditorInfo.IME_ACTION_SEARCH, actions[0]);
  }

  @Test
  public void passwordIsDetectedByClassThenVariation() throws Exception {
    // Each row pairs an input type with whether it must count as a password. Variation bits only
    // have meaning within their class, so the text password variation inside the number class is
    // expected not to count.
    int[][] cases = {
      {InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 1},
      {InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, 1},
      {InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD, 1},
      {InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, 1},
      {InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_PASSWORD, 0},
      {InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, 0}
    };
    for (int[] type : cases) {
      focus(type[0], EditorInfo.IME_ACTION_GO);
      // Calls onStartInputView by hand so the service sends its window.configure script for this
      // field. The last such script is the one checked.
      service.onStartInputView(service.getCurrentInputEditorInfo(), false);
      String configure = scripts().stream().filter(script -> script.startsWith("window.configure(")).reduce((first, second) -> second).get();
      assertTrue(configure, configure.contains("\"password\":" + (type[1] == 1)));
      // The configured type is the class bits of the input type, and action 2 is IME_ACTION_GO as
      // set by focus.
      assertTrue(configure, configure.contains("\"type\":" + (type[0] & InputType.TYPE_MASK_CLASS) + ",\"action\":2"));
    }
  }

  @Test
  public void boundsScaleToViewPixelsAndBecomeTheTouchableRegion() throws Exception {
    focus(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_UNSPECIFIED);
    // The page reports bounds against its width of 800, so with a 1600 px view every value
    // doubles. 10.4 becomes 20.8, rounded down to 20; 20.2 gives 40; 400.2 gives 800.4, rounded up
    // to 801; and 280 gives 560, which matches the expected rectangle.
    web.setRight(1600); // the page fills a 1600 px wide keyboard window
    keyboard.bounds("{\"left\":10.4,\"top\":20.2,\"right\":400.2,\"bottom\":280,\"width\":800}");
    idle();
    // A report with width 0 is expected to be ignored, since the region checked afterwards is
    // still the first one.
    keyboard.bounds("{\"left\":0,\"top\":0,\"right\":1,\"bottom\":1,\"width\":0}");
    idle();
    InputMethodService.Insets insets = new InputMethodService.Insets();
    service.onComputeInsets(insets);
    assertEquals(InputMethodService.Insets.TOUCHABLE_INSETS_REGION, insets.touchableInsets);
    int[] origin = new int[2];
    web.getLocationInWindow(origin);
    Rect expected = new Rect(20, 40, 801, 560);
    // The touchable region is in window coordinates, so the expected rectangle is shifted by the
    // web view's position in its window.
    expected.offset(origin[0], origin[1]);
    assertEquals(expected, insets.touchableRegion.getBounds());
  }

  @Test
  public void startsAgainInTheProcessWhereItsWebViewExisted() {
    // RecordingWebView refuses setDataDirectorySuffix once a web view exists in the application.
    // This test checks that a second service in the same process still builds its view and loads
    // keyboard.html.
    ServiceController<HauserKeyboard> first = Robolectric.buildService(HauserKeyboard.class).create();
    first.get().onCreateInputView();
    first.destroy();
    View again = Robolectric.buildService(HauserKeyboard.class).create().get().onCreateInputView();
    assertEquals("https://hauser-tablet.invalid/keyboard.html", ((WebView) ((ViewGroup) again).getChildAt(0)).getUrl());
  }
}
