/*
 * Polls the server every fifteen minutes for staff request and correction counts, and posts one
 * notification when newer items arrive. State lives in the staff-alerts preferences: token, role,
 * enabled, last (the newest seen timestamp) and si (language). register stores credentials,
 * schedule installs the persisted periodic job and runs an immediate check, and check performs the
 * POST. The static checking flag allows only one check at a time across the job and direct calls.
 */
package lk.worship.sinhala;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class StaffAlerts extends JobService {
  static final int ID = 7142;
  static final String CHANNEL = "requests15";
  static final String OPEN = "lk.worship.sinhala.OPEN_INBOX";
  static final AtomicBoolean checking = new AtomicBoolean();

  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences("staff-alerts", Context.MODE_PRIVATE);
  }

  static NotificationManager manager(Context c) {
    return (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);
  }

  static JobScheduler scheduler(Context c) {
    return (JobScheduler) c.getSystemService(JOB_SCHEDULER_SERVICE);
  }

  static boolean enabled(Context c) {
    // enabled defaults to true but also requires a non-empty token.
    return prefs(c).getBoolean("enabled", true) && !prefs(c).getString("token", "").isEmpty();
  }

  /**
   * Each API level adds a gate: runtime permission from 33, app-wide notifications from 24, and
   * the channel not blocked from 26. A channel that does not exist yet counts as allowed.
   */
  static boolean allowed(Context c) {
    if (Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission(
        android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
      return false;
    if (Build.VERSION.SDK_INT >= 24 && !manager(c).areNotificationsEnabled()) return false;
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationChannel channel = manager(c).getNotificationChannel(CHANNEL);
      if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE)
        return false;
    }
    return true;
  }

  /**
   * With notice set, the credentials and last are removed but the enabled flag is kept. Otherwise
   * only enabled is cleared. Both paths cancel the job and any shown notification.
   */
  static void stop(Context c, boolean notice) {
    SharedPreferences.Editor edit = prefs(c).edit();
    if (notice) edit.remove("token").remove("role").remove("last");
    else edit.putBoolean("enabled", false);
    edit.apply();
    scheduler(c).cancel(ID);
    manager(c).cancel(ID);
  }

  static void register(Context c, String token, String role) {
    SharedPreferences current = prefs(c);
    // A role change clears the old token and last first, so the new role starts from timestamp 0.
    // The same role keeps its last value.
    if (!role.equals(current.getString("role", ""))) stop(c, true);
    current.edit().putString("token", token).putString("role", role).apply();
  }

  static void schedule(Context c) {
    if (!enabled(c) || !allowed(c)) return;
    scheduler(c).schedule(new JobInfo.Builder(ID,
        new ComponentName(c, StaffAlerts.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .setPeriodic(15 * 60 * 1000).setPersisted(true).build());
    new Thread(() -> check(c)).start();
  }

  static void check(Context c) {
    // Returns without work if another check holds the flag. The finally block releases it on every
    // path that got past this point.
    if (!enabled(c) || !allowed(c) || !checking.compareAndSet(false, true)) return;
    HttpsURLConnection connection = null;
    try {
      SharedPreferences current = prefs(c);
      String token = current.getString("token", "");
      long previousLatest = current.getLong("last", 0);
      connection = (HttpsURLConnection) new URL(Server.root(c) + "/alerts").openConnection();
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(12000);
      connection.setReadTimeout(15000);
      connection.setUseCaches(false);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("X-Notify", token);
      connection.setRequestProperty("X-Since", String.valueOf(previousLatest));
      connection.setDoOutput(true);
      // Fixed length 2 matches the two UTF-8 bytes of the empty JSON object written below.
      connection.setFixedLengthStreamingMode(2);
      try (OutputStream output = connection.getOutputStream()) {
        output.write("{}".getBytes("UTF-8"));
      }
      int status = connection.getResponseCode();
      // If the token changed or alerts were disabled while the request was in flight, the response
      // is discarded.
      if (!token.equals(current.getString("token", "")) || !enabled(c)) return;
      // 403 drops the credentials and stops the job.
      if (status == 403) {
        stop(c, true);
        return;
      }
      if (status != 200) return;
      String response;
      try (BufferedReader reader = new BufferedReader(
          new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
        // Only the first line of the body is parsed as JSON.
        response = reader.readLine();
      }
      JSONObject json = new JSONObject(response);
      int songs = json.getInt("songs");
      int corrections = json.getInt("corrections");
      long newLatest = json.getLong("latest");
      if (!enabled(c) || !token.equals(current.getString("token", "")) || !allowed(c)) return;
      // A zero count clears any notification still showing.
      if (json.getInt("count") == 0) {
        manager(c).cancel(ID);
        return;
      }
      // Posts only when latest moved past the stored value. For example, with last 0 and latest
      // 1700 it posts, and a later response with latest 1700 is ignored.
      if (newLatest <= previousLatest || songs + corrections == 0) return;
      boolean sinhala = current.getBoolean("si", false);
      String title = sinhala ? "නව ගීතිකා ඉල්ලීම්" : "New song requests";
      // Corrections with no songs gives the corrections title, and both gives the combined title.
      // For example, songs 2 and corrections 1 shows Songs 2 • Corrections 1.
      if (corrections > 0)
        title = songs == 0 ? (sinhala ? "පද නිවැරදි කිරීම්" : "New lyric corrections")
            : (sinhala ? "නව ඉල්ලීම් සහ නිවැරදි කිරීම්" : "New requests and corrections");
      String detail = (sinhala ? "ගීතිකා " : "Songs ") + songs +
          (sinhala ? "  •  නිවැරදි කිරීම් " : "  •  Corrections ") + corrections;
      // CLEAR_TOP with SINGLE_TOP sends the OPEN action to an existing Main instead of stacking a
      // new one.
      PendingIntent tap = PendingIntent.getActivity(c, ID, new Intent(c, Main.class)
          .setAction(OPEN).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Notification.Builder builder;
      if (Build.VERSION.SDK_INT >= 26) {
        manager(c).createNotificationChannel(new NotificationChannel(CHANNEL,
            "Song requests & corrections", NotificationManager.IMPORTANCE_DEFAULT));
        builder = new Notification.Builder(c, CHANNEL);
      } else builder = new Notification.Builder(c);
      manager(c).notify(ID, builder.setSmallIcon(android.R.drawable.ic_dialog_email)
          .setContentTitle(title).setContentText(detail)
          .setVisibility(Notification.VISIBILITY_PRIVATE).setAutoCancel(true)
          .setContentIntent(tap).build());
      // last is saved only after the notification is posted.
      current.edit().putLong("last", newLatest).apply();
    } catch (Exception ignored) {
    } finally {
      if (connection != null) connection.disconnect();
      checking.set(false);
    }
  }

  @Override
  public boolean onStartJob(JobParameters parameters) {
    new Thread(() -> {
      try {
        check(getApplicationContext());
      } finally {
        jobFinished(parameters, false);
      }
    }).start();
    // Returns true because the check finishes on its own thread, and jobFinished asks for no
    // reschedule.
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters parameters) {
    // false means an interrupted run is not retried, so the next periodic run covers it.
    return false;
  }
}
