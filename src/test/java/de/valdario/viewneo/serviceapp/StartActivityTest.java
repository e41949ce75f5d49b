/*
 * Robolectric tests of launching StartActivity in three set-ups. Without the player installed it
 * shows a long toast. With the player installed it clears the reboot counter and the
 * reboot-after-deleting flag, starts RunningCheckService twice, first without an action and then
 * with the start action, and moves its task to the back. When RunningCheckService is already
 * listed as running it starts no service.
 */
package de.valdario.viewneo.serviceapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import de.valdario.viewneo.serviceapp.service.RunningCheckService;
import de.valdario.viewneo.serviceapp.services.ServiceProvider;
import de.valdario.viewneo.serviceapp.utilities.Preferences;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() throws Exception {
    // Without this, ServiceProvider and Preferences would keep instances and values left by an
    // earlier test.
    TestSupport.resetSingletons();
  }

  @Test
  public void launchWithoutPlayerShowsLongToast() {
    Robolectric.buildActivity(StartActivity.class).setup();

    assertEquals(app.getString(R.string.toast_player_not_installed), ShadowToast.getTextOfLatestToast());
    assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
  }

  @Test
  public void launchWithPlayerResetsRebootStateStartsWatchdogAndMovesToBack() {
    TestSupport.installPlayer(app);
    // Storage reads through ContextService, so it needs a context before Preferences is written.
    ServiceProvider.getContextService().setCurrentContext(app);
    // Non-default values, so the asserts after launch show that launching reset them.
    Preferences.getInstance().setRebootCounter(2);
    Preferences.getInstance().setRebootAfterDeleting(true);

    StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();

    assertNull(ShadowToast.getLatestToast());
    assertEquals(0, Preferences.getInstance().getRebootCounter());
    assertFalse(Preferences.getInstance().getRebootAfterDeleting());
    ComponentName service = new ComponentName(app, RunningCheckService.class);
    // getNextStartedService takes intents off in the order they were sent, so the plain start must
    // come first, the start action second, and the final null proves there is no third.
    Intent start = shadowOf(app).getNextStartedService();
    assertEquals(service, start.getComponent());
    assertNull(start.getAction());
    Intent startTimer = shadowOf(app).getNextStartedService();
    assertEquals(service, startTimer.getComponent());
    assertEquals(RunningCheckService.SERVICE_ACTION_START_SERVICE, startTimer.getAction());
    assertNull(shadowOf(app).getNextStartedService());
    assertTrue(shadowOf(activity).isTaskMovedToBack());
  }

  @Test
  public void launchWhileWatchdogRunsStartsNothing() {
    // The shadow ActivityManager reports this entry as running, matched by class name just as
    // isViewneoServiceRunning matches it.
    ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
    running.service = new ComponentName(app, RunningCheckService.class);
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

    Robolectric.buildActivity(StartActivity.class).setup();

    assertNull(shadowOf(app).getNextStartedService());
  }
}
