/*
 * Drives FacebookLoginHandler directly, with no activity. startLogin registers a pending callback.
 * onActivityResult with LoginLauncher.requestCode and an intent carrying a LoginOutcome parcelable
 * answers that callback with a result map. The tests pin down the mapping's priority, that only
 * the matching request code is answered and only once, and that a second login is rejected while
 * one is pending.
 */
package facebook.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import auth.LoginOutcome;
import channel.Channel;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginHandlerTest {

    /** Records every answer a callback gets. */
    static class Answers implements Channel.Reply {
        final List<Object> got = new ArrayList<>();

        public void success(Object result) { got.add(result); }
        public void error(String code, String message, Object details) { got.add(code + ": " + message); }
        public void notImplemented() { got.add("notImplemented"); }
    }

    private static Intent outcome(String error, boolean cancelled, String token) {
        // The handler reads the outcome from this extra key.
        return new Intent().putExtra("account_kit_log_in_result", new LoginOutcome(error, cancelled, token));
    }

    private static List<Object> answer(Intent data) {
        FacebookLoginHandler handler = new FacebookLoginHandler();
        Answers callback = new Answers();
        handler.startLogin("logIn", callback);
        // true means the handler claimed this result as its own request.
        assertTrue(handler.onActivityResult(LoginLauncher.requestCode, Activity.RESULT_OK, data));
        return callback.got;
    }

    @Test
    public void outcomeIsMappedErrorFirstThenCancelledThenResult() {
        // An error wins even when the outcome is also marked cancelled; comparing toString also
        // fixes the key order the handler's map gives.
        assertEquals("[{errorMessage=boom, status=error}]", answer(outcome("boom", true, null)).toString());
        // Cancelled wins over a present token.
        assertEquals("[{status=cancelledByUser}]", answer(outcome(null, true, "tok")).toString());
        assertEquals("[{accessToken=tok, status=loggedIn}]", answer(outcome(null, false, "tok")).toString());
    }

    @Test
    public void pendingLoginIsAnsweredOnceForItsRequestCodeOnly() {
        FacebookLoginHandler handler = new FacebookLoginHandler();
        Answers callback = new Answers();
        handler.startLogin("logIn", callback);
        // Another request code is not claimed and leaves the callback unanswered.
        assertFalse(handler.onActivityResult(1, Activity.RESULT_OK, outcome(null, true, null)));
        assertTrue(callback.got.isEmpty());
        assertTrue(handler.onActivityResult(LoginLauncher.requestCode, Activity.RESULT_OK, outcome(null, true, null)));
        // A repeated delivery is still claimed, but it does not reach the callback again, so the
        // count stays 1.
        assertTrue(handler.onActivityResult(LoginLauncher.requestCode, Activity.RESULT_OK, outcome(null, true, null)));
        assertEquals(1, callback.got.size());
    }

    @Test
    public void secondLoginGetsInProgressAndTheFirstKeepsItsCallback() {
        FacebookLoginHandler handler = new FacebookLoginHandler();
        Answers first = new Answers();
        Answers second = new Answers();
        handler.startLogin("logIn", first);
        handler.startLogin("logInAgain", second);
        handler.onActivityResult(LoginLauncher.requestCode, Activity.RESULT_OK, outcome(null, false, "tok"));
        // The second call is refused at once with code login_in_progress, and the message names
        // the method it came from.
        assertEquals("[login_in_progress: logInAgain called while another Facebook login operation was in progress.]",
                second.got.toString());
        // The pending first login still gets its own result.
        assertEquals("[{accessToken=tok, status=loggedIn}]", first.got.toString());
    }
}
