package lk.worship.sinhala;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import stubs.Site;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  private static final File STORE = new File("target/app.p12");
  private static byte[] release;
  private ActivityController<Main> controller;
  private Main main;
  private Main.Bridge app;
  private ShadowWebView web;
  private String last;

  @Before
  public void setUp() throws Exception {
    Site.start();
    if (release == null) release = apk(2, "1.1");
    Site.releases.put("SinhalaWorship_1.1.apk", release);
    controller = Robolectric.buildActivity(Main.class).setup();
    main = controller.get();
    web = shadowOf(MainTest.web(main));
    app = (Main.Bridge) web.getJavascriptInterface("App");
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream input = new FileInputStream(STORE)) {
      keys.load(input, "stand-in".toCharArray());
    }
    shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName())
        .signatures = new Signature[] {new Signature(keys.getCertificate("app").getEncoded())};
  }

  /** An update APK of this package, with an asset large enough for several percentages. */
  private static byte[] apk(int code, String name) throws Exception {
    File dir = Files.createTempDirectory("update").toFile(), assets = new File(dir, "assets");
    File apk = new File(dir, "update.apk");
    assets.mkdir();
    byte[] filler = new byte[1 << 20];
    new Random(code).nextBytes(filler);
    Files.write(new File(assets, "filler").toPath(), filler);
    Files.writeString(new File(dir, "AndroidManifest.xml").toPath(),
        "<manifest xmlns:android='http://schemas.android.com/apk/res/android' package='"
        + "lk.worship.sinhala' android:versionCode='" + code + "' android:versionName='" + name
        + "'/>");
    if (!STORE.isFile()) tool("keytool", "-genkeypair", "-alias", "app", "-keyalg", "RSA",
        "-dname", "CN=app", "-storetype", "PKCS12", "-keystore", STORE.getPath(),
        "-storepass", "stand-in");
    tool("aapt", "package", "-M", dir + "/AndroidManifest.xml", "-A", assets.getPath(),
        "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath());
    tool("jarsigner", "-keystore", STORE.getPath(), "-storepass", "stand-in", apk.getPath(), "app");
    return Files.readAllBytes(apk.toPath());
  }

  private static void tool(String... command) throws Exception {
    assertEquals(0, new ProcessBuilder(command).redirectErrorStream(true)
        .redirectOutput(new File("target/tools.log")).start().waitFor());
  }

  private static JSONObject manifest(int code, String name, byte[] file) throws Exception {
    return new JSONObject().put("versionCode", code).put("versionName", name)
        .put("file", "SinhalaWorship_" + name + ".apk").put("size", file.length)
        .put("package", "lk.worship.sinhala").put("sha256", String.format("%064x",
            new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(file))));
  }

  /**
   * Runs the main looper until the next updateState call reaches the WebView; null when none
   * comes in time.
   */
  private String next(long millis) throws InterruptedException {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
      String js = web.getLastEvaluatedJavascript();
      if (js != last) return last = js;
      if (looper.isIdle()) Thread.sleep(5);
      else looper.runOneTask();
    }
    return null;
  }

  /** The states that reach the page up to one that ends the run (not download or verify). */
  private List<String> states(long millis) throws InterruptedException {
    List<String> seen = new ArrayList<>();
    for (String js; (js = next(millis)) != null; ) {
      seen.add(js);
      if (!js.startsWith("updateState('download'") && !js.startsWith("updateState('verify'"))
        break;
    }
    return seen;
  }

  private String run(JSONObject manifest, int staged) throws Exception {
    app.offer(manifest.toString());
    app.start(staged);
    List<String> seen = states(20000);
    return seen.get(seen.size() - 1);
  }

  @Test
  public void goodOfferDownloadsVerifiesAndIsReady() throws Exception {
    app.offer(manifest(2, "1.1", release).toString());
    app.start(2);
    List<String> seen = states(20000);
    assertTrue(seen.toString(), seen.size() > 4);
    assertTrue(seen.get(0).startsWith("updateState('download',"));
    assertEquals(List.of("updateState('download',100)", "updateState('verify',100)",
        "updateState('ready',100)"), seen.subList(seen.size() - 3, seen.size()));
    assertArrayEquals(release, Files.readAllBytes(UpdateFile.apk(main).toPath()));
  }

  @Test
  public void badManifestHashSizeOrVersionIsInvalidAndMissingFileFails() throws Exception {
    String invalid = "updateState('invalid',0)";
    assertEquals(invalid, run(manifest(2, "1.1", release).put("sha256", "0".repeat(64)), 2));
    assertEquals(invalid, run(manifest(2, "1.1", release).put("size", release.length - 1), 2));
    assertEquals(invalid, run(manifest(2, "1.1", release), 3));
    assertEquals(invalid, run(manifest(1, "1.1", release), 1));
    app.offer("not json");
    app.start(2);
    assertEquals(List.of(invalid), states(20000));
    assertEquals("updateState('failed',0)", run(manifest(2, "1.2", release), 2));
    assertFalse(UpdateFile.apk(main).exists());
  }

  @Test
  public void otherSignerIsInvalid() throws Exception {
    shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName())
        .signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
    assertEquals("updateState('invalid',0)", run(manifest(2, "1.1", release), 2));
  }

  @Test
  public void cancelDuringDownloadStopsItsReports() throws Exception {
    app.offer(manifest(2, "1.1", release).toString());
    app.start(2);
    assertTrue(next(20000).startsWith("updateState('download',"));
    app.cancel();
    assertEquals(List.of(), states(3000));
  }

  @Test
  public void installNeedsForegroundAndReadyThenPermissionThenInstaller() throws Exception {
    ShadowActivity activity = shadowOf(main);
    app.install(true);
    assertEquals(List.of("updateState('failed',0)"), states(1000));
    assertEquals("updateState('ready',100)", run(manifest(2, "1.1", release), 2));
    controller.pause();
    app.install(true);
    assertEquals(List.of("updateState('failed',0)"), states(1000));
    controller.resume();

    app.install(true);
    assertEquals(List.of("updateState('permission',0)"), states(1000));
    ShadowActivity.IntentForResult settings = activity.getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
    assertEquals(Uri.parse("package:lk.worship.sinhala"), settings.intent.getData());
    assertEquals(AppUpdate.PERMISSION, settings.requestCode);
    activity.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
    assertEquals(List.of("updateState('permission',0)"), states(1000));
    shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
    activity.receiveResult(settings.intent, Activity.RESULT_OK, null);
    assertEquals(List.of("updateState('ready',100)"), states(1000));

    app.install(true);
    ShadowActivity.IntentForResult installer = activity.getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.intent.getAction());
    assertEquals(UpdateFile.URI, installer.intent.getData());
    assertTrue((installer.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    assertEquals(AppUpdate.INSTALL, installer.requestCode);
    activity.receiveResult(installer.intent, Activity.RESULT_CANCELED, null);
    assertEquals(List.of("updateState('cancelled',0)"), states(1000));
    activity.receiveResult(installer.intent, Activity.RESULT_OK, null);
    assertEquals(List.of("updateState('done',0)"), states(1000));
  }

  @Test
  public void updateFileServesTheVerifiedFileReadOnly() throws Exception {
    ContentResolver resolver = main.getContentResolver();
    Uri other = Uri.parse("content://lk.worship.sinhala.updates/other.apk");
    Files.write(UpdateFile.apk(main).toPath(), release);
    assertEquals(UpdateFile.MIME, resolver.getType(UpdateFile.URI));
    assertNull(resolver.getType(other));
    try (FileInputStream input = new FileInputStream(
        resolver.openFileDescriptor(UpdateFile.URI, "r").getFileDescriptor())) {
      assertArrayEquals(release, input.readAllBytes());
    }
    assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(UpdateFile.URI, "w"));
    assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(other, "r"));
    try (Cursor row = resolver.query(UpdateFile.URI, null, null, null, null)) {
      assertTrue(row.moveToFirst());
      assertEquals("update.apk", row.getString(0));
      assertEquals(release.length, row.getLong(1));
    }
    assertThrows(UnsupportedOperationException.class, () -> resolver.insert(UpdateFile.URI, null));
    assertThrows(UnsupportedOperationException.class, () -> resolver.update(UpdateFile.URI, null, null, null));
    assertThrows(UnsupportedOperationException.class, () -> resolver.delete(UpdateFile.URI, null, null));
  }
}
