/*
 * Adds six name-value properties (session id, manufacturer, model, SDK level, locale and package
 * name) to the caller's list. Each goes through add, which drops a name whose lower-cased form is
 * in blockedKeys.
 */
package app.device.info;

import android.content.Context;
import android.os.Build;

import java.util.List;
import java.util.Locale;

import report.DeviceProperty;
import util.security.NativeCallback;

/**
 * Collects the device's properties for a session, leaving out the names the settings block.
 */
public class DeviceInfoCollector {

    public final Context context;
    public final NativeCallback callback;
    public final SecurityConfig config;
    public final String sessionId;
    public List<String> blockedKeys;

    public DeviceInfoCollector(Context context, NativeCallback callback, SecurityConfig config, String sessionId) {
        this.context = context;
        this.callback = callback;
        this.config = config;
        this.sessionId = sessionId;
    }

    public void collectAll(List<DeviceProperty> out) {
        add(out, "sessionId", sessionId);
        add(out, "manufacturer", Build.MANUFACTURER);
        add(out, "model", Build.MODEL);
        add(out, "sdk", String.valueOf(Build.VERSION.SDK_INT));
        add(out, "locale", Locale.getDefault().toString());
        add(out, "package", context.getPackageName());
    }

    private void add(List<DeviceProperty> out, String name, String value) {
        // The name is lower-cased before the lookup, so "sdk" in the list blocks it but "SDK" does
        // not; a null list blocks nothing.
        if (blockedKeys == null || !blockedKeys.contains(name.toLowerCase())) {
            out.add(new DeviceProperty(name, value, 1, 1));
        }
    }
}
