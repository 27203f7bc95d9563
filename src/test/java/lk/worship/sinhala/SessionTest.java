package lk.worship.sinhala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import java.lang.reflect.Field;
import java.security.Security;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AndroidKeyStore;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
  private static final String RESPONSE = "{\"token\":\"t1\",\"name\":\"Nimal\",\"role\":\"admin\"}";
  private Main main;
  private Main.Bridge app;

  @Before
  public void setUp() throws Exception {
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStore());
    restart();
    main = Robolectric.buildActivity(Main.class).setup().get();
    app = (Main.Bridge) shadowOf(MainTest.web(main)).getJavascriptInterface("App");
  }

  /** Drops StaffSession's in-memory state, as a new process would. */
  private static void restart() throws Exception {
    for (String name : new String[] {"active", "loaded"}) {
      Field field = StaffSession.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, name.equals("loaded") ? false : null);
    }
  }

  @Test
  public void signInGivesInfoTokenAndEditorChanges() throws Exception {
    app.login(RESPONSE);
    JSONObject info = new JSONObject(app.info());
    assertTrue(info.getLong("left") > 0 && info.getLong("left") <= 900000);
    assertEquals("admin", info.getString("role"));
    assertEquals("Nimal", info.getString("name"));
    assertEquals("", info.getString("editor"));
    assertEquals("t1", app.token());
    app.editor("Kamal");
    assertEquals("Kamal", new JSONObject(app.info()).getString("editor"));
  }

  @Test
  public void missingNameSignsNobodyInAndSignOutEnds() {
    app.login("{\"token\":\"t1\",\"role\":\"admin\"}");
    assertNull(app.token());
    assertEquals("", app.info());
    app.login(RESPONSE);
    app.clear();
    assertNull(app.token());
    assertEquals("", app.info());
  }

  @Test
  public void encryptedCopyRestoresAndATamperedOneIsWiped() throws Exception {
    app.login(RESPONSE);
    app.editor("Kamal");
    restart();
    assertEquals("Kamal", new JSONObject(app.info()).getString("editor"));
    SharedPreferences stored = main.getSharedPreferences("short-session", 0);
    String body = stored.getString("body", "");
    stored.edit().putString("body", (body.charAt(0) == 'A' ? "B" : "A") + body.substring(1))
        .commit();
    restart();
    assertEquals("", app.info());
    assertTrue(stored.getAll().isEmpty());
  }

  @Test
  public void expiryChargesTheLargerSpanAndEndsOnBadClocks() {
    assertEquals(600000, StaffSession.remaining(0, 0, 60000, 300000));
    assertEquals(600000, StaffSession.remaining(0, 0, 300000, 60000));
    assertEquals(0, StaffSession.remaining(5000, 0, 4000, 1000));
    assertEquals(0, StaffSession.remaining(0, 5000, 1000, 4000));
    assertEquals(0, StaffSession.remaining(-1, 0, 1000, 1000));
    app.login(RESPONSE);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
    assertNull(app.token());
    assertEquals("", app.info());
  }
}
