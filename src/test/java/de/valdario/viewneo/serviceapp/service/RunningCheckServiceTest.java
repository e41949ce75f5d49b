/*
 * Drives RunningCheckService through Robolectric's ServiceController and checks its effects: the
 * day's log, shown notifications, started activities and services, scheduled alarms and the
 * command lines recorded from su. Checks are run by calling the service's private check task on
 * the test thread rather than waiting for the timer, yet log assertions still wait, because the
 * log is written through the bus on another thread. Stop paths run under a SecurityManager that
 * refuses System.exit, so after the refused exit the test can confirm that the logger left the
 * bus, the timer was cancelled, the shutdown receiver was unregistered, notifications were
 * cleared, and the service stopped itself and killed its process.
 */
package de.valdario.viewneo.serviceapp.service;

import static de.valdario.viewneo.serviceapp.TestSupport.PLAYER;
import static de.valdario.viewneo.serviceapp.TestSupport.logged;
import static de.valdario.viewneo.serviceapp.TestSupport.suLines;
import static de.valdario.viewneo.serviceapp.TestSupport.waitForLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.widget.FrameLayout;

import de.valdario.viewneo.serviceapp.R;
import de.valdario.viewneo.serviceapp.TestSupport;
import de.valdario.viewneo.serviceapp.events.logging.ServiceStoppedEvent;
import de.valdario.viewneo.serviceapp.events.logging.ServiceStoppedEvent.StoppedFrom;
import de.valdario.viewneo.serviceapp.services.ServiceProvider;
import de.valdario.viewneo.serviceapp.utilities.ErrorEventLogger;
import de.valdario.viewneo.serviceapp.utilities.Preferences;

import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class RunningCheckServiceTest {
  /**
   * Written out in full: the tests send and compare these exact action strings.
   */
  private static final String PAUSE = "de.valdario.viewneo.service.ACTION_PAUSE_TIMER_IN_SERVICE";
  private static final String RESUME = "de.valdario.viewneo.service.ACTION_RESUME_TIMER_IN_SERVICE";
  private static final String STOP = "de.valdario.viewneo.service.ACTION_STOP_TIMER_IN_SERVICE";
  /**
   * The su command line of a hot reboot.
   */
  private static final String HOT_REBOOT = "setprop ctl.restart zygote";
  /**
   * The su command line that force-stops the player.
   */
  private static final String FORCE_STOP_PLAYER = "am force-stop " + PLAYER;

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Filled by onServiceStopped in the order the stop events arrive.
   */
  private final List<StoppedFrom> mStops = new ArrayList<>();
  private ServiceController<RunningCheckService> mController;
  /**
   * The su log may already hold lines from earlier tests, so only lines past this count are
   * compared.
   */
  private int mSuLinesBefore;

  @Before
  public void setUp() throws Exception {
    TestSupport.resetSingletons();
    mSuLinesBefore = suLines().size();
  }

  /**
   * Runs only when a service was built; after a stop the timer is already cancelled, and
   * cancelling again does nothing.
   */
  @After
  public void tearDown() throws Exception {
    // The timer thread outlives the test unless the service is stopped.
    if (mController != null) timer().cancel();
  }

  private RunningCheckService create() {
    mController = Robolectric.buildService(RunningCheckService.class).create();
    return mController.get();
  }

  private void send(Intent intent) {
    // setComponent makes the intent explicit for the service; startCommand passes flags 0 and
    // start id 1 to onStartCommand with this intent.
    mController.withIntent(intent.setComponent(new ComponentName(app, RunningCheckService.class))).startCommand(0, 1);
  }

  /**
   * Reads a private field of the current service by reflection, so renaming that field makes these
   * tests fail with NoSuchFieldException.
   */
  private Object field(String name) throws ReflectiveOperationException {
    Field field = RunningCheckService.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(mController.get());
  }

  private Timer timer() throws ReflectiveOperationException {
    return (Timer) field("mTimer");
  }

  /** One tick of the timer, run at once. */
  private void check() throws ReflectiveOperationException {
    ((TimerTask) field("mCheckTask")).run();
  }

  /**
   * Formats a string resource as the service does for its log lines, e.g. log_player_check with ""
   * and false for a check that saw no task.
   */
  private String text(int id, Object... args) {
    return String.format(app.getString(id), args);
  }

  private NotificationManager notificationManager() {
    return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /**
   * Only the lines added since setUp, e.g. 3 lines before and 5 now gives the last 2.
   */
  private List<String> newSuLines() throws Exception {
    List<String> lines = suLines();
    return lines.subList(mSuLinesBefore, lines.size());
  }

  /**
   * topActivity is what getForegroundAppPackageName reads, so this sets the package the device
   * reports in front.
   */
  private void setForegroundApp(String packageName) {
    ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
    task.topActivity = new ComponentName(packageName, packageName + ".MainActivity");
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
  }

  @Test
  public void startActionLogsSchedulesTheCheckAndShowsTheNotification() throws Exception {
    create();
    send(new Intent(RunningCheckService.SERVICE_ACTION_START_SERVICE));

    // "-----" must appear as a line of its own; the player check with "" and false shows a check
    // ran while no task was reported.
    waitForLog("-----", app.getString(R.string.log_service_started), text(R.string.log_player_check, "", false));
    // Exactly one notification is shown, carrying the started status.
    assertEquals(Arrays.asList(text(R.string.notification_status, app.getString(R.string.notification_status_started))), TestSupport.notificationStatuses(app));

    // Tapping the notification sends the stop action with the notification extra.
    Notification notification = shadowOf(notificationManager()).getAllNotifications().get(0);
    // Clicking the inflated container fires its pending intent, which shows up as the next started
    // service.
    notification.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.notification_container).performClick();
    Intent tapped = shadowOf(app).getNextStartedService();
    assertEquals(STOP, tapped.getAction());
    assertTrue(tapped.getBooleanExtra("de.valdario.viewneo.service.SERVICE_STOP_NOTIFICATION", false));
  }

  @Test
  public void checkWithPlayerOnTopResetsTheRebootCounter() throws Exception {
    // Storage reads through ContextService, so it needs a context before the counter is written.
    ServiceProvider.getContextService().setCurrentContext(app);
    Preferences.getInstance().setRebootCounter(2);
    setForegroundApp(PLAYER);
    create();

    // Runs one check on the test thread; its log line still arrives through the bus, hence the
    // wait.
    check();

    waitForLog(text(R.string.log_player_check, PLAYER, true));
    assertEquals(0, Preferences.getInstance().getRebootCounter());
    // No new su lines means the player was neither force-stopped nor was a reboot run.
    assertEquals(Collections.emptyList(), newSuLines());
  }

  @Test
  public void checkWithPlayerNotOnTopRelaunchesItTwiceThenHotReboots() throws Exception {
    ComponentName launcher = TestSupport.installPlayer(app);
    setForegroundApp("com.example.other");
    create();

    check();

    waitForLog(text(R.string.log_player_check, "com.example.other", false), app.getString(R.string.log_player_app_restart));
    // The player's background processes were killed before the relaunch, as well as force-stopped
    // through su.
    assertEquals(PLAYER, shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage());
    assertEquals(Arrays.asList(FORCE_STOP_PLAYER), newSuLines());
    Intent relaunch = shadowOf(app).getNextStartedActivity();
    assertEquals(launcher, relaunch.getComponent());
    int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION;
    // Masking to the three flags ignores any other flag the relaunch intent carries.
    assertEquals(flags, relaunch.getFlags() & flags);
    assertTrue(relaunch.getBooleanExtra("de.valdario.viewneo.service.SERVICE_START_PLAYER", false));

    check();
    assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
    // The third failing check in a row no longer relaunches: it force-stops once more and
    // hot-reboots, which the su lines below show.
    check();

    waitForLog(app.getString(R.string.log_device_hot_reboot));
    assertNull(shadowOf(app).getNextStartedActivity());
    assertEquals(Arrays.asList(FORCE_STOP_PLAYER, FORCE_STOP_PLAYER, FORCE_STOP_PLAYER, HOT_REBOOT), newSuLines());
  }

  @Test
  public void pauseSkipsChecksAndResumeRunsThemAndDeletesOldLogs() throws Exception {
    create();
    File logDir = TestSupport.logDir();
    // Three days old must be deleted while two days old is kept.
    File threeDaysOld = new File(logDir, LocalDate.now().minusDays(3).toString("yyyy-MM-dd") + "d.log");
    File twoDaysOld = new File(logDir, LocalDate.now().minusDays(2).toString("yyyy-MM-dd") + "d.log");
    // A file whose name is not a day's log, which must also be deleted.
    File notADay = new File(logDir, "notes.txt");
    // createNewFile returns true only when the file did not exist, so each file is new here.
    for (File file : Arrays.asList(threeDaysOld, twoDaysOld, notADay)) assertTrue(file.createNewFile());

    send(new Intent(PAUSE));
    assertEquals(Arrays.asList(text(R.string.notification_status, app.getString(R.string.notification_status_paused))), TestSupport.notificationStatuses(app));
    // A tick while paused must leave no player-check line in the log.
    check();
    send(new Intent(RESUME));

    assertEquals(Arrays.asList(text(R.string.notification_status, app.getString(R.string.notification_status_resumed))), TestSupport.notificationStatuses(app));
    // The old logs were deleted by the resume itself, before any further check.
    assertFalse(threeDaysOld.exists());
    assertTrue(twoDaysOld.exists());
    assertFalse(notADay.exists());
    waitForLog(app.getString(R.string.log_service_paused), app.getString(R.string.log_service_resumed));
    // The bus writes the log in posting order, so a check while paused would stand before this.
    assertFalse(logged(text(R.string.log_player_check, "", false)));
    check();
    waitForLog(text(R.string.log_player_check, "", false));
  }

  /**
   * This test object joins the bus in stopWith, so every ServiceStoppedEvent posted during a stop
   * is recorded here.
   */
  @Subscribe
  public void onServiceStopped(ServiceStoppedEvent event) {
    mStops.add(event.from);
  }

  /** Runs the stop, which ends with System.exit, refused here so the test can check the rest. */
  private void stopWith(Runnable stop) throws Exception {
    // Registered before the stop, so its event cannot be posted before anyone listens.
    ServiceProvider.getBus().register(this);
    // checkPermission allows everything else, which lets the finally block remove this manager;
    // only checkExit refuses, turning System.exit into a SecurityException.
    System.setSecurityManager(new SecurityManager() {
      @Override
      public void checkPermission(Permission permission) {
      }

      @Override
      public void checkExit(int status) {
        throw new SecurityException("exit " + status);
      }
    });
    try {
      stop.run();
      fail("the process was not ended");
    } catch (SecurityException expected) {
      // The service must end its process with status 0.
      assertEquals("exit 0", expected.getMessage());
    } finally {
      System.setSecurityManager(null);
    }
    RunningCheckService service = mController.get();
    // The logger must have left the bus.
    assertFalse(ServiceProvider.getBus().isRegistered(ErrorEventLogger.getInstance(null, null, null, null)));
    try {
      // Timer.schedule throws IllegalStateException on a cancelled timer, so a schedule that
      // succeeds means the timer still runs.
      timer().schedule(new TimerTask() {
        @Override
        public void run() {
        }
      }, 0);
      fail("the timer was not cancelled");
    } catch (IllegalStateException expected) {
    }
    // No registered receiver may still be the service's shutdown receiver.
    for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
      assertNotSame(field("mShutdownReceiver"), registered.broadcastReceiver);
    }
    assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
  }

  @Test
  public void stopActionFromThePlayerAndFromTheNotificationEndsTheService() throws Exception {
    create();
    send(new Intent(RunningCheckService.SERVICE_ACTION_START_SERVICE));
    // Without the notification extra the stop counts as coming from the player.
    stopWith(() -> send(new Intent(STOP)));

    // A fresh service is built, because the first one has stopped.
    create();
    stopWith(() -> send(new Intent(STOP).putExtra("de.valdario.viewneo.service.SERVICE_STOP_NOTIFICATION", true)));

    assertEquals(Arrays.asList(StoppedFrom.Player, StoppedFrom.Notification), mStops);
  }

  @Test
  public void shutdownBroadcastEndsTheService() throws Exception {
    create();
    stopWith(() -> {
      app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
      // Idling delivers the broadcast to the receiver the service registered.
      shadowOf(Looper.getMainLooper()).idle();
    });

    assertEquals(Arrays.asList(StoppedFrom.Shutdown), mStops);
  }

  @Test
  public void lowMemoryRestartsByAlarmAndRunningLowHotReboots() throws Exception {
    RunningCheckService service = create();
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    // Pass 0 goes through onLowMemory, logged with level -1, and pass 1 through onTrimMemory with
    // TRIM_MEMORY_UI_HIDDEN; each must schedule a restart alarm.
    for (int counter = 0; counter < 2; counter++) {
      long now = System.currentTimeMillis();
      if (counter == 0) {
        service.onLowMemory();
      } else {
        service.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
      }
      int level = counter == 0 ? -1 : ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN;
      waitForLog(text(R.string.log_low_memory, level, counter), text(R.string.log_service_start_alarm_manager, counter));
      ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
      assertEquals(AlarmManager.RTC, alarm.type);
      // The delay grows with the counter: 5_000 ms on pass 0, 10_000 ms on pass 1.
      long delay = 5_000L * (counter + 1);
      // The trigger must lie between the time before the call plus the delay and the time after
      // the log plus the delay.
      assertTrue(alarm.triggerAtTime >= now + delay && alarm.triggerAtTime <= System.currentTimeMillis() + delay);
      Intent restart = shadowOf(alarm.operation).getSavedIntent();
      assertEquals(RunningCheckService.SERVICE_ACTION_START_SERVICE, restart.getAction());
      assertEquals(new ComponentName(app, RunningCheckService.class), restart.getComponent());
    }

    // TRIM_MEMORY_RUNNING_LOW on the third event, counter 2, hot-reboots instead of scheduling an
    // alarm.
    service.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);

    waitForLog(text(R.string.log_low_memory, ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW, 2), app.getString(R.string.log_device_hot_reboot));
    // getNextScheduledAlarm removes what it returns, so the two earlier alarms are gone and null
    // means no third was set.
    assertNull(alarms.getNextScheduledAlarm());
    assertEquals(Arrays.asList(HOT_REBOOT), newSuLines());
  }
}
