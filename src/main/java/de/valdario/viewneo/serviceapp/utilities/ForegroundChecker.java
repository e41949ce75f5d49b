/*
 * Starts RunningCheckService, but only when the device info service reports that the viewneo
 * service is not running. It first starts the service directly, then sends it a one-shot
 * PendingIntent that carries the start action. Both steps are wrapped so that any failure is
 * printed and swallowed, and start never throws. The single instance keeps the first Context it
 * was given.
 */
package de.valdario.viewneo.serviceapp.utilities;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import de.valdario.viewneo.serviceapp.service.RunningCheckService;
import de.valdario.viewneo.serviceapp.services.ServiceProvider;

public class ForegroundChecker {
    private static final String TAG = ForegroundChecker.class.getSimpleName();

    @SuppressLint("all")
    private static ForegroundChecker sInstance = null;
    private final Context mContext;

    private ForegroundChecker(Context context) {
        mContext = context;
    }

    public static ForegroundChecker getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ForegroundChecker(context);
        }
        return sInstance;
    }

    public void start() {
        Intent runningCheckServiceIntent = new Intent(mContext, RunningCheckService.class);

        // Start the running check service only if the viewneo service is not running
        if (!ServiceProvider.getDeviceInfoService().isViewneoServiceRunning()) {
            try {
                mContext.startService(runningCheckServiceIntent);

                // An explicit component makes the action intent resolve only to
                // RunningCheckService in this app.
                ComponentName service = new ComponentName(mContext, RunningCheckService.class);
                Intent intentStartTimerInService = new Intent(RunningCheckService.SERVICE_ACTION_START_SERVICE);

                intentStartTimerInService.setComponent(service);

                // FLAG_ONE_SHOT means this PendingIntent can be sent only once and is cancelled
                // after use. Request code 0 is the same on every call.
                PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, intentStartTimerInService, PendingIntent.FLAG_ONE_SHOT);

                try {
                    // Sending fails with CanceledException if the PendingIntent can no longer be
                    // sent; that is only printed.
                    pendingIntent.send(mContext, 0, intentStartTimerInService);
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
