/*
 * Answers questions about the device through the shared ContextService: whether the player package
 * is installed, which package owns the most recent task's top activity and so whether the player
 * is in front, this app's package name, and whether RunningCheckService is among the running
 * services. Every query that reaches the device reads the context ContextService holds at call
 * time, so setCurrentContext must have run before them. The player's package name and the
 * white-label switch are fixed values.
 */
package de.valdario.viewneo.serviceapp.services;

import android.app.ActivityManager;
import android.content.pm.PackageManager;

import de.valdario.viewneo.serviceapp.BuildConfig;
import de.valdario.viewneo.serviceapp.service.RunningCheckService;

import java.util.List;

/**
 * What the device reports about the player, this app and the running tasks and services.
 */
public class DeviceInfoService {
    /**
     * One name serves the install check, the on-top check and getViewneoPlayerPackageName.
     */
    private static final String VIEWNEO_PLAYER_PACKAGE_NAME = "de.valdario.viewneo.player";
    private final ContextService mContextService;

    public DeviceInfoService(ContextService contextService) {
        mContextService = contextService;
    }

    public boolean isViewneoPlayerInstalled() {
        try {
            // Flags 0 ask for no extra details; the call matters only for whether it throws
            // NameNotFoundException, which means no package of that name is present.
            mContextService.getApplicationContext().getPackageManager().getPackageInfo(VIEWNEO_PLAYER_PACKAGE_NAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isViewneoPlayerAppOnTop() {
        return VIEWNEO_PLAYER_PACKAGE_NAME.equals(getForegroundAppPackageName());
    }

    /**
     * The package of the top task's top activity, or "" when there is none.
     */
    public String getForegroundAppPackageName() {
        // Only one task, the most recent, is asked for.
        List<ActivityManager.RunningTaskInfo> tasks = mContextService.getActivityManager().getRunningTasks(1);
        // A null list, an empty list or a task without a top activity all give "", which never
        // equals the player name, so isViewneoPlayerAppOnTop is false in those cases.
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
            return "";
        }
        return tasks.get(0).topActivity.getPackageName();
    }

    public String getViewneoPlayerPackageName() {
        return VIEWNEO_PLAYER_PACKAGE_NAME;
    }

    public String getAppPackageName() {
        return mContextService.getApplicationContext().getPackageName();
    }

    public boolean isWhiteLabeled() {
        return BuildConfig.WHITE_LABEL;
    }

    /**
     * Whether RunningCheckService is among the running services.
     */
    public boolean isViewneoServiceRunning() {
        // Integer.MAX_VALUE asks for every running service, and the match is on the class name
        // alone, not on the package.
        for (ActivityManager.RunningServiceInfo info : mContextService.getActivityManager().getRunningServices(Integer.MAX_VALUE)) {
            if (RunningCheckService.class.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
