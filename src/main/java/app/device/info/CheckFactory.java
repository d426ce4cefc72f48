/*
 * Builds the list of findings about the device at start-up. The constructor asks EnvironmentChecks
 * whether the device is rooted, whether the install source and integrity are acceptable, whether a
 * denied app is present and whether a signing certificate digest matches the configured one. It
 * adds one marker object per positive finding. The constructor also writes the integrity result
 * into the shared static EnvironmentChecks.integrityOk, which session code reads later. The
 * finding names are decoded once in the static initializer, and the root and emulator markers
 * return them, so callers compare identifiers against these fields.
 */
package app.device.info;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import util.IoUtil;
import util.security.Identifiable;

public final class CheckFactory {

    /**
     * Markers are added in a fixed order: root, tamper, emulator, untrusted store, legacy. The
     * list is empty, never null, when nothing is found.
     */
    public final List<Identifiable> checks;

    static {
        // The final name fields declared at the end of the class are assigned here, once, when the
        // class loads and before any instance exists.
        emulatorCheckName = IoUtil.decodeB(8, 4, 33);
        rootCheckName = IoUtil.decodeB(0, 4, 3);
        tamperCheckName = IoUtil.decodeB(4, 4, 38);
        debugCheckName = IoUtil.decodeB(16, 4, 23);
        debugEnabledCheckName = IoUtil.decodeB(12, 4, 30);
    }

    public CheckFactory(Context context, SecurityConfig securityConfig) {
        String expectedSignature = securityConfig.expectedSignature;
        List<String> validStores = securityConfig.allowList;
        List<String> deniedAppList = securityConfig.denyList;
        ArrayList checkers = new ArrayList();
        boolean runTamperCheck = false;
        if (EnvironmentChecks.isRooted(context, true)) {
            checkers.add(new RootCheck());
        }

        // The result is stored in the static field before the tamper test reads it.
        // Session.isBlocked also reads this field later and refuses to work while it is false.
        EnvironmentChecks.integrityOk = EnvironmentChecks.checkIntegrity(context, validStores, securityConfig.tokens);
        // The || chain short-circuits, so verifySignature runs, and can log code "03", only when
        // the first three conditions are all false.
        boolean tamperDetected = EnvironmentChecks.isUntrustedStore(context)
                || !EnvironmentChecks.integrityOk
                || EnvironmentChecks.isListed(context, deniedAppList)
                || !verifySignature(context, expectedSignature);
        if (tamperDetected) {
            runTamperCheck = true;
        }
        if (runTamperCheck) {
            checkers.add(new TamperCheck());
        }
        if (EnvironmentChecks.isEmulator()) {
            checkers.add(new EmulatorCheck());
        }
        // isUntrustedStore is asked a second time, so an untrusted install yields both a tamper
        // marker and an untrusted-store marker.
        if (EnvironmentChecks.isUntrustedStore(context)) {
            checkers.add(new UntrustedStoreCheck());
        }
        // Any API level below 19 adds a legacy marker, whatever the other results.
        boolean integrityDegraded = Build.VERSION.SDK_INT < 19;
        if (integrityDegraded) {
            checkers.add(new LegacyCheck());
        }
        checks = checkers;
    }

    /**
     * Compares the configured certificate fingerprint with the digests of the app's signing certificates.
     */
    private static boolean verifySignature(Context context, String expectedSignature) {
        // A missing or empty configured fingerprint counts as a mismatch, and no code is logged
        // for it.
        if (expectedSignature == null || expectedSignature.length() == 0) {
            return false;
        }
        // For example, "AB:CD:EF" becomes "abcdef". A match therefore needs the per-byte format
        // used below to produce the same case with no separators.
        String normalizedSignature = expectedSignature.replace(":", "").toLowerCase(Locale.US);
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            return false;
        }
        Signature[] signatures = null;
        try {
            // On API 28 and above, an app with several signers is checked against its current
            // content signers, and otherwise against its signing-certificate history, so any
            // certificate in the rotation lineage can match.
            if (Build.VERSION.SDK_INT >= 28) {
                SigningInfo signingInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                signatures = signingInfo.hasMultipleSigners()
                        ? signingInfo.getApkContentsSigners()
                        : signingInfo.getSigningCertificateHistory();
            } else {
                signatures = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        // A missing package leaves signatures null, and the method then returns false without
        // logging a code.
        boolean valid = false;
        if (signatures == null) {
            return false;
        }
        // The first certificate whose digest matches ends the loop. If the digest algorithm is
        // unavailable, that certificate is skipped rather than failing the whole check.
        for (Signature signature : signatures) {
            try {
                byte[] certBytes = signature.toByteArray();
                byte[] digest = MessageDigest.getInstance(IoUtil.decodeD(1513, 7, 22)).digest(certBytes);
                StringBuilder stringBuilder = new StringBuilder(digest.length * 2);
                for (byte b : digest) {
                    stringBuilder.append(String.format(IoUtil.decodeC(414, 4, 75), Byte.valueOf(b)));
                }
                String hash = stringBuilder.toString();
                if (normalizedSignature.equals(hash)) {
                    valid = true;
                    break;
                }
            } catch (NoSuchAlgorithmException e) {
            }
        }
        // Code "03" is logged only when certificates were read but none matched.
        if (!valid) {
            EnvironmentChecks.logCode("03");
        }
        return valid;
    }

    /**
     * The application context is passed on instead of the caller's context, so the factory never
     * holds on to an Activity.
     */
    public static CheckFactory create(Context context, SecurityConfig config) {
        return new CheckFactory(context.getApplicationContext(), config);
    }

    public static final String debugCheckName;
    public static final String emulatorCheckName;
    public static final String debugEnabledCheckName;
    public static final String rootCheckName;
    public static final String tamperCheckName;
}
