package lk.worship.sinhala;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
  @Test
  public void startLoadsHostTxtOrigin() {
    Main main = Robolectric.buildActivity(Main.class).setup().get();
    assertEquals("https://worship-songs.pages.dev", shadowOf(web(main)).getLastLoadedUrl());
  }

  static WebView web(Main main) {
    return (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
  }
}
