/*
 * Listener told when a check run starts and stops, and given its data, results and threats.
 */
package util.security;

import checks.CheckResult;
import checks.SecurityData;
import checks.ThreatInfo;

public interface SecurityCallback {
    void onStart();
    void onDataReady(SecurityData data);
    void onCheckDone(CheckResult result);
    void onThreatFound(ThreatInfo threat);
    void onStop();
}
