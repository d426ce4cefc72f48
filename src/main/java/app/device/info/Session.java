/*
 * Handles one dialog session that Guard.request creates. show checks the timeout and the integrity
 * result, runs the debugger check, shows or reuses a DialogView on the UI thread, records request
 * data into the core session, asks SessionRegistry to confirm, dismisses the dialog and starts an
 * activity only when confirmed. getStatus records title and subtitle, then builds an InfoImpl from
 * values returned by the core, and keeps it until close. close drops the cached info and dialog
 * and releases the core session. getMode maps the session's mode text to a DialogMode.
 */
package app.device.info;

import android.app.Activity;

import java.util.Objects;

import exceptions.ConfigException;
import report.ReportException;
import report.ReportSession;
import util.IoUtil;
import util.security.Info;
import util.security.Request;
import util.security.SafetyDialog;
import util.security.SecurityCallback;

/**
 * Manages a single security dialog session; exposes status queries and dialog lifecycle control.
 */
public class Session implements SafetyDialog {

    public static DialogMode getMode() {
        Guard agent = Guard.instance;
        ReportSession session = agent.getCore().session;
        // With no session the text is "", which matches no code, so the method logs it and returns
        // INVALID.
        String dialogType = session == null ? "" : session.state.mode.getText();
        if ("01".equals(dialogType)) {
            return DialogMode.TEXT;
        }
        if ("02".equals(dialogType)) {
            return DialogMode.SINGLE_SELECT;
        }
        if ("03".equals(dialogType)) {
            return DialogMode.MULTI_SELECT;
        }
        if ("04".equals(dialogType)) {
            return DialogMode.OOB;
        }
        if ("05".equals(dialogType)) {
            return DialogMode.HTML;
        }
        agent.log(IoUtil.decodeF(306, 16, 49) + dialogType);
        return DialogMode.INVALID;
    }

    public DialogView dialog;

    public InfoImpl info;

    public final String title;

    public final String subtitle;

    public Session(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    /**
     * The flag is the static integrity result that CheckFactory stored. Each blocked call reports
     * HIGH/INSTALLED_FROM_UNTRUSTED_STORE again.
     */
    public final boolean isBlocked() {
        if (!EnvironmentChecks.integrityOk) {
            Guard.instance.reportRisk(3, 3);
            return true;
        }
        return false;
    }

    @Override
    public void show(final Activity host, Request request, SecurityCallback callback, int timeout) {
        // The timeout is checked before the block test, so a timeout below 5 throws even on a
        // blocked device.
        if (timeout < 5) {
            throw new ConfigException(IoUtil.decodeF(90, 48, 53));
        } else if (isBlocked()) {
            return;
        }

        // Only the debugger bit is selected here. Findings stored by earlier calls are still
        // reported, and they can still trigger termination.
        ThreatDetector.runChecks(4);
        Guard agent = Guard.instance;
        // reportError now dispatches to this call's callback, until another show or getReporter
        // replaces it.
        agent.reporter = new EventDispatcher(callback);
        boolean confirmed = false;
        try {
            // runOnUiThread runs the block at once when already on the UI thread and otherwise
            // posts it. In the posted case, the recording below does not wait for the dialog.
            host.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Session callerSess = Session.this;
                    // The dialog is built once per Session and reused by later show calls.
                    if (callerSess.dialog == null) {
                        agent.logError(IoUtil.decodeF(262, 26, 14));
                        DialogView dialog = new DialogView(host);
                        dialog.setStyle(2);
                        dialog.showSecondary = agent.config.secondary;
                        dialog.showPrimary = agent.config.primary;
                        dialog.titleText = callerSess.title;
                        dialog.cancelable = true;
                        callerSess.dialog = dialog;
                    }
                    callerSess.dialog.show();
                }
            });
            boolean recorded = true;
            try {
                CoreSession core = agent.getCore();
                String signature = request.getText();
                // With no request text, the four fields are recorded, each null field as "", and
                // the session value is cleared. With text, only the session value is set.
                if (signature == null || signature.length() == 0) {
                    core.record(IoUtil.decodeF(138, 17, 33) + Objects.toString(request.getFieldC(), ""));
                    core.record(IoUtil.decodeF(155, 20, 18) + Objects.toString(request.getFieldA(), ""));
                    core.record(IoUtil.decodeF(175, 17, 118) + Objects.toString(request.getFieldB(), ""));
                    core.record(IoUtil.decodeF(192, 15, 110) + Objects.toString(request.getFieldD(), ""));
                    if (core.session != null) {
                        core.session.setValue(null);
                    }
                } else {
                    if (core.session != null) {
                        core.session.setValue(signature);
                    }
                }
                // The timeout is recorded in both cases.
                core.record(IoUtil.decodeF(207, 14, 23) + timeout);
            } catch (ReportException e) {
                agent.warn(IoUtil.decodeF(221, 41, 24) + e.toString());
                agent.reportError(e);
                // A recording failure skips confirmation, so confirmed stays false and no activity
                // is started.
                recorded = false;
            }
            if (recorded) {
                confirmed = SessionRegistry.confirm(null);
            }
        } catch (Throwable t) {
            // Any other failure dismisses the dialog before the throwable is passed on.
            host.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogView dialogView = Session.this.dialog;
                    if (dialogView != null) {
                        dialogView.dismiss();
                    }
                }
            });
            throw t;
        }
        // The dialog is dismissed whether or not the request was confirmed.
        host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogView dialogView = Session.this.dialog;
                if (dialogView != null) {
                    dialogView.dismiss();
                }
            }
        });
        if (!confirmed) {
            return;
        }
        host.startActivity(IoUtil.buildIntent(host));
    }

    @Override
    public Info getStatus() {
        // The block test comes before the cache, so a blocked device gets null even when info is
        // already cached.
        if (isBlocked()) {
            return null;
        }
        // A cached result is returned without running the checks or recording anything again.
        if (info != null) {
            return info;
        }
        CoreSession core = Guard.instance.getCore();
        core.ensureSession();
        // Only the emulator bit is selected here. As in show, any stored findings are still acted
        // on.
        ThreatDetector.runChecks(8);

        String passMark;
        String timeStamp;
        String sessionId;
        String userInput;
        try {
            // The order is: record the subtitle, set the title, read the user value, then three
            // records whose returned strings become the InfoImpl fields.
            core.record(IoUtil.decodeF(0, 16, 27) + this.subtitle);
            core.setTitle(this.title);
            if (core.session == null) {
                userInput = "";
            } else {
                userInput = core.session.getValue();
            }
            passMark = core.record(IoUtil.decodeF(16, 10, 95));
            timeStamp = core.record(IoUtil.decodeF(26, 21, 41));
            sessionId = core.record(IoUtil.decodeF(47, 18, 54));
        } catch (ReportException e) {
            Guard.instance.warn(IoUtil.decodeF(65, 25, 29) + e.toString());
            throw new SdkException(e);
        }
        String deviceId = core.getDeviceId();
        String ownerId;
        if (core.session != null) {
            ownerId = core.session.state.getOwnerId();
        } else {
            ownerId = "";
        }
        InfoImpl impl = new InfoImpl(deviceId, passMark, timeStamp, ownerId,
                sessionId, this.subtitle, userInput);
        this.info = impl;
        return info;
    }

    @Override
    public void close() {
        // If Guard has been destroyed, getCore at the end throws NotInitException, but the info
        // and dialog are already cleared by then.
        Guard.instance.logError(IoUtil.decodeF(288, 18, 124));
        this.info = null;
        DialogView dialogView = dialog;
        if (dialogView != null) {
            dialogView.dismiss();
        }
        this.dialog = null;
        Guard.instance.getCore().releaseSession();
    }
}
