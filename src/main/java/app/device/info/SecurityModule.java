/*
 * The SDK contract: initialize takes the context, settings store, observer and callbacks; request
 * returns a SafetyDialog for a title and subtitle; destroy takes a context; getVersion returns a
 * version string.
 */
package app.device.info;

import android.content.Context;

import events.Observer;
import util.security.CookieStore;
import util.security.NativeCallback;
import util.security.SafetyDialog;
import util.security.SecurityChecker;

/**
 * The security SDK's entry points, reached through {@link Guard#instance}.
 */
public interface SecurityModule {

    void initialize(Context context, CookieStore store, String storeName, Observer observer,
            NativeCallback nativeCallback, SecurityChecker checker);

    SafetyDialog request(String title, String subtitle);

    void destroy(Context context);

    String getVersion();
}
