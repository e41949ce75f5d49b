/*
 * Long-running watchdog that, once started by an intent, checks every 30 seconds whether the
 * player app is in the foreground and relaunches it if not. After two relaunches, the third
 * consecutive failure triggers a hot reboot instead. Start, pause, resume and stop arrive as
 * intent actions in onStartCommand, while the check runs on a Timer thread that reads the shared
 * volatile pause and destroyed flags. Each state change posts a logging event on the bus and
 * refreshes one ongoing notification whose click sends the stop action. Memory pressure either hot
 * reboots or schedules a delayed restart through AlarmManager. A shutdown broadcast or the stop
 * command tears everything down and kills the process.
 */
package de.valdario.viewneo.serviceapp.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.DrawableRes;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import de.valdario.viewneo.serviceapp.R;
import de.valdario.viewneo.serviceapp.broadcastReceiver.ObservableBroadcastReceiver;
import de.valdario.viewneo.serviceapp.events.logging.DeviceHotRebootEvent;
import de.valdario.viewneo.serviceapp.events.logging.LowMemoryEvent;
import de.valdario.viewneo.serviceapp.events.logging.PlayerAppRestartEvent;
import de.valdario.viewneo.serviceapp.events.logging.PlayerCheckEvent;
import de.valdario.viewneo.serviceapp.events.logging.ServicePausedEvent;
import de.valdario.viewneo.serviceapp.events.logging.ServiceResumedEvent;
import de.valdario.viewneo.serviceapp.events.logging.ServiceStartAlarmManagerEvent;
import de.valdario.viewneo.serviceapp.events.logging.ServiceStartedEvent;
import de.valdario.viewneo.serviceapp.events.logging.ServiceStoppedEvent;
import de.valdario.viewneo.serviceapp.services.ContextService;
import de.valdario.viewneo.serviceapp.services.DeviceInfoService;
import de.valdario.viewneo.serviceapp.services.ServiceProvider;
import de.valdario.viewneo.serviceapp.services.shell.commands.SystemCommands;
import de.valdario.viewneo.serviceapp.utilities.ErrorEventLogger;
import de.valdario.viewneo.serviceapp.utilities.Logger;
import de.valdario.viewneo.serviceapp.utilities.Preferences;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class RunningCheckService extends Service implements ObservableBroadcastReceiver.ReceiveListener {
  private static final String TAG = RunningCheckService.class.getSimpleName();

  /**
   * The only public action; restartChecking also uses it for the alarm restart.
   */
  public static final String SERVICE_ACTION_START_SERVICE = "de.valdario.viewneo.service.ACTION_START_TIMER_IN_SERVICE";
  private static final String SERVICE_ACTION_PAUSE_SERVICE = "de.valdario.viewneo.service.ACTION_PAUSE_TIMER_IN_SERVICE";
  private static final String SERVICE_ACTION_RESUME_SERVICE = "de.valdario.viewneo.service.ACTION_RESUME_TIMER_IN_SERVICE";
  private static final String SERVICE_ACTION_STOP_SERVICE = "de.valdario.viewneo.service.ACTION_STOP_TIMER_IN_SERVICE";
  /**
   * Boolean extra set to true on the launch intent sent to the player.
   */
  private static final String SERVICE_START_PLAYER = "de.valdario.viewneo.service.SERVICE_START_PLAYER";
  /**
   * Boolean extra on the stop intent; true reports the stop as from the notification, and a
   * missing extra reports it as from the player.
   */
  private static final String SERVICE_STOP_NOTIFICATION = "de.valdario.viewneo.service.SERVICE_STOP_NOTIFICATION";

  /**
   * Listens for ACTION_SHUTDOWN; this service is its only listener and checks receiver identity in
   * onReceive.
   */
  private final ObservableBroadcastReceiver mShutdownReceiver = new ObservableBroadcastReceiver();
  private final IntentFilter mShutdownFilter = new IntentFilter(Intent.ACTION_SHUTDOWN);

  private DeviceInfoService mDeviceInfoService;

  /**
   * One Timer for the whole instance; once cancelled it cannot schedule again, and scheduling the
   * same TimerTask twice throws IllegalStateException.
   */
  private final Timer mTimer = new Timer();
  private ActivityManager mActivityManager;
  private NotificationManager mNotificationManager;

  private SystemCommands mSystemCommands;
  private ErrorEventLogger mErrorEventLogger;
  /**
   * Consecutive failed checks; any successful check resets it to 0.
   */
  private int mStartPlayerCounter = 0;
  /**
   * Loaded from preferences in onCreate; a successful check stores 0 back.
   */
  private int mRebootCounter;

  // Set by commands on the main thread and read by the timer thread.
  private volatile boolean mIsPaused = false;
  /**
   * Once true, the next timer run ends the process instead of checking.
   */
  private volatile boolean mIsDestroyed = false;

  private EventBus mBus;

  /**
   * Counts alarm restarts caused by memory pressure and multiplies the 5 second delay; nothing
   * here resets it, so it grows for the life of the process.
   */
  private long mCounterForRestartCheckingByLowMemory;

  /**
   * A fixed id, so every notify replaces the single notification and cancel removes it.
   */
  private final static int NOTIFICATION_ID = 0xABCDEF;

  @Override
  public void onCreate() {
    super.onCreate();

    ContextService contextService = ServiceProvider.getContextService();
    // The application context, not the service itself, becomes the current context for the shared
    // services fetched below.
    contextService.setCurrentContext(getApplicationContext());

    mDeviceInfoService = ServiceProvider.getDeviceInfoService();

    mBus = ServiceProvider.getBus();
    mErrorEventLogger = ErrorEventLogger.getInstance(
        ServiceProvider.getBus(),
        ServiceProvider.getContextService().getApplicationContext(),
        ServiceProvider.getFileSystemService(),
        ServiceProvider.getTimeService()
    );
    // Logging starts here; killService stops it, but onDestroy does not.
    mErrorEventLogger.startLogging();
    mActivityManager = contextService.getActivityManager();
    mNotificationManager = contextService.getNotificationManager();
    mSystemCommands = SystemCommands.getInstance();

    mRebootCounter = Preferences.getInstance().getRebootCounter();

    registerShutdownReceiver();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      Logger.i(TAG, intent.toString());
      String action = intent.getAction();
      // Cleared for every non-null intent; only the stop case sets it again within the same call.
      mIsDestroyed = false;
      // A null intent, which a sticky restart can deliver, skips the whole switch, and so does an
      // intent without an action, so checks begin only after a start action.
      if (action == null) return Service.START_STICKY;
      switch (action) {
        case SERVICE_ACTION_START_SERVICE:
          Logger.i(TAG, "START RUN");
          mBus.post(new ServiceStartedEvent());
          // Use timer to ask often if viewneo Player is the on top.
          try {
            // The period is 30 seconds. A second start on the same instance throws because the
            // task is already scheduled. That exception is ignored, so a repeated start only
            // re-posts the event and the notification.
            mTimer.schedule(mCheckTask, 250, 30_000); // run first after 0.25 seconds
          } catch (Exception ignored) {
          }
          mNotificationManager.notify(NOTIFICATION_ID, createNotification(R.string.notification_status_started));
          break;
        case SERVICE_ACTION_PAUSE_SERVICE:
          Logger.i(TAG, "PAUSE RUN");
          // The timer keeps firing while paused; each run simply skips the check.
          mIsPaused = true;
          mBus.post(new ServicePausedEvent());
          mNotificationManager.notify(NOTIFICATION_ID, createNotification(R.string.notification_status_paused));
          break;
        case SERVICE_ACTION_RESUME_SERVICE:
          Logger.i(TAG, "RESUME RUN");
          mIsPaused = false;
          mBus.post(new ServiceResumedEvent());
          mNotificationManager.notify(NOTIFICATION_ID, createNotification(R.string.notification_status_resumed));
          // Old log files are pruned each time checking resumes.
          mErrorEventLogger.deleteOldLogFiles();
          break;
        case SERVICE_ACTION_STOP_SERVICE:
          Logger.i(TAG, "STOP RUN");
          mIsDestroyed = true;
          boolean fromNotification = intent.getBooleanExtra(SERVICE_STOP_NOTIFICATION, false);
          mBus.post(
              new ServiceStoppedEvent(fromNotification ? ServiceStoppedEvent.StoppedFrom.Notification : ServiceStoppedEvent.StoppedFrom.Player)
          );
          // killService kills this process, so this case does not return normally.
          killService();
          break;
      }
    }
    // START_STICKY on every path that returns, so the system may recreate the service, which then
    // sits idle until a start action arrives.
    return Service.START_STICKY;
  }

  @Override
  public void onDestroy() {
    Logger.d(TAG, "onDestroy() called");
    // Reached when another component or the system stops the service, as killService ends the
    // process first. The process lives on, so end the checks, the receiver and the notification.
    mTimer.cancel();
    unregisterShutdownReceiver();
    mNotificationManager.cancel(NOTIFICATION_ID);
    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    Logger.e(TAG, "onLowMemory() called with: ");
    // -1 is below every trim level, so low memory always takes the alarm path.
    restartChecking(-1);
    super.onLowMemory();
  }

  @Override
  public void onTrimMemory(int level) {
    Logger.e(TAG, "onTrimMemory() called with: level = [" + level + "]");
    restartChecking(level);
    // restartChecking gets the real level, but the superclass always gets TRIM_MEMORY_COMPLETE.
    super.onTrimMemory(TRIM_MEMORY_COMPLETE);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Not bindable; the service is driven only by start intents.
    return null;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    Logger.e(TAG, "onTaskRemoved() called with: rootIntent = [" + rootIntent + "]");
    super.onTaskRemoved(rootIntent);
  }


  private void restartChecking(int level) {
    Logger.e(TAG, "restartChecking: level: " + level + " counter: " + mCounterForRestartCheckingByLowMemory);
    // The event carries the counter before this call's increment, the same value the alarm event
    // below reports.
    mBus.post(new LowMemoryEvent(level, mCounterForRestartCheckingByLowMemory));
    // Hot reboot happens only above Lollipop and for levels strictly between
    // TRIM_MEMORY_RUNNING_MODERATE and TRIM_MEMORY_UI_HIDDEN, that is TRIM_MEMORY_RUNNING_LOW and
    // TRIM_MEMORY_RUNNING_CRITICAL. Every other level takes the alarm path.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP && level > TRIM_MEMORY_RUNNING_MODERATE && level < TRIM_MEMORY_UI_HIDDEN) {
      mBus.post(new DeviceHotRebootEvent());
      mSystemCommands.doHotReboot();
    } else {
      // Restart the service later via alarm manager, with a growing delay.
      mBus.post(new ServiceStartAlarmManagerEvent(mCounterForRestartCheckingByLowMemory));
      // An explicit component plus the start action, so delivery runs the start case of
      // onStartCommand; in a still-running instance the repeated schedule is ignored, as noted
      // there.
      ComponentName componentName = new ComponentName(this, RunningCheckService.class);
      Intent serviceIntent = new Intent(SERVICE_ACTION_START_SERVICE);
      serviceIntent.setComponent(componentName);
      // FLAG_ONE_SHOT with request code 0, so the pending intent can be sent only once.
      PendingIntent servicePendingIntent = PendingIntent.getService(this, 0, serviceIntent, PendingIntent.FLAG_ONE_SHOT);
      AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
      mCounterForRestartCheckingByLowMemory++;
      // The counter is incremented before use: the first alarm fires 5 s out, the second 10 s, the
      // third 15 s. An RTC alarm does not wake a sleeping device.
      alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 5_000 * mCounterForRestartCheckingByLowMemory, servicePendingIntent);
    }
  }

  /**
   * Runs on the Timer thread every 30 s after a 250 ms first delay; after onCreate, the counters
   * it changes are written only on this thread.
   */
  private final TimerTask mCheckTask = new TimerTask() {
    // The failure count at which relaunching stops: failures 1 and 2 relaunch the player, and
    // failure 3 hot reboots.
    private final int MAX_COUNT_OF_PLAYER_STARTS = 3;

    @Override
    public void run() {
      // A leftover stop request ends the process from the timer thread and is reported as stopped
      // by Self.
      if (mIsDestroyed) {
        mBus.post(new ServiceStoppedEvent(ServiceStoppedEvent.StoppedFrom.Self));
        killService();
      } else if (!mIsPaused) {
        boolean isPlayerOnTop = mDeviceInfoService.isViewneoPlayerAppOnTop();
        mBus.post(new PlayerCheckEvent(mDeviceInfoService.getForegroundAppPackageName(), isPlayerOnTop));
        if (isPlayerOnTop) {
          // Everything is fine!
          Logger.i(TAG, "Check OK");
          mStartPlayerCounter = 0;
          mRebootCounter = 0;
          // Persisting 0 keeps the stored counter in step after a healthy check.
          Preferences.getInstance().setRebootCounter(mRebootCounter);
        } else {
          // Restart viewneo Player
          Logger.w(TAG, "Check NOT OK");
          mBus.post(new PlayerAppRestartEvent());
          try {
            String playerPackageName = mDeviceInfoService.getViewneoPlayerPackageName();
            // Kills the player's background processes and stops it through the system command
            // helper before relaunching, so the launch starts it anew.
            mActivityManager.killBackgroundProcesses(playerPackageName);
            mSystemCommands.stopApplication(playerPackageName);
            if (++mStartPlayerCounter >= MAX_COUNT_OF_PLAYER_STARTS) {
              // Player could not be started after max count of trying - do hot reboot
              mBus.post(new DeviceHotRebootEvent());
              // The counter is not reset here, so every later failed check reboots again until one
              // check succeeds.
              mSystemCommands.doHotReboot();
            } else {
              Intent intent = getPlayerIntent();
              // Null when the player is not installed or has no launch intent; this run then does
              // nothing more, and the next run counts another failure.
              if (intent != null) {
                // NEW_TASK is required to start an activity from a service, and CLEAR_TASK drops
                // the player's old task so it opens from its launch activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra(SERVICE_START_PLAYER, true);

                startActivity(intent);
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
    }
  };

  /**
   * Scans the installed applications for the player package and returns its launch intent, or null
   * when no application matches.
   */
  private Intent getPlayerIntent() {
    PackageManager pm = getPackageManager();
    List<ApplicationInfo> applications = pm.getInstalledApplications(PackageManager.GET_META_DATA);

    for (ApplicationInfo app : applications) {
      String playerPackageName = mDeviceInfoService.getViewneoPlayerPackageName();
      if (app.packageName.equals(playerPackageName)) {
        return pm.getLaunchIntentForPackage(app.packageName);
      }
    }
    return null;
  }

  private Notification createNotification(int statusId) {
    @DrawableRes int drawableId = R.mipmap.ic_launcher_no_label;
    final boolean isWhiteLabel = mDeviceInfoService.isWhiteLabeled();
    RemoteViews notificationContentView = new RemoteViews(getPackageName(), R.layout.notification);
    // The image inside the layout is the no-label mipmap when white-labeled, else the launcher
    // mipmap.
    notificationContentView.setImageViewResource(R.id.notification_icon_image, isWhiteLabel ? R.mipmap.ic_launcher_no_label : R.mipmap.ic_launcher);
    // A statusId of 0 or less leaves the layout's own status text; every caller here passes a
    // string resource id.
    if (statusId > 0) {
      // notification_status is used as a format string, with the status text as its argument.
      String status = String.format(getString(R.string.notification_status), getString(statusId));
      notificationContentView.setTextViewText(R.id.notification_status, status);
    }
    // Clicking the notification stops the service.
    ComponentName stopComponentName = new ComponentName(this, RunningCheckService.class);
    Intent stopIntent = new Intent(SERVICE_ACTION_STOP_SERVICE);
    stopIntent.putExtra(SERVICE_STOP_NOTIFICATION, true);
    stopIntent.setComponent(stopComponentName);
    // With flags 0, an existing matching pending intent is reused; it carries the same true extra
    // each time.
    PendingIntent stopPendingIntent = PendingIntent.getService(this, 0, stopIntent, 0);
    notificationContentView.setOnClickPendingIntent(R.id.notification_container, stopPendingIntent);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
    builder.setContent(notificationContentView);
    // From Lollipop on, the small icon is always R.drawable.icon. Earlier versions keep the
    // no-label mipmap when white-labeled, and use the launcher mipmap otherwise.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      drawableId = R.drawable.icon;
    } else if (!isWhiteLabel) {
      drawableId = R.mipmap.ic_launcher;
    }
    builder.setSmallIcon(drawableId);
    // Ongoing, so the user cannot swipe it away; only killService and onDestroy cancel it.
    builder.setOngoing(true);
    builder.setTicker(getString(isWhiteLabel ? R.string.notification_ticker_white : R.string.notification_ticker));

    return builder.build();
  }

  /**
   * Cancel all tasks and receivers
   */
  private void killService() {
    // Cleanup comes first because nothing after killProcess runs: logging, the timer, the receiver
    // and the notification are released, then the service stops and the process dies.
    mErrorEventLogger.stopLogging();
    try {
      // Cancelling an already-cancelled Timer has no effect; the try only guards this call.
      mTimer.cancel();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Also called from onDestroy; unregisterReceiver throws IllegalArgumentException for a
    // receiver that is not registered.
    unregisterShutdownReceiver();
    // Clear notification bar.
    mNotificationManager.cancel(NOTIFICATION_ID);
    stopSelf();
    android.os.Process.killProcess(android.os.Process.myPid());
    System.exit(0);
  }

  private void registerShutdownReceiver() {
    mShutdownReceiver.addReceiveListener(this);
    // Registered once, in onCreate; only killService and onDestroy unregister it.
    registerReceiver(mShutdownReceiver, mShutdownFilter);
  }

  private void unregisterShutdownReceiver() {
    // The listener is removed before the receiver is unregistered.
    mShutdownReceiver.removeReceiveListener(this);
    unregisterReceiver(mShutdownReceiver);
  }

  @Override
  public void onReceive(ObservableBroadcastReceiver receiver, Intent intent) {
    // Compared against this service's own receiver; ObservableBroadcastReceiver does not override
    // equals, so this is an identity check.
    if (receiver.equals(mShutdownReceiver)) {
      // Device shutdown ends the service and the process the same way the stop command does.
      mBus.post(new ServiceStoppedEvent(ServiceStoppedEvent.StoppedFrom.Shutdown));
      killService();
    }
  }
}
