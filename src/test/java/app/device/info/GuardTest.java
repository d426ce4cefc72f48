/*
 * Exercises the Guard singleton under Robolectric: initialization from a settings store, session
 * requests, the show flow, cached status and the runtime threat checks. Findings from the checker
 * lambda given to initialize are collected as "LEVEL/TYPE" strings, and threats passed to the
 * callback are cast to ErrorEvent and kept in errors. Guard and ThreatDetector keep static state,
 * so tearDown destroys an initialized instance and resets the detector flags and the reporter;
 * without that, the next test would hit AlreadyInitException or see stale flags. initialize must
 * come before request, show or the runtime checks.
 */
package app.device.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;

import checks.CheckResult;
import checks.SecurityData;
import checks.ThreatInfo;

import exceptions.AlreadyInitException;
import exceptions.ConfigException;
import exceptions.NotInitException;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import report.DeviceProperty;
import report.ReportException;
import util.IoUtil;
import util.security.CookieStore;
import util.security.Request;
import util.security.SecurityCallback;

@RunWith(RobolectricTestRunner.class)
public class GuardTest {

    private static final String STORE = "com.android.vending";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> findings = new ArrayList<>();
    private final List<ErrorEvent> errors = new ArrayList<>();

    private final SecurityCallback callback = new SecurityCallback() {
        public void onStart() {
        }

        public void onDataReady(SecurityData data) {
        }

        public void onCheckDone(CheckResult result) {
        }

        public void onThreatFound(ThreatInfo threat) {
            errors.add((ErrorEvent) threat);
        }

        public void onStop() {
        }
    };

    @After
    public void tearDown() {
        // Destroys only when initialized, since some tests never initialize or stop before doing
        // so.
        if (Guard.instance.initialized) {
            Guard.instance.destroy(app);
        }
        ThreatDetector.flags = 0;
        Guard.instance.reporter = null;
    }

    /** Installed from the store the settings allow; "model" is a property name the settings block. */
    private void initialize(boolean fromStore) {
        if (fromStore) {
            // Records the store package as installer and initiator; without it the installer is
            // unknown.
            shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), STORE, STORE);
        }
        CookieStore store = new CookieStore.Builder(List.of(new CookieStore.Entry("e", "s", "t")), "v")
                .setFirstNames(List.of(STORE)).setFourthNames(List.of("MODEL")).build();
        // The last argument is the checker: each finding is appended as level/type, so tests can
        // compare exact sequences.
        Guard.instance.initialize(app, store, "store", null, null, (level, type) -> findings.add(level + "/" + type));
    }

    @Test
    public void initializeRunsTheChecksAndStartsTheSession() {
        initialize(true);
        assertTrue(Guard.instance.initialized);
        // The signature check's digest name is a hidden string: TAMPERED comes at every initialize.
        assertEquals(List.of("HIGH/TAMPERED"), findings);
        assertNotNull(Guard.instance.core.session);
        List<String> names = new ArrayList<>();
        for (DeviceProperty p : Guard.instance.core.properties) {
            names.add(p.name);
        }
        assertTrue(names.contains("manufacturer"));
        // The settings list MODEL in upper case, yet the lowercase model property is dropped while
        // manufacturer stays.
        assertFalse(names.contains("model"));
        assertTrue(names.contains(CheckFactory.tamperCheckName));
        // getVersion is expected to return the current session id.
        assertEquals(Guard.instance.core.session.getId(), Guard.instance.getVersion());
        try {
            initialize(true);
            fail();
        } catch (AlreadyInitException expected) {
        }
    }

    @Test
    public void initializeRefusesAMissingStoreOrContextAndReportsAnUnknownInstaller() {
        try {
            // A null settings store and a null context are each refused with ConfigException
            // before anything is initialized.
            Guard.instance.initialize(app, null, "", null, null, null);
            fail();
        } catch (ConfigException expected) {
        }
        try {
            Guard.instance.initialize(null, new CookieStore(), "", null, null, null);
            fail();
        } catch (ConfigException expected) {
        }
        initialize(false);
        // Without the installer record, initialize reports MEDIUM/DEBUG_ENABLED after TAMPERED,
        // and the integrity flag stays false.
        assertEquals(List.of("HIGH/TAMPERED", "MEDIUM/DEBUG_ENABLED"), findings);
        assertFalse(EnvironmentChecks.integrityOk);
    }

    @Test
    public void requestNeedsInitializeAndDestroyEndsIt() {
        try {
            Guard.instance.request("T", "S");
            fail();
        } catch (NotInitException expected) {
        }
        initialize(true);
        // request returns a Session holding the title and subtitle, and the core session gets one
        // report per collected property.
        Session session = (Session) Guard.instance.request("T", "S");
        assertEquals("T", session.title);
        assertEquals("S", session.subtitle);
        assertEquals(Guard.instance.core.properties.size(), Guard.instance.core.session.getReports().size());
        // destroy clears initialized, so request fails again but a fresh initialize is accepted.
        Guard.instance.destroy(app);
        assertFalse(Guard.instance.initialized);
        try {
            Guard.instance.request("T", "S");
            fail();
        } catch (NotInitException expected) {
        }
        initialize(true);
        assertNotNull(Guard.instance.request("T", "S"));
    }

    @Test
    public void showRecordsTheRequestAndStartsTheChallenge() {
        initialize(true);
        Session session = (Session) Guard.instance.request("T", "S");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // A request with a null value starts the challenge activity and stores the strings and the
        // timeout as text under keys from IoUtil.decodeF; the dialog is created but not shown.
        session.show(host, new Request(null, "a", "b", "c", "d"), callback, 30);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertSame(session.dialog, dialog);
        assertFalse(dialog.isShowing());
        assertEquals("a", Guard.instance.core.session.records.get(IoUtil.decodeF(155, 20, 18)));
        assertEquals("d", Guard.instance.core.session.records.get(IoUtil.decodeF(192, 15, 110)));
        assertEquals("30", Guard.instance.core.session.records.get(IoUtil.decodeF(207, 14, 23)));
        assertNull(Guard.instance.core.session.getValue());
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(IoUtil.buildIntent(host).getAction(), started.getAction());

        // A second show with a value sets the session value; a third show is refused with
        // ConfigException.
        session.show(host, new Request("signed", null, null, null, null), callback, 5);
        assertEquals("signed", Guard.instance.core.session.getValue());
        try {
            session.show(host, new Request("x", null, null, null, null), callback, 4);
            fail();
        } catch (ConfigException expected) {
        }
    }

    @Test
    public void anUntrustedInstallBlocksTheDialogSilently() {
        // With an unrecognised installer, show creates no dialog, starts no activity and leaves
        // status null; the untrusted-store finding comes twice across request and show.
        initialize(false);
        findings.clear();
        Session session = (Session) Guard.instance.request("T", "S");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        session.show(host, new Request("x", null, null, null, null), callback, 30);
        assertNull(session.dialog);
        assertNull(shadowOf(host).getNextStartedActivity());
        assertNull(session.getStatus());
        assertEquals(List.of("HIGH/INSTALLED_FROM_UNTRUSTED_STORE", "HIGH/INSTALLED_FROM_UNTRUSTED_STORE"), findings);
    }

    @Test
    public void statusIsCachedUntilClose() {
        initialize(true);
        Session session = (Session) Guard.instance.request("T", "S");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        session.show(host, new Request("typed", null, null, null, null), callback, 30);
        InfoImpl info = (InfoImpl) session.getStatus();
        // getStatus returns the same object on repeated calls while the session is open.
        assertSame(info, session.getStatus());
        assertEquals(Guard.instance.core.getDeviceId(), info.deviceId);
        assertEquals(Guard.instance.core.session.getId(), info.sessionId);
        // Fields with no source in the request come back as empty strings, not null.
        assertEquals("", info.passMark);
        assertEquals("", info.ownerId);
        assertEquals("S", info.subtitle);
        assertEquals("typed", info.userInput);
        assertEquals("T", Guard.instance.core.title);

        // close clears the core session and sets the mode to INVALID; the next getStatus builds a
        // new object without the user input.
        session.close();
        assertNull(Guard.instance.core.session);
        assertEquals(DialogMode.INVALID, Session.getMode());
        InfoImpl again = (InfoImpl) session.getStatus();
        assertFalse(info == again);
        assertNull(again.userInput);
    }

    @Test
    public void runtimeChecksAndReportsReachTheCheckerAndCallback() {
        initialize(true);
        findings.clear();
        // With adb_enabled set, runChecks(2) reports one LOW debug finding.
        Settings.Secure.putInt(app.getContentResolver(), "adb_enabled", 1);
        ThreatDetector.runChecks(2);
        assertEquals(List.of("LOW/DEBUG_ENABLED"), findings);

        findings.clear();
        // With the hardware set to ranchu, runChecks(8) reports the emulator as well, and the
        // flags accumulate: 2 | 8 = 10.
        ShadowBuild.setHardware("ranchu");
        ThreatDetector.runChecks(8);
        assertEquals(List.of("LOW/DEBUG_ENABLED", "HIGH/EMULATOR"), findings);
        assertEquals(10, ThreatDetector.flags);

        findings.clear();
        // Each call's arguments pick a level and type: (2, 6) gives MEDIUM/DEBUGGING, (9, 9)
        // HIGH/DEBUG_ENABLED and (1, 3) LOW/INSTALLED_FROM_UNTRUSTED_STORE.
        Guard.instance.reportRisk(2, 6);
        Guard.instance.reportRisk(9, 9);
        Guard.instance.reportRisk(1, 3);
        assertEquals(List.of("MEDIUM/DEBUGGING", "HIGH/DEBUG_ENABLED", "LOW/INSTALLED_FROM_UNTRUSTED_STORE"), findings);

        // Errors reach the callback through the reporter set here; the ReportException code
        // arrives as the string "7".
        Guard.instance.reporter = new EventDispatcher(callback);
        Guard.instance.reportError(new ReportException(7, "x"));
        assertEquals("7", errors.get(0).code);
        assertEquals("x", errors.get(0).message);
        // The cause's message reads the message, then the code in brackets, as in "boom [5]".
        assertEquals("boom [5]", new SdkException(new ReportException(5, "boom")).getCause().getMessage());
    }
}
