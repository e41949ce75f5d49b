/*
 * Launch activity that registers itself as the current context and checks whether the player app
 * is installed. If the player is missing it shows a long toast; otherwise it clears the stored
 * reboot counter and the reboot-after-deleting flag. On every resume it starts the foreground
 * checker and sends its task to the back, so the activity does not stay visible.
 */
package de.valdario.viewneo.serviceapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import de.valdario.viewneo.serviceapp.services.ContextService;
import de.valdario.viewneo.serviceapp.services.DeviceInfoService;
import de.valdario.viewneo.serviceapp.services.ServiceProvider;
import de.valdario.viewneo.serviceapp.utilities.ForegroundChecker;
import de.valdario.viewneo.serviceapp.utilities.Preferences;

public class StartActivity extends Activity {
  @SuppressWarnings("unused")
  private static final String TAG = StartActivity.class.getSimpleName();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Hide Title Bar
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    ContextService contextService = ServiceProvider.getContextService();
    contextService.setCurrentContext(this);

    Preferences preferences = Preferences.getInstance();
    DeviceInfoService deviceInfoService = ServiceProvider.getDeviceInfoService();
    if (!deviceInfoService.isViewneoPlayerInstalled()) {
      showLongToast(R.string.toast_player_not_installed);
    } else {
      // RunningCheckService reads this stored counter in onCreate, so a manual launch restarts
      // reboot counting from zero.
      preferences.setRebootCounter(0);
      preferences.setRebootAfterDeleting(false);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Runs on every resume, not only the first, with this activity as context.
    ForegroundChecker.getInstance(this).start();
    // Hide our activity
    try {
      // true moves the task back even if this activity is not its root; a failure is only printed.
      moveTaskToBack(true);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void showLongToast(int messageId) {
    Toast.makeText(this, getString(messageId), Toast.LENGTH_LONG).show();
  }

}
