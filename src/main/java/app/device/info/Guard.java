/*
 * Singleton that owns the verification state. initialize validates its inputs, builds the
 * CoreSession and runs CheckFactory. It reports each finding through the SecurityChecker callback,
 * collects device properties plus one property per finding into the core, and can install a
 * crash-logging handler. request, getVersion and getCore throw until initialize has finished, and
 * all of them share the same core. destroy clears that state and resets the ready flag, so
 * initialize may run again. reportRisk turns numeric risk and threat codes into the callback's
 * enums and is also used by ThreatDetector and Session.
 */
package app.device.info;

import android.content.Context;
import android.os.Looper;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import events.Observer;
import exceptions.AlreadyInitException;
import exceptions.ConfigException;
import exceptions.NotInitException;
import report.DeviceProperty;
import report.ReportException;
import report.ReportList;
import report.ReportUtil;
import util.IoUtil;
import util.security.CookieStore;
import util.security.Identifiable;
import util.security.NativeCallback;
import util.security.SafetyDialog;
import util.security.SecurityChecker;

/**
 * Internal orchestrator for the verification session.
 */
public class Guard implements SecurityModule {

    /**
     * Singleton agent instance; must be initialized before use.
     */
    public static final Guard instance = new Guard();

    public static final Charset charset = StandardCharsets.UTF_8;

    /**
     * Ready state; set to true after {@link #initialize} succeeds.
     */
    public boolean initialized = false;

    /**
     * These tags are passed with levels 2, 1 and 1 by logError, warn and log.
     */
    public static final String errorTag = IoUtil.decodeE(0, 7, 116);
    public static final String warnTag = IoUtil.decodeE(7, 10, 113);
    public static final String logTag = IoUtil.decodeE(17, 8, 35);

    public CoreSession core;

    public Context context;

    public SecurityConfig config;

    public List<Identifiable> checks;

    public SecurityChecker callback;

    public Observer listener;

    public EventDispatcher reporter;

    @Override
    public void destroy(Context context) {
        // Calling destroy before initialize throws NotInitException, and nothing is cleared.
        ensureInitialized();
        SessionRegistry.entries.clear();
        listener = null;
        checks = null;
        CoreSession coreSession = core;
        if (coreSession.session != null) {
            try {
                // A failure to finish the session is ignored so that the rest of the cleanup still
                // runs.
                coreSession.session.finish(IoUtil.decodeH(152, 19, 37));
            } catch (ReportException e) {
            }
        }
        coreSession.releaseSession();
        if (coreSession.properties != null) {
            int size = coreSession.properties.size();
            // Each collected property is released before the list is cleared and dropped.
            for (int i = 0; i < size; i++) {
                ReportUtil.release(coreSession.properties.get(i));
            }
            coreSession.properties.clear();
            coreSession.properties = null;
        }
        coreSession.pending = null;
        coreSession.callback = null;
        coreSession.config = null;
        coreSession.cache = null;
        initialized = false;
        this.context = null;
    }

    @Override
    public String getVersion() {
        ensureInitialized();
        CoreSession coreSession = core;
        // The session is created on demand first, so the id read next comes from an existing
        // session.
        coreSession.ensureSession();
        return coreSession.session.getId();
    }

    @Override
    public SafetyDialog request(String title, String subtitle) {
        ensureInitialized();
        // Passing -1 selects every local check. If a check calls for termination, this call blocks
        // until the process is taken down.
        ThreatDetector.runChecks(-1);
        CoreSession coreSession = core;
        coreSession.ensureSession();
        try {
            coreSession.session.begin();
            // The report list is replaced with the stored properties only when some exist.
            // Otherwise the session's existing reports are left as they are.
            if (coreSession.properties != null && coreSession.properties.size() > 0) {
                ReportList props = coreSession.session.getReports();
                props.clear();
                props.addAll(coreSession.properties);
            }
            coreSession.session.save(coreSession.config);
        } catch (ReportException e) {
            throw new SdkException(e);
        }
        // Every request returns a fresh Session, so its dialog and cached info are never shared
        // between requests.
        return new Session(title, subtitle);
    }

    public CoreSession getCore() {
        ensureInitialized();
        return core;
    }

    public void warn(String message) {
        if (core != null) {
            core.log(1, message, warnTag);
        }
    }

    public void logError(String message) {
        if (core != null) {
            core.log(2, message, errorTag);
        }
    }

    @Override
    public void initialize(Context context, CookieStore store, String storeName, Observer observer, NativeCallback nativeCallback, SecurityChecker checker) {
        // The checks run in this order: a second initialize throws first, then a null store, then
        // a null context.
        if (initialized) {
            throw new AlreadyInitException();
        }
        if (store == null) {
            throw new ConfigException(IoUtil.decodeE(25, 35, 0));
        }
        if (context == null) {
            throw new ConfigException(IoUtil.decodeE(60, 37, 114));
        }

        this.context = context;
        // The callback must be set before the findings loop below, because reportRisk does nothing
        // while it is null.
        this.callback = checker;
        this.config = new SecurityConfig(store);
        this.listener = observer;
        CoreSession coreSession = new CoreSession(this.context, nativeCallback, this.config);
        this.core = coreSession;

        CheckFactory checkFactory = CheckFactory.create(context, config);
        checks = checkFactory.checks;
        if (checkFactory.checks != null) {
            int size = checks.size();
            // Root, tamper and emulator markers are reported as HIGH; for example, root becomes
            // (3,1), which reportRisk maps to HIGH/ROOT. A debug-enabled marker is reported as
            // MEDIUM. Any other identifier produces no callback here.
            for (int i = 0; i < size; i++) {
                String identifier = checks.get(i).getIdentifier();
                if (CheckFactory.rootCheckName.equals(identifier)) {
                    instance.reportRisk(3, 1);
                } else if (CheckFactory.tamperCheckName.equals(identifier)) {
                    instance.reportRisk(3, 2);
                } else if (CheckFactory.emulatorCheckName.equals(identifier)) {
                    instance.reportRisk(3, 5);
                } else if (CheckFactory.debugEnabledCheckName.equals(identifier)) {
                    instance.reportRisk(2, 7);
                }
            }
        }

        coreSession.ensureSession();
        DeviceInfoCollector deviceInfoCollector = new DeviceInfoCollector(context, coreSession.callback, coreSession.config, coreSession.session.getId());
        List<DeviceProperty> properties = new ArrayList<>();
        // A null collector context is a configuration error. Otherwise the blocked keys are built
        // once from the configured names, lower-cased, so matching does not depend on case.
        if (deviceInfoCollector.context == null) {
            throw new ConfigException(IoUtil.decodeD(0, 26, 79));
        } else if (deviceInfoCollector.blockedKeys == null && deviceInfoCollector.config != null) {
            deviceInfoCollector.blockedKeys = new ArrayList<>();
            for (String propertyName : deviceInfoCollector.config.names) {
                deviceInfoCollector.blockedKeys.add(propertyName.toLowerCase());
            }
        }
        // Device properties are collected first, and then one property per finding is appended,
        // named by its identifier with a null value.
        deviceInfoCollector.collectAll(properties);
        if (checks != null) {
            for (Identifiable check : checks) {
                properties.add(new DeviceProperty(check.getIdentifier(), null, 2, 3));
            }
        }
        coreSession.properties = properties;

        if (this.config.debugMode) {
            // This replaces the process-wide default handler. It logs the message and each stack
            // frame, each frame followed by a newline, and exits with status 2 only when the crash
            // happens on the main thread.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable th) {
                    String message = IoUtil.decodeE(97, 26, 28) + th.getLocalizedMessage() + IoUtil.decodeE(123, 14, 50);
                    StackTraceElement[] stackTrace = th.getStackTrace();

                    for (int i = 0; i < stackTrace.length; i++) {
                        message = new StringBuilder(message)
                                .append(stackTrace[i].toString())
                                .append("\n")
                                .toString();
                    }

                    log(message);
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        System.exit(2);
                    }
                }
            });
        }
        // The ready flag is set last. If any step above throws, the object stays uninitialized,
        // and a later initialize overwrites the fields that were partly assigned.
        initialized = true;
    }

    public void log(String message) {
        if (core != null) {
            core.log(1, message, logTag);
        }
    }

    public final void ensureInitialized() {
        if (!initialized) {
            throw new NotInitException(IoUtil.decodeE(137, 31, 112));
        }
    }

    /**
     * The dispatcher is created lazily with no callback. Session.show replaces it with one bound
     * to its own callback.
     */
    public EventDispatcher getReporter() {
        if (reporter == null) {
            reporter = new EventDispatcher(null);
        }
        return reporter;
    }

    public void reportRisk(int riskCode, int threatCode) {
        if (callback != null) {
            // For example, riskCode 1 gives LOW, 2 gives MEDIUM, and any other value, such as 3,
            // gives HIGH. threatCode 7 and every unlisted code fall to DEBUG_ENABLED.
            SecurityChecker.RiskLevel riskLevel = riskCode != 1 ? riskCode != 2 ? SecurityChecker.RiskLevel.HIGH : SecurityChecker.RiskLevel.MEDIUM : SecurityChecker.RiskLevel.LOW;
            SecurityChecker.ThreatType threatType;
            switch (threatCode) {
                case 1:
                    threatType = SecurityChecker.ThreatType.ROOT;
                    break;
                case 2:
                    threatType = SecurityChecker.ThreatType.TAMPERED;
                    break;
                case 3:
                    threatType = SecurityChecker.ThreatType.INSTALLED_FROM_UNTRUSTED_STORE;
                    break;
                case 4:
                    threatType = SecurityChecker.ThreatType.HOOK;
                    break;
                case 5:
                    threatType = SecurityChecker.ThreatType.EMULATOR;
                    break;
                case 6:
                    threatType = SecurityChecker.ThreatType.DEBUGGING;
                    break;
                default:
                    threatType = SecurityChecker.ThreatType.DEBUG_ENABLED;
                    break;
            }
            callback.onCheckResult(riskLevel, threatType);
        }
    }

    public void reportError(ReportException reportException) {
        // The numeric code is turned into its decimal text for the error event.
        String code = new StringBuilder("").append(reportException.code).toString();
        String message = reportException.getMessage();
        EventDispatcher reporter = getReporter();
        ErrorEvent errorEvent = new ErrorEvent(code, message);
        reporter.dispatch(errorEvent);
    }
}
