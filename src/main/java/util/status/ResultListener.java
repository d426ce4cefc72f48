/*
 * Listener that receives status updates, flagged as resumed or not, and results.
 */
package util.status;

import results.Result;

public interface ResultListener {

    void onUpdateStatus(boolean isResumeUpdate);
    void onResult(Result result);
}
