package de.valdario.viewneo.serviceapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import de.valdario.viewneo.serviceapp.service.RunningCheckService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric and does only Android's part: it launches StartActivity, hands
 * RunningCheckService each service intent the app sends, waits for the first check and prints the
 * toast, the notification's status text and the day's log lines. Not part of the test run; the
 * README gives the command that starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Robolectric.buildActivity(StartActivity.class).setup();

    ServiceController<RunningCheckService> service = null;
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      if (service == null) service = Robolectric.buildService(RunningCheckService.class, intent).create();
      service.withIntent(intent).startCommand(0, 0);
    }
    String check = String.format(app.getString(R.string.log_player_check), "", false);
    TestSupport.waitForLog(check);

    System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    for (String status : TestSupport.notificationStatuses(app)) System.out.println("Notification: " + status);
    System.out.println("Log " + TestSupport.logDir() + ":");
    for (String line : TestSupport.logLines()) System.out.println("  " + line);
  }
}
