/*
 * Builds each service on its first request, caches it in a static field and returns that same
 * instance afterwards. ContextService is shared by the device, storage and file services, so one
 * setCurrentContext call serves all of them. Every getter is static synchronized on the class, so
 * two threads asking at once still end up with a single instance. Nothing here ever clears a
 * field; TestSupport.resetSingletons nulls them by reflection between tests.
 */
package de.valdario.viewneo.serviceapp.services;

import de.valdario.viewneo.serviceapp.events.UiBus;

/**
 * Hands out one shared instance of each service, created on first use.
 */
public final class ServiceProvider {
    /**
     * Wrapped by the other services; its context must be set before they read through it.
     */
    private static ContextService sContextService;
    private static DeviceInfoService sDeviceInfoService;
    private static LocalStorageService sLocalStorageService;
    private static FileSystemService sFileSystemService;
    private static TimeService sTimeService;
    private static ShellService sShellService;
    private static UiBus sBus;

    private ServiceProvider() {}

    public static synchronized ContextService getContextService() {
        if (sContextService == null) sContextService = new ContextService();
        return sContextService;
    }

    public static synchronized DeviceInfoService getDeviceInfoService() {
        // getContextService takes the same class lock, which Java locks allow the holding thread
        // to take again, so this nested call does not block.
        if (sDeviceInfoService == null) sDeviceInfoService = new DeviceInfoService(getContextService());
        return sDeviceInfoService;
    }

    public static synchronized LocalStorageService getLocalStorageService() {
        if (sLocalStorageService == null) sLocalStorageService = new LocalStorageService(getContextService());
        return sLocalStorageService;
    }

    public static synchronized FileSystemService getFileSystemService() {
        if (sFileSystemService == null) sFileSystemService = new FileSystemService(getContextService());
        return sFileSystemService;
    }

    public static synchronized TimeService getTimeService() {
        if (sTimeService == null) sTimeService = new TimeService();
        return sTimeService;
    }

    public static synchronized ShellService getShellService() {
        if (sShellService == null) sShellService = new ShellService();
        return sShellService;
    }

    /**
     * The app's one bus: every event is posted and received here.
     */
    public static synchronized UiBus getBus() {
        if (sBus == null) sBus = new UiBus();
        return sBus;
    }
}
