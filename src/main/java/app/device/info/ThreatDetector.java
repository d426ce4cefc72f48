/*
 * Runs local threat checks chosen by a bit mask and reacts to everything found so far. The static
 * flags keep each finding across calls and are never cleared, so every later call reports earlier
 * findings again. Finding an emulator, a debugger or a hook starts a CrashRunnable thread and
 * blocks the caller.
 */
package app.device.info;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Debug;
import android.provider.Settings;

/**
 * Runs local threat checks selected by a bit mask and reacts to the accumulated findings.
 */
public class ThreatDetector {

    /**
     * The bits are 1 for hook, 2 for debug enabled, 4 for debugger, 8 for emulator and 16 for
     * root.
     */
    public static int flags;

    /**
     * Run the local threat checks selected by {@code selected}; 0 selects all of them.
     */
    public static void runChecks(int selected) {
        // Zero is treated the same as -1, where every bit is set and so every check is selected.
        if (selected == 0) {
            selected = -1;
        }

        Guard agent = Guard.instance;

        Context context = agent.context;
        boolean terminate = false;

        if ((selected & 2) > 0) {
            // This counts as a finding when the adb_enabled setting is 1 or the app is marked
            // debuggable.
            boolean devModeEnabled = (Settings.Secure.getInt(context.getContentResolver(), "adb_enabled", 0) == 1);
            boolean appDebuggable = ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            if (devModeEnabled || appDebuggable) {
                flags |= 2;
            }
        }

        // The root test runs at most once per process, because it is skipped after bit 16 is set.
        if ((selected & 16) > 0 && (flags & 16) == 0 && EnvironmentChecks.isRooted(context, false)) {
            flags |= 16;
        }
        // This else-if chain tests at most one of emulator, debugger and hook per call. For
        // example, -1 on an emulator sets only bit 8, and the debugger and hook tests are skipped.
        if ((selected & 8) > 0 && EnvironmentChecks.isEmulator()) {
            flags |= 8;
        } else if ((selected & 4) > 0 && Debug.isDebuggerConnected()) {
            flags |= 4;
        } else if ((selected & 1) > 0 && EnvironmentChecks.isHooked()) {
            flags |= 1;
        }

        // The reports map as follows: bit 2 gives LOW/DEBUG_ENABLED, 16 gives HIGH/ROOT, 8 gives
        // HIGH/EMULATOR, 4 gives MEDIUM/DEBUGGING and 1 gives HIGH/HOOK. Root and debug-enabled
        // findings alone never terminate.
        if ((flags & 2) != 0) {
            agent.reportRisk(1, 7);
        }
        if ((flags & 16) != 0) {
            agent.reportRisk(3, 1);
        }
        if ((flags & 8) != 0) {
            agent.reportRisk(3, 5);
            terminate = true;
        }
        if ((flags & 4) != 0) {
            agent.reportRisk(2, 6);
            terminate = true;
        }
        if ((flags & 1) != 0) {
            agent.reportRisk(3, 4);
            terminate = true;
        }
        if (terminate) {
            // Block until the crash thread has taken the process down.
            Thread crashThread = new Thread(new CrashRunnable());
            crashThread.start();
            // The loop waits in one-second steps and ignores interrupts. It ends only if the crash
            // thread finishes while the process is still running.
            while (crashThread.isAlive()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException unused) {
                }
            }
        }
    }
}
