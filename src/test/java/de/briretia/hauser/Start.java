/*
 * Manual entry point rather than an assertion test. It runs first-time setup with the address from
 * the server system property, then prints either the setup error or the URLs the home view and the
 * overlay loaded.
 */
package de.briretia.hauser;

import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as a new user would, on a landscape tablet: enters the address given as
 * -Dserver=... in the setup screen, connects, and prints what the home view and the overlay
 * loaded. Run with mvn -B test -Dtest=Start -Dserver=http://localhost:8123
 */
public class Start extends AppTest {
  @Test
  public void start() {
    MainActivity started = Robolectric.buildActivity(MainActivity.class).setup().get();
    EditText address = started.findViewById(R.id.address);
    address.setText(System.getProperty("server", "http://localhost:8123"));
    started.findViewById(R.id.connect).performClick();
    // An invalid address leaves the form showing, so found would find no stage; the test returns
    // after printing the error.
    if (address.getError() != null) {
      System.out.println("setup screen: " + address.getError());
      return;
    }
    found(started);
    System.out.println("home view loaded: " + shadowOf(home).getLastLoadedUrl());
    System.out.println("overlay loaded: " + shadowOf(surface).getLastLoadedUrl());
  }
}
