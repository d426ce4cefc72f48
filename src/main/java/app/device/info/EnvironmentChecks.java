/*
 * Static device and install checks, each returning a boolean and stopping at its first hit. Root
 * is found through su files, test-keys build tags and, optionally, root-manager packages.
 * Emulators are found through build strings and device files, and hooks through loadable classes
 * and lines of /proc/self/maps. The installer is read from the package manager and compared with
 * configured or built-in store lists.
 */
package app.device.info;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.List;

/**
 * The checks of the Android device the SDK runs on: root, emulator, installer, deny-listed apps and hooks.
 */
public final class EnvironmentChecks {

    /** Whether the app came from an allowed store; written at initialize, read before each dialog. */
    public static boolean integrityOk = true;

    /**
     * File.exists returns false when a path cannot be checked, so such a path counts as absent.
     */
    static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su",
            "/data/local/xbin/su", "/system/app/Superuser.apk"};
    static final String[] ROOT_PACKAGES = {"com.topjohnwu.magisk", "eu.chainfire.supersu",
            "com.noshufou.android.su", "com.koushikdutta.superuser", "com.thirdparty.superuser"};
    /**
     * Installer package names accepted when the caller configures no store list.
     */
    static final String[] STORES = {"com.android.vending", "com.amazon.venezia", "com.huawei.appmarket",
            "com.sec.android.app.samsungapps"};
    static final String[] HOOK_CLASSES = {"de.robv.android.xposed.XposedBridge", "com.saurik.substrate.MS"};
    static final String[] EMULATOR_FILES = {"/dev/socket/qemud", "/dev/qemu_pipe", "/system/lib/libc_malloc_debug_qemu.so",
            "/dev/socket/genyd", "/dev/socket/baseband_genyd"};

    private EnvironmentChecks() {
    }

    /** Known su binaries or test-keys; with {@code full} also the root managers' packages. */
    public static boolean isRooted(Context context, boolean full) {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        // Only with full set are the root managers' packages looked up, through isListed.
        return full && isListed(context, java.util.Arrays.asList(ROOT_PACKAGES));
    }

    /** Installed by one of the valid stores (the configured ones, or the known stores when none are given). */
    public static boolean checkIntegrity(Context context, List<String> validStores, List<String> tokens) {
        String installer = installer(context);
        // A null installer fails the check whatever the lists hold.
        if (installer == null) {
            return false;
        }
        // Once stores are configured, STORES no longer counts: validStores [com.android.vending]
        // rejects an install by com.amazon.venezia even though STORES lists it.
        if (validStores == null || validStores.isEmpty()) {
            return isStore(installer);
        }
        return validStores.contains(installer) || tokens != null && tokens.contains(installer);
    }

    /** The installer is unknown or is not a store. */
    public static boolean isUntrustedStore(Context context) {
        String installer = installer(context);
        // Unlike checkIntegrity, this ignores any configuration and uses only STORES.
        return installer == null || !isStore(installer);
    }

    /** One of the listed packages is installed. */
    public static boolean isListed(Context context, List<String> packages) {
        if (packages == null) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        for (String name : packages) {
            try {
                // getPackageInfo throws NameNotFoundException for an absent package, so reaching
                // the return means the package was found.
                pm.getPackageInfo(name, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return false;
    }

    /** Build values and device files that emulators show. */
    public static boolean isEmulator() {
        // String.valueOf turns a null Build field into the text "null", so the tests below never
        // see null.
        String fingerprint = String.valueOf(Build.FINGERPRINT);
        String hardware = String.valueOf(Build.HARDWARE);
        String product = String.valueOf(Build.PRODUCT);
        if (fingerprint.startsWith("generic") || fingerprint.startsWith("unknown")
                || hardware.contains("goldfish") || hardware.contains("ranchu") || hardware.contains("vbox86")
                || product.contains("sdk") || product.contains("emulator") || product.contains("vbox86p")
                || String.valueOf(Build.MODEL).contains("Emulator") || String.valueOf(Build.MODEL).contains("Android SDK built for")
                || String.valueOf(Build.MANUFACTURER).contains("Genymotion")) {
            return true;
        }
        for (String path : EMULATOR_FILES) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /** Xposed, Substrate or Frida in this process. */
    public static boolean isHooked() {
        for (String name : HOOK_CLASSES) {
            try {
                // A loadable hook class counts as that framework being present in the process.
                Class.forName(name);
                return true;
            } catch (ClassNotFoundException e) {
                // not loaded
            }
        }
        try {
            // Every mapped file line of this process is scanned for the three names; a failed read
            // counts as not hooked.
            for (String line : java.nio.file.Files.readAllLines(new File("/proc/self/maps").toPath())) {
                if (line.contains("frida") || line.contains("XposedBridge") || line.contains("substrate")) {
                    return true;
                }
            }
        } catch (Exception e) {
            // no maps to read
        }
        return false;
    }

    public static void logCode(String code) {
        Log.w("EnvironmentChecks", "check failed: " + code);
    }

    static String installer(Context context) {
        try {
            // From API level 30 the install-source API is used; older levels use
            // getInstallerPackageName. A missing package or bad argument yields null.
            if (Build.VERSION.SDK_INT >= 30) {
                return context.getPackageManager().getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
            }
            return context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException e) {
            return null;
        }
    }

    private static boolean isStore(String installer) {
        for (String store : STORES) {
            if (store.equals(installer)) {
                return true;
            }
        }
        return false;
    }
}
