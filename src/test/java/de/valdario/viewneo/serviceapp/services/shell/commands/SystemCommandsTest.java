/*
 * Checks that every SystemCommands method turns into exactly one expected shell command string, in
 * call order, as recorded by TestSupport.suLines. It also checks the result returned by
 * getSystemLog, both with and without grep filters.
 */
package de.valdario.viewneo.serviceapp.services.shell.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.valdario.viewneo.serviceapp.TestSupport;
import de.valdario.viewneo.serviceapp.services.shell.ProcessResult;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemCommandsTest {
  @Test
  public void everyCommandReachesTheRootShell() throws Exception {
    TestSupport.resetSingletons();
    // Lines recorded before these calls are cut off later with subList(before, size), so the
    // comparison sees only what this test produced.
    int before = TestSupport.suLines().size();
    SystemCommands commands = SystemCommands.getInstance();

    commands.remountSystemForReadWrite();
    commands.remountSystemForReadOnly();
    commands.disableConnectToPc();
    commands.enableConnectToPc();
    commands.disableSystemUI();
    commands.enableSystemUI();
    commands.stopApplication("com.example.app");
    commands.disableApplication("com.example.app");
    commands.enableApplication("com.example.app");
    // Each trailing filter adds one grep stage, so "a" and "b" give two greps after the logcat
    // command. The call on the next line has no filters and should produce the bare command.
    ProcessResult log = commands.getSystemLog("Player", "E", "a", "b");
    ProcessResult logWithoutFilters = commands.getSystemLog("Player", "W");
    commands.reboot();
    commands.doHotReboot();

    // Here the log result must report OK with empty output and no exception. The second result is
    // checked only for its exit code.
    assertEquals(ProcessResult.ExitCode.OK, log.exitCode);
    assertTrue(log.output.isEmpty());
    assertNull(log.exception);
    assertEquals(ProcessResult.ExitCode.OK, logWithoutFilters.exitCode);
    // The expected list follows the call sequence above one to one, so reordering the calls means
    // reordering this list.
    List<String> lines = TestSupport.suLines();
    assertEquals(Arrays.asList(
        "mount -w -o remount -t ext4 /dev/block/mmcblk0p9 /system",
        "mount -r -o remount -t ext4 /dev/block/mmcblk0p9 /system",
        "echo \"1\" > /sys/bus/platform/drivers/usb20_otg/force_usb_mode",
        "echo \"2\" > /sys/bus/platform/drivers/usb20_otg/force_usb_mode",
        "service call activity 42 s16 com.android.systemui",
        "am startservice --user 0 -n com.android.systemui/.SystemUIService",
        "am force-stop com.example.app",
        "pm disable com.example.app",
        "pm enable com.example.app",
        "logcat -d Player:E *:S | grep 'a' | grep 'b'",
        "logcat -d Player:W *:S",
        "reboot",
        "setprop ctl.restart zygote"), lines.subList(before, lines.size()));
  }
}
