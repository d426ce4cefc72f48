package app.device.info;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.UUID;

import report.DeviceProperty;
import report.ReportException;
import report.ReportSession;
import util.IoUtil;
import util.security.NativeCallback;

/**
 * Holds the current report session, the collected properties and the device id; records the values a dialog
 * session gives and reads them back.
 */
public class CoreSession {

    /** The keys whose values are read back as the pass mark, the time stamp and the session id. */
    static final String PASS_MARK = IoUtil.decodeF(16, 10, 95);
    static final String TIME_STAMP = IoUtil.decodeF(26, 21, 41);
    static final String SESSION_ID = IoUtil.decodeF(47, 18, 54);
    /** The keys Session stores values under: subtitle, fields C, A, B, D and the timeout. */
    static final String[] STORED = {IoUtil.decodeF(0, 16, 27), IoUtil.decodeF(138, 17, 33),
            IoUtil.decodeF(155, 20, 18), IoUtil.decodeF(175, 17, 118), IoUtil.decodeF(192, 15, 110),
            IoUtil.decodeF(207, 14, 23)};

    public final Context context;
    public NativeCallback callback;
    public SecurityConfig config;
    public ReportSession session;
    public List<DeviceProperty> properties;
    public Object pending;
    public Object cache;
    private String deviceId;
    public String title;

    public CoreSession(Context context, NativeCallback callback, SecurityConfig config) {
        this.context = context;
        this.callback = callback;
        this.config = config;
    }

    public void ensureSession() {
        if (session == null) {
            session = new ReportSession();
        }
    }

    public void releaseSession() {
        session = null;
    }

    /** Level 1 is information, 2 an error; the caller's native callback hears it too. */
    public void log(int level, String message, String tag) {
        if (level == 2) {
            Log.e(tag, message);
        } else {
            Log.i(tag, message);
        }
        if (callback != null) {
            callback.onCodeAndText(level, message, tag);
        }
    }

    /**
     * A command is a key followed by a value: the value is stored under the key. A bare key reads its value
     * back ("" when none was stored); the session id key reads the session's id.
     */
    public String record(String command) throws ReportException {
        if (session == null) {
            throw new ReportException(3, "no session");
        }
        for (String key : new String[] {PASS_MARK, TIME_STAMP, SESSION_ID}) {
            if (command.equals(key)) {
                String value = session.records.get(key);
                if (value == null && key.equals(SESSION_ID)) {
                    return session.getId();
                }
                return value == null ? "" : value;
            }
        }
        for (String key : STORED) {
            if (command.startsWith(key)) {
                session.records.put(key, command.substring(key.length()));
                return "";
            }
        }
        throw new ReportException(4, "unknown command");
    }

    public void setTitle(String title) throws ReportException {
        if (session == null) {
            throw new ReportException(3, "no session");
        }
        this.title = title;
    }

    public String getDeviceId() {
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
        }
        return deviceId;
    }
}
