/*
 * Callback that reports a check outcome as one of three risk levels paired with one of seven
 * threat types.
 */
package util.security;

public interface SecurityChecker {

    void onCheckResult(RiskLevel riskLevel, ThreatType type);

    enum RiskLevel{
        LOW,
        MEDIUM,
        HIGH,
    }

    enum ThreatType {

        ROOT,
        TAMPERED,
        INSTALLED_FROM_UNTRUSTED_STORE,
        HOOK,
        EMULATOR,
        DEBUGGING,
        DEBUG_ENABLED,

    }
}
