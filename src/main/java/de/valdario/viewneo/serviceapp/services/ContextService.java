package de.valdario.viewneo.serviceapp.services;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Holds the context that the running component registered last, and the system services read
 * through it.
 */
public class ContextService {
    private Context mCurrentContext;

    public void setCurrentContext(Context context) {
        mCurrentContext = context;
    }

    public Context getApplicationContext() {
        return mCurrentContext.getApplicationContext();
    }

    public ActivityManager getActivityManager() {
        return (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
    }

    public NotificationManager getNotificationManager() {
        return (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
