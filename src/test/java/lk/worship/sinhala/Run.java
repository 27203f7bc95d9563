/*
 * Starts the app under Robolectric, its host here: builds Main through create, start and resume
 * with the stand-in site running, and prints the URL that its WebView loads. Run by the README's
 * start command, not by mvn test.
 */
package lk.worship.sinhala;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Run {
  @Test
  public void start() throws Exception {
    stubs.Site.start();
    Main main = Robolectric.buildActivity(Main.class).create().start().resume().get();
    System.out.println(shadowOf(MainTest.web(main)).getLastLoadedUrl());
  }
}
