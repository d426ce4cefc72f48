/*
 * Contract for a dialog that is shown, asked for its status, and closed.
 */
package util.security;

import android.app.Activity;

public interface SafetyDialog {

    public void show(Activity activity, Request request, SecurityCallback callback, int code);

    public Info getStatus();

    public void close();
}
