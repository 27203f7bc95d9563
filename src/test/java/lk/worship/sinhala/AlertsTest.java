package lk.worship.sinhala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.job.JobInfo;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.Site;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
  private ActivityController<Main> controller;
  private Main main;
  private Main.Bridge app;
  private ShadowNotificationManager notifications;

  @Before
  public void setUp() throws Exception {
    Site.start();
    Site.items.clear();
    Site.tokens.clear();
    Site.tokens.add("n1");
    Site.items.add(new Site.Item("song", 1000));
    controller = Robolectric.buildActivity(Main.class).setup();
    main = controller.get();
    app = (Main.Bridge) shadowOf(MainTest.web(main)).getJavascriptInterface("App");
    notifications = shadowOf(StaffAlerts.manager(main));
  }

  /** Registers and turns alerts on with the permission granted; waits for the first check. */
  private Notification turnOn() throws Exception {
    shadowOf(main.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    app.register("n1", "admin");
    app.alerts(true);
    return awaitNotification();
  }

  /** Waits until a background check has posted the notification and let go of the flag. */
  private Notification awaitNotification() throws InterruptedException {
    for (int i = 0; i < 2000 && (notifications.getNotification(StaffAlerts.ID) == null
        || StaffAlerts.checking.get()); i++)
      Thread.sleep(10);
    return notifications.getNotification(StaffAlerts.ID);
  }

  private static String title(Notification notification) {
    return notification.extras.getString(Notification.EXTRA_TITLE) + " | "
        + notification.extras.getString(Notification.EXTRA_TEXT);
  }

  private List<JobInfo> jobs() {
    return StaffAlerts.scheduler(main).getAllPendingJobs();
  }

  @Test
  public void turnOnAsksPermissionSchedulesAndNotifiesByKindAndLanguage() throws Exception {
    app.register("n1", "admin");
    app.alerts(true);
    ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
    assertEquals(Main.NOTIFY, request.requestCode);
    main.onRequestPermissionsResult(Main.NOTIFY, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_DENIED});
    StaffAlerts.schedule(main);
    assertTrue(jobs().isEmpty());

    shadowOf(main.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    main.onRequestPermissionsResult(Main.NOTIFY, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals(1, jobs().size());
    JobInfo job = jobs().get(0);
    assertEquals(StaffAlerts.ID, job.getId());
    assertEquals(15 * 60 * 1000, job.getIntervalMillis());
    assertTrue(job.isPeriodic() && job.isPersisted());
    assertEquals("New song requests | Songs 1  •  Corrections 0", title(awaitNotification()));

    Site.items.add(new Site.Item("correction", 1100));
    StaffAlerts.check(main);
    assertEquals("New lyric corrections | Songs 0  •  Corrections 1",
        title(notifications.getNotification(StaffAlerts.ID)));
    Site.items.add(new Site.Item("song", 1200));
    Site.items.add(new Site.Item("correction", 1200));
    StaffAlerts.check(main);
    assertEquals("New requests and corrections | Songs 1  •  Corrections 1",
        title(notifications.getNotification(StaffAlerts.ID)));
    app.language("si");
    Site.items.add(new Site.Item("song", 1300));
    StaffAlerts.check(main);
    assertEquals("නව ගීතිකා ඉල්ලීම් | ගීතිකා 1  •  නිවැරදි කිරීම් 0",
        title(notifications.getNotification(StaffAlerts.ID)));
  }

  @Test
  public void nothingNewZeroCountForbiddenAndOff() throws Exception {
    Notification first = turnOn();
    StaffAlerts.check(main);
    assertSame(first, notifications.getNotification(StaffAlerts.ID));
    Site.items.clear();
    StaffAlerts.check(main);
    assertNull(notifications.getNotification(StaffAlerts.ID));

    Site.tokens.clear();
    StaffAlerts.check(main);
    assertFalse(StaffAlerts.prefs(main).contains("token"));
    assertFalse(StaffAlerts.prefs(main).contains("role"));
    assertFalse(StaffAlerts.prefs(main).contains("last"));
    assertTrue(jobs().isEmpty());

    app.register("n1", "admin");
    app.alerts(true);
    assertEquals(1, jobs().size());
    app.alerts(false);
    assertFalse(StaffAlerts.prefs(main).getBoolean("enabled", true));
    assertTrue(jobs().isEmpty());
  }

  @Test
  public void jobRunsTheCheckAndTheNotificationOpensTheInbox() throws Exception {
    shadowOf(main.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    app.register("n1", "admin");
    assertTrue(Robolectric.setupService(StaffAlerts.class).onStartJob(null));
    Intent tap = shadowOf(awaitNotification().contentIntent).getSavedIntent();
    assertEquals(StaffAlerts.OPEN, tap.getAction());
    assertEquals(Main.class.getName(), tap.getComponent().getClassName());
    controller.newIntent(tap);
    assertEquals("https://worship-songs.pages.dev/#inbox",
        shadowOf(MainTest.web(main)).getLastLoadedUrl());
    Main started = Robolectric.buildActivity(Main.class, tap).setup().get();
    assertEquals("https://worship-songs.pages.dev/#inbox",
        shadowOf(MainTest.web(started)).getLastLoadedUrl());
  }
}
