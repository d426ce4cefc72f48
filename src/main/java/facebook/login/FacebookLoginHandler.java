/*
 * Routes one activity result back to a single pending Channel.Reply. startLogin records the
 * caller's callback. When the request code equals LoginLauncher.requestCode, onActivityResult
 * reads the LoginOutcome extra, maps it through ResultMapper and hands it to that callback. The
 * callback must be stored before the result arrives, or the result is dropped.
 */
package facebook.login;

import android.content.Intent;

import auth.LoginOutcome;

import channel.ActivityResultHandler;
import channel.Channel;

/**
 * Delivers Account Kit login results to the pending callback.
 */
class FacebookLoginHandler implements ActivityResultHandler {

    private Channel.Reply pendingCallback;

    /**
     * Clearing the callback after use means each login is answered once, and a later result with
     * no pending callback is ignored.
     */
    private void deliverResult(final Object result) {
        if (pendingCallback != null) {
            pendingCallback.success(result);
            pendingCallback = null;
        }
    }

    @Override
    public boolean onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == LoginLauncher.requestCode) {
            final LoginOutcome result = data
                    .getParcelableExtra("account_kit_log_in_result");
            final Object resultObj;
            // An error wins over cancellation, and only an outcome with neither is mapped as a
            // success.
            if (result.getError() != null) {
                resultObj = ResultMapper.fromError(result.getError());
            } else if (result.isCancelled()) {
                resultObj = ResultMapper.cancelled;
            } else {
                resultObj = ResultMapper.fromResult(result);
            }
            deliverResult(resultObj);
            return true;
        }

        // Results for other request codes are left unhandled here.
        return false;
    }

    void startLogin(final String what, final Channel.Reply callback) {
        // A second call while one is pending gets login_in_progress on its own callback, and the
        // pending login keeps its callback.
        if (this.pendingCallback != null) {
            callback.error(
                    "login_in_progress",
                    what + " called while another Facebook login operation was in progress.",
                    null);
            return;
        }

        this.pendingCallback = callback;
    }
}
