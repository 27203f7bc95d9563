/*
 * Downloads and verifies an app update described by a JSON manifest, hands it to the system
 * installer, and reports each stage to the host page through updateState calls. offer stores the
 * latest manifest, start takes a snapshot of it and runs download on a new thread, and install and
 * returned drive the installer and permission screens afterwards. A generation counter ties every
 * download and status message to the start or cancel that created it. Superseded work therefore
 * stops reporting and cannot publish its file. The verified package is moved to a fixed path, and
 * ready is set only after every check passes.
 */
package lk.worship.sinhala;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AppUpdate {
  private final Main host;
  private volatile JSONObject offer;
  private volatile boolean ready;
  /**
   * Incremented by every start and cancel, and each download keeps the value it started with as
   * its owner. For example, start makes it 1, cancel makes it 2, and later progress from owner 1
   * is dropped.
   */
  private volatile int generation;
  /**
   * The in-flight connection, kept so that cancel can disconnect it from another thread.
   */
  private volatile HttpsURLConnection transfer;
  private boolean foreground;

  static final int PERMISSION = 852;
  static final int INSTALL = 853;

  AppUpdate(Main host) {
    this.host = host;
  }

  void offer(JSONObject candidate) {
    offer = candidate;
  }

  void resumed(boolean active) {
    foreground = active;
  }

  /**
   * The owner is checked again on the UI thread because a cancel may run between posting and
   * running.
   */
  private void state(int owner, String name, int value) {
    host.runOnUiThread(() -> {
      if (owner == generation && !host.isDestroyed() && !host.isFinishing())
        host.call("updateState('" + name + "'," + value + ")");
    });
  }

  synchronized void cancel() {
    generation++;
    ready = false;
    HttpsURLConnection connection = transfer;
    // Disconnecting on its own thread keeps cancel from blocking its caller on network teardown.
    if (connection != null) new Thread(connection::disconnect).start();
  }

  synchronized void start(int staged) {
    JSONObject manifest = offer;
    int owner = ++generation;
    ready = false;
    new Thread(() -> download(owner, manifest, staged)).start();
  }

  private void download(int owner, JSONObject manifest, int staged) {
    File file = null;
    HttpsURLConnection connection = null;
    try {
      // Rejects a missing manifest, or one whose version code differs from the one the caller
      // staged.
      if (manifest == null || manifest.getInt("versionCode") != staged)
        throw new SecurityException();
      String versionName = manifest.getString("versionName");
      String fileName = manifest.getString("file");
      // For example, versionName 2.3.1 requires the file SinhalaWorship_2.3.1.apk, while a bare 2
      // or a five-part name fails the pattern.
      if (!versionName.matches("[0-9]+([.][0-9]+){1,3}") ||
          !fileName.equals("SinhalaWorship_" + versionName + ".apk"))
        throw new SecurityException();
      int expectedLength = manifest.getInt("size");
      PackageManager pm = host.getPackageManager();
      PackageInfo current = pm.getPackageInfo(host.getPackageName(), PackageManager.GET_SIGNATURES);
      // Only a strictly newer build of this same package passes: with 40 installed, staged 41 is
      // accepted and 40 is rejected.
      if (staged <= current.versionCode || !current.packageName.equals(manifest.getString("package")))
        throw new SecurityException();
      file = File.createTempFile("sws-", ".apk", host.getCacheDir());
      connection = (HttpsURLConnection) new URL(Server.root(host) + "/releases/" + fileName).openConnection();
      // The connection is registered under the lock, so a cancel either sees it and disconnects
      // it, or has already changed the generation and this run returns here.
      synchronized (this) {
        if (owner != generation) return;
        transfer = connection;
      }
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(20000);
      connection.setReadTimeout(30000);
      connection.setUseCaches(false);
      connection.setRequestProperty("Accept-Encoding", "identity");
      if (connection.getResponseCode() != 200) throw new IOException();
      try (InputStream input = connection.getInputStream();
           FileOutputStream output = new FileOutputStream(file)) {
        UpdateBytes.copy(input, output, expectedLength, manifest.getString("sha256"), progress -> {
          // A superseded run throws from its progress callback instead of reporting progress.
          if (owner != generation) throw new InterruptedIOException();
          state(owner, "download", progress);
        });
      }
      state(owner, "verify", 100);
      // The archive must be this app, at the offered version, signed with the same single certificate.
      PackageInfo candidate = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
      if (candidate == null || !current.packageName.equals(candidate.packageName) ||
          candidate.versionCode != staged || !versionName.equals(candidate.versionName) ||
          current.signatures == null || current.signatures.length != 1 ||
          !Arrays.equals(current.signatures, candidate.signatures))
        throw new SecurityException();
      // The owner is checked again under the lock so that a cancel racing the end of verification
      // cannot set ready for a stale download.
      synchronized (this) {
        if (owner != generation) return;
        if (!file.renameTo(UpdateFile.apk(host))) throw new IOException();
        ready = true;
      }
      state(owner, "ready", 100);
    } catch (SecurityException ignored) {
      state(owner, "invalid", 0);
    } catch (Exception ignored) {
      state(owner, "failed", 0);
    } finally {
      if (connection != null) connection.disconnect();
      // After a successful rename the temp path no longer exists, so this only removes partial or
      // rejected downloads.
      if (file != null) file.delete();
      synchronized (this) {
        // A newer run may already own transfer, so this clears only this run's own connection.
        if (transfer == connection) transfer = null;
      }
    }
  }

  void install(boolean requestPermission) {
    // Reports failure unless the app is in the foreground and a verified file is present.
    if (!foreground || !ready || !UpdateFile.apk(host).isFile()) {
      state(generation, "failed", 0);
      return;
    }
    try {
      // On API 26 and later, installing needs the unknown-sources grant. Its settings screen
      // returns through returned with the PERMISSION request code.
      if (Build.VERSION.SDK_INT >= 26 && !host.getPackageManager().canRequestPackageInstalls()) {
        state(generation, "permission", 0);
        if (requestPermission)
          host.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
              Uri.parse("package:" + host.getPackageName())), PERMISSION);
        return;
      }
      Intent installer = new Intent(Intent.ACTION_INSTALL_PACKAGE, UpdateFile.URI);
      installer.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      installer.putExtra(Intent.EXTRA_RETURN_RESULT, true);
      host.startActivityForResult(installer, INSTALL);
    } catch (Exception ignored) {
      state(generation, "unsupported", 0);
    }
  }

  void returned(int request, int result) {
    // From the installer, RESULT_OK maps to done. Any other request code is treated as the
    // permission screen and rechecks the grant.
    if (!ready) return;
    if (request == INSTALL)
      state(generation, result == Activity.RESULT_OK ? "done" : "cancelled", 0);
    else if (Build.VERSION.SDK_INT >= 26 &&
             host.getPackageManager().canRequestPackageInstalls())
      state(generation, "ready", 100);
    else
      state(generation, "permission", 0);
  }
}
