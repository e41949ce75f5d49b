/*
 * Checks that a boot-completed broadcast, delivered to the manifest-registered receiver, makes the
 * app start RunningCheckService twice, first plainly and then with the start action.
 */
package de.valdario.viewneo.serviceapp.broadcastReceiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import de.valdario.viewneo.serviceapp.TestSupport;
import de.valdario.viewneo.serviceapp.service.RunningCheckService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootBroadcastReceiverTest {
  @Test
  public void bootCompletedStartsTheWatchdog() throws Exception {
    TestSupport.resetSingletons();
    Application app = RuntimeEnvironment.getApplication();

    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    // sendBroadcast only queues delivery; idling the main looper runs onReceive before the started
    // services are read.
    shadowOf(Looper.getMainLooper()).idle();

    ComponentName service = new ComponentName(app, RunningCheckService.class);
    // Only the component of the first start is checked; the second must also carry the start
    // action.
    assertEquals(service, shadowOf(app).getNextStartedService().getComponent());
    Intent startTimer = shadowOf(app).getNextStartedService();
    assertEquals(service, startTimer.getComponent());
    assertEquals(RunningCheckService.SERVICE_ACTION_START_SERVICE, startTimer.getAction());
  }
}
