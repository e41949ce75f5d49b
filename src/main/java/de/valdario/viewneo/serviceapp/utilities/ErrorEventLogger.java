/*
 * Turns events from an EventBus into timestamped lines appended to one log file per day, and
 * removes daily files that have grown too old. A single shared instance is built by getInstance,
 * and startLogging must run before events are posted, since only registered subscribers receive
 * them. Each handler builds a message, mostly from string resources, and passes it to addLog.
 * addLog adds the time, and saveDataToLog picks today's file from the date. deleteOldLogFiles
 * reads that date back out of each file name, so naming and pruning share one date pattern.
 */
package de.valdario.viewneo.serviceapp.utilities;

import android.annotation.SuppressLint;
import android.content.Context;

import de.valdario.viewneo.serviceapp.R;
import de.valdario.viewneo.serviceapp.events.logging.DeviceHotRebootEvent;
import de.valdario.viewneo.serviceapp.events.logging.DeviceRebootEvent;
import de.valdario.viewneo.serviceapp.events.logging.LowMemoryEvent;
import de.valdario.viewneo.serviceapp.events.logging.PlayerAppRestartEvent;
import de.valdario.viewneo.serviceapp.events.logging.PlayerCheckEvent;
import de.valdario.viewneo.serviceapp.events.logging.ServicePausedEvent;
import de.valdario.viewneo.serviceapp.events.logging.ServiceResumedEvent;
import de.valdario.viewneo.serviceapp.events.logging.ServiceStartAlarmManagerEvent;
import de.valdario.viewneo.serviceapp.events.logging.ServiceStartedEvent;
import de.valdario.viewneo.serviceapp.events.logging.ServiceStoppedEvent;
import de.valdario.viewneo.serviceapp.services.DeviceInfoService;
import de.valdario.viewneo.serviceapp.services.FileSystemService;
import de.valdario.viewneo.serviceapp.services.ServiceProvider;
import de.valdario.viewneo.serviceapp.services.TimeService;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;

public class ErrorEventLogger {
    private static final String TAG = ErrorEventLogger.class.getSimpleName();

    /**
     * Used both to name files and to parse names back in deleteOldLogFiles, so changing it makes
     * existing files fail to parse, and the catch there then deletes them.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd";
    @SuppressLint("all")
    private static ErrorEventLogger sInstance = null;
    private final EventBus mBus;
    private final Context mContext;
    private final FileSystemService mFileSystemService;
    private final TimeService mTimeService;

    private ErrorEventLogger(EventBus bus, Context context, FileSystemService fileSystemService, TimeService timeService) {
        mBus = bus;
        mContext = context;
        mFileSystemService = fileSystemService;
        mTimeService = timeService;
    }

    /**
     * Only the first call's arguments are kept; later calls return that instance and ignore what
     * they pass.
     */
    public static ErrorEventLogger getInstance(EventBus bus, Context context, FileSystemService fileSystemService, TimeService timeService) {
        if (sInstance == null) {
            sInstance = new ErrorEventLogger(bus, context, fileSystemService, timeService);
        }
        return sInstance;
    }

    /**
     * EventBus throws if the same subscriber is registered a second time, so call this once per
     * stopLogging.
     */
    public void startLogging() {
        mBus.register(this);
    }

    public void stopLogging() {
        mBus.unregister(this);
    }

    /**
     * With BACKGROUND mode, events posted from the main thread are handled on a background thread,
     * so the file writes in addLog stay off the main thread; events posted from other threads run
     * on the posting thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onDeviceReboot(DeviceRebootEvent event) {
        addLog(R.string.log_device_reboot);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onDeviceHotReboot(DeviceHotRebootEvent event) {
        addLog(R.string.log_device_hot_reboot);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onServiceStartAlarmManager(ServiceStartAlarmManagerEvent event) {
        addLog(String.format(mContext.getString(R.string.log_service_start_alarm_manager), event.counter));
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onLowMemory(LowMemoryEvent event) {
        addLog(String.format(mContext.getString(R.string.log_low_memory), event.level, event.counter));
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onPlayerAppRestart(PlayerAppRestartEvent event) {
        addLog(R.string.log_player_app_restart);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onPlayerCheck(PlayerCheckEvent event) {
        DeviceInfoService deviceInfoService = ServiceProvider.getDeviceInfoService();
        String status = String.valueOf(event.status);
        String appName = event.foregroundAppName;

        // The package name is swapped for a display name only on white-labeled devices; otherwise
        // the raw foreground package name is logged.
        if (deviceInfoService.isWhiteLabeled()) {
            if (event.foregroundAppName.equals(deviceInfoService.getViewneoPlayerPackageName())) {
                appName = mContext.getString(R.string.log_player_app_package_name_white);
            } else if (event.foregroundAppName.equals(deviceInfoService.getAppPackageName())) {
                appName = mContext.getString(R.string.app_name_white);
            }
        }

        addLog(String.format(mContext.getString(R.string.log_player_check), appName, status));
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onServicePaused(ServicePausedEvent event) {
        addLog(R.string.log_service_paused);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onServiceResumed(ServiceResumedEvent event) {
        addLog(R.string.log_service_resumed);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onServiceStarted(ServiceStartedEvent event) {
        // Two separate lines, each with its own timestamp; the dashes mark where a new service
        // start begins in the day's file.
        addLog("-----");
        addLog(R.string.log_service_started);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onServiceStopped(ServiceStoppedEvent event) {
        addLog(String.format(mContext.getString(R.string.log_service_stopped), String.valueOf(event.from)));
    }

    private void addLog(int messageResId) {
        addLog(mContext.getString(messageResId));
    }

    private void addLog(String message) {
        // Each line reads "<yyyy/MM/dd-HH:mm:ss>: <message>", using the time service's current
        // system time.
        String dateTime = mTimeService.getCurrentSystemDateTimeFormatted("yyyy/MM/dd-HH:mm:ss");
        saveDataToLog(dateTime + ": " + message);
    }

    private void saveDataToLog(String data) {
        // Today's date in DATE_TIME_FORMAT plus the suffix "d.log" gives one file per calendar
        // day. Every line written on that day goes to the same file.
        String logFileName = mTimeService.getCurrentSystemDateTimeFormatted(DATE_TIME_FORMAT) + "d.log";
        File logFile = new File(mFileSystemService.getLogDir(), logFileName);

        mFileSystemService.writeToFile(logFile, data + "\n", true);
    }

    public void deleteOldLogFiles() {
        File logDir = mFileSystemService.getLogDir();
        // listFiles returns null when the directory is missing or cannot be read, and then nothing
        // is pruned.
        File[] listOfFiles = logDir.listFiles();

        if (listOfFiles == null) {
            return;
        }

        for (File file : listOfFiles) {
            try {
                // Stripping the suffix leaves the date part that saveDataToLog wrote; any name
                // that is not in that form fails to parse below.
                String rawText = file.getName().replace("d.log", "");
                LocalDateTime localDateTime = mTimeService.getLocalDateTime(rawText, DATE_TIME_FORMAT);
                // The age is measured from local midnight of the file's date up to now. A file
                // from day D checked at 10:00 on D+3 is 3 days 10 hours old, so getStandardDays
                // gives 3 and the file is deleted; at 23:59 on D+2 it gives 2 and the file is
                // kept.
                Duration duration = new Duration(localDateTime.toDateTime(), LocalDateTime.now()
                        .toDateTime());

                Logger.i(TAG, file.getName() + " is " + duration.getStandardDays() + " days old");

                if (duration.getStandardDays() > 2) {
                    mFileSystemService.deleteRecursive(file);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mFileSystemService.deleteRecursive(file);
            }
        }
    }
}
