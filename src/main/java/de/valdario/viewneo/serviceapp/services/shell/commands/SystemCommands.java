package de.valdario.viewneo.serviceapp.services.shell.commands;

import android.os.Build;

import de.valdario.viewneo.serviceapp.services.ServiceProvider;
import de.valdario.viewneo.serviceapp.services.ShellService;
import de.valdario.viewneo.serviceapp.services.shell.ProcessResult;

/**
 * Lazily created singleton. The shell service is fetched once, when the instance is built, and
 * every command runs through it as root.
 */
public class SystemCommands {
    private static SystemCommands sInstance = null;
    private final ShellService mShellService = ServiceProvider.getShellService();

    private SystemCommands() {}

    public static SystemCommands getInstance() {
        if (sInstance == null) {
            sInstance = new SystemCommands();
        }
        return sInstance;
    }

    /**
     * The device path and filesystem type are fixed, so this remount only takes effect where
     * /system is that ext4 partition. remountSystemForReadOnly reverses it with the same path.
     */
    public void remountSystemForReadWrite() {
        // mount -w -o remount -t ext4 /dev/block/mmcblk0p9 /system
        mShellService.executeAsRoot("mount -w -o remount -t ext4 /dev/block/mmcblk0p9 /system");
    }

    public void remountSystemForReadOnly() {
        // mount -r -o remount -t ext4 /dev/block/mmcblk0p9 /system
        mShellService.executeAsRoot("mount -r -o remount -t ext4 /dev/block/mmcblk0p9 /system");
    }

    /**
     * This and enableConnectToPc write "1" and "2" to the same OTG driver file, so the last call
     * wins.
     */
    public void disableConnectToPc() {
        // echo "1" > /sys/bus/platform/drivers/usb20_otg/force_usb_mode
        mShellService.executeAsRoot("echo \"1\" > /sys/bus/platform/drivers/usb20_otg/force_usb_mode");
    }

    public void enableConnectToPc() {
        // echo "2" > /sys/bus/platform/drivers/usb20_otg/force_usb_mode
        mShellService.executeAsRoot("echo \"2\" > /sys/bus/platform/drivers/usb20_otg/force_usb_mode");
    }

    public void disableSystemUI() {
        // service call activity 42 s16 com.android.systemui
        mShellService.executeAsRoot("service call activity 42 s16 com.android.systemui");
    }

    public void enableSystemUI() {
        // am startservice --user 0 -n com.android.systemui/.SystemUIService
        mShellService.executeAsRoot("am startservice --user 0 -n com.android.systemui/.SystemUIService");
    }

    public void stopApplication(String packageName) {
        // am force-stop packageName
        mShellService.executeAsRoot("am force-stop " + packageName);
    }

    /**
     * Builds a command that dumps the log once and lists only the given tag at the given level.
     * Every other tag is silenced by "*:S". For example, tag "Player", level "E" and filters "a",
     * "b" give "logcat -d Player:E *:S | grep 'a' | grep 'b'". Each filter is single-quoted, so it
     * stays one phrase. With no filters there is no grep stage.
     */
    public ProcessResult getSystemLog(String tag, String level, String... filters) {
        String filter = "";
        for (String phrase : filters) {
            filter += " | grep '" + phrase.replace("'", "'\\''") + "'";
        }

        return mShellService.executeAsRoot("logcat -d " + tag + ":" + level + " *:S" + filter);
    }

    public void disableApplication(String packageName) {
        // pm disable packageName
        mShellService.executeAsRoot("pm disable " + packageName);
    }

    public void enableApplication(String packageName) {
        // pm enable packageName
        mShellService.executeAsRoot("pm enable " + packageName);
    }

    public void reboot() {
        // reboot
        mShellService.executeAsRoot("reboot");
    }

    /**
     * Restarts the Android framework without a kernel reboot. Below Lollipop it kills
     * system_server through busybox. From Lollipop on it asks init to restart zygote.
     */
    public void doHotReboot() {
        String command;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            command = "busybox killall system_server";
        } else {
            command = "setprop ctl.restart zygote";
        }

        mShellService.executeAsRoot(command);
    }
}
