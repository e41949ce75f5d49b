/*
 * Tests call resetSingletons first, so ServiceProvider and the other singletons start empty, then
 * drive the app and read its effects back through these helpers: the day's log file, matched after
 * each line's timestamp, the status text inflated from each shown notification's own view, and the
 * command lines recorded in the file that SU_LOG names. Timer and bus work finishes on other
 * threads, so log checks go through waitFor, which polls until the condition holds or ten seconds
 * pass.
 */
package de.valdario.viewneo.serviceapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.valdario.viewneo.serviceapp.services.ServiceProvider;
import de.valdario.viewneo.serviceapp.services.shell.commands.SystemCommands;
import de.valdario.viewneo.serviceapp.utilities.ErrorEventLogger;
import de.valdario.viewneo.serviceapp.utilities.ForegroundChecker;
import de.valdario.viewneo.serviceapp.utilities.Preferences;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.joda.time.LocalDate;

/**
 * What the tests share: fresh singletons, the day's log, the lines the stand-in su recorded, and
 * waiting for work that the timer and EventBus do on their own threads.
 */
public final class TestSupport {
  /**
   * Equal to the player package name that DeviceInfoService checks, so a package installed under
   * it counts as the player.
   */
  public static final String PLAYER = "de.valdario.viewneo.player";

  private TestSupport() {}

  /** Robolectric keeps static fields from test to test, so each test starts with new singletons. */
  public static void resetSingletons() throws ReflectiveOperationException {
    Class<?>[] types = {ServiceProvider.class, ForegroundChecker.class, Preferences.class, ErrorEventLogger.class, SystemCommands.class};
    for (Class<?> type : types) {
      for (Field field : type.getDeclaredFields()) {
        // Final statics are skipped, since Field.set refuses them; setting the rest to null makes
        // the next getter call build a new instance.
        if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
          field.setAccessible(true);
          field.set(null, null);
        }
      }
    }
  }

  /** Installs the player with a launcher activity, which is what the relaunch starts. */
  public static ComponentName installPlayer(Context context) {
    ComponentName launcher = new ComponentName(PLAYER, PLAYER + ".MainActivity");
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    // The activity plus a MAIN/LAUNCHER filter let the package manager resolve a launch intent for
    // the player; StartActivityTest relies on this to make the player count as installed.
    shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
    shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    return launcher;
  }

  /** The status text that each shown notification's own view holds. */
  public static List<String> notificationStatuses(Context context) {
    List<String> statuses = new ArrayList<>();
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    for (Notification notification : shadowOf(manager).getAllNotifications()) {
      // contentView is a RemoteViews; apply inflates it into a real view tree under a throwaway
      // parent so the TextView can be read.
      TextView status = notification.contentView.apply(context, new FrameLayout(context)).findViewById(R.id.notification_status);
      statuses.add(status.getText().toString());
    }
    return statuses;
  }

  public static File logDir() {
    return ServiceProvider.getFileSystemService().getLogDir();
  }

  public static List<String> logLines() throws IOException {
    // The name is the date as yyyy-MM-dd followed by "d.log"; a missing file gives an empty list,
    // so logged returns false instead of failing.
    File file = new File(logDir(), LocalDate.now().toString("yyyy-MM-dd") + "d.log");
    return file.exists() ? Files.readAllLines(file.toPath()) : Collections.<String>emptyList();
  }

  public static boolean logged(String message) {
    try {
      for (String line : logLines()) {
        // The prefix "yyyy/MM/dd-HH:mm:ss: " is 19 timestamp characters plus a colon and a space,
        // 21 in all, so substring(21) is the message, and it must equal the whole message, not
        // merely contain it.
        if (line.matches("\\d{4}/\\d{2}/\\d{2}-\\d{2}:\\d{2}:\\d{2}: .*") && line.substring(21).equals(message)) return true;
      }
      return false;
    } catch (IOException e) {
      throw new AssertionError(e);
    }
  }

  public static void waitForLog(String... messages) throws InterruptedException {
    // Each message gets its own ten-second limit; the order given need not match the file's order,
    // since logged rescans the whole file each time.
    for (String message : messages) waitFor("log line " + message, () -> logged(message));
  }

  public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
    // The condition is tested before any sleep, so one that already holds returns at once;
    // otherwise it is polled every 20 ms until the 10_000 ms deadline.
    long end = System.currentTimeMillis() + 10_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
      Thread.sleep(20);
    }
  }

  /** The command lines that stubs/su recorded so far. */
  public static List<String> suLines() throws IOException {
    // The path comes from the SU_LOG environment variable, so tests that read su lines need it
    // set.
    File file = new File(System.getenv("SU_LOG"));
    return file.exists() ? Files.readAllLines(file.toPath()) : Collections.<String>emptyList();
  }
}
