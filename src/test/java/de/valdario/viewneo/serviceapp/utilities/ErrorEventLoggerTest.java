/*
 * Verifies that ErrorEventLogger, once started on the ServiceProvider bus, writes posted logging
 * events as timestamped text lines. It also checks that white-labelled builds log display names
 * for the player and for this app instead of their package names. setUp resets the singletons,
 * sets the context and starts the logger before any test posts events. The tests then use
 * waitForLog to wait for the expected text before making assertions.
 */
package de.valdario.viewneo.serviceapp.utilities;

import static de.valdario.viewneo.serviceapp.TestSupport.PLAYER;
import static de.valdario.viewneo.serviceapp.TestSupport.waitForLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import de.valdario.viewneo.serviceapp.R;
import de.valdario.viewneo.serviceapp.TestSupport;
import de.valdario.viewneo.serviceapp.events.logging.LowMemoryEvent;
import de.valdario.viewneo.serviceapp.events.logging.PlayerCheckEvent;
import de.valdario.viewneo.serviceapp.events.logging.ServiceStoppedEvent;
import de.valdario.viewneo.serviceapp.services.DeviceInfoService;
import de.valdario.viewneo.serviceapp.services.ServiceProvider;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorEventLoggerTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() throws Exception {
    TestSupport.resetSingletons();
    ServiceProvider.getContextService().setCurrentContext(app);
    // startLogging is called here so the logger is already listening before any test posts an
    // event.
    ErrorEventLogger.getInstance(ServiceProvider.getBus(), app, ServiceProvider.getFileSystemService(), ServiceProvider.getTimeService())
        .startLogging();
  }

  @Test
  public void eventsAppendTimestampedLinesToTheDaysFile() throws Exception {
    ServiceProvider.getBus().post(new LowMemoryEvent(15, 3));
    ServiceProvider.getBus().post(new ServiceStoppedEvent(ServiceStoppedEvent.StoppedFrom.Self));

    waitForLog("Low memory, level: 15, counter: 3", "Service stopped from: Self");
    List<String> lines = TestSupport.logLines();
    // Exactly two lines means each event produced one line and nothing else was written.
    assertEquals(2, lines.size());
    // The line must start with a yyyy/MM/dd-HH:mm:ss stamp, then ": ", then the event text.
    assertTrue(lines.get(0), lines.get(0).matches("\\d{4}/\\d{2}/\\d{2}-\\d{2}:\\d{2}:\\d{2}: Low memory, level: 15, counter: 3"));
  }

  @Test
  public void whiteLabelledBuildsLogThePlayerAndThisAppByDisplayName() throws Exception {
    // sDeviceInfoService is a private static field, so reflection replaces it, with null as the
    // target. The anonymous subclass forces isWhiteLabeled to true.
    Field deviceInfo = ServiceProvider.class.getDeclaredField("sDeviceInfoService");
    deviceInfo.setAccessible(true);
    deviceInfo.set(null, new DeviceInfoService(ServiceProvider.getContextService()) {
      @Override
      public boolean isWhiteLabeled() {
        return true;
      }
    });

    // PLAYER should be logged under the white-label player name, this app's package under
    // app_name_white, and any other package unchanged.
    ServiceProvider.getBus().post(new PlayerCheckEvent(PLAYER, true));
    ServiceProvider.getBus().post(new PlayerCheckEvent(app.getPackageName(), false));
    ServiceProvider.getBus().post(new PlayerCheckEvent("com.example.other", false));

    // log_player_check is used as a format string taking a name and the boolean check result.
    String check = app.getString(R.string.log_player_check);
    waitForLog(String.format(check, app.getString(R.string.log_player_app_package_name_white), true),
        String.format(check, app.getString(R.string.app_name_white), false),
        String.format(check, "com.example.other", false));
  }
}
