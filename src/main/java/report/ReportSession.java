/*
 * Tracks one session with a random UUID id, a list of reports, a map of recorded values and a
 * nested State. Calls follow an order: begin before save, and no begin or finish once finish has
 * set a reason; breaking it throws ReportException with code 1 for a finished session and 2 for
 * one not begun.
 */
package report;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.device.info.SecurityConfig;

/**
 * One verification session: its id, state, the reports it carries and the values recorded in it.
 */
public class ReportSession {

    private final String id = UUID.randomUUID().toString();
    private final ReportList reports = new ReportList();
    public final Map<String, String> records = new HashMap<>();
    public final State state = new State();
    public SecurityConfig config;
    public String finishReason;
    /**
     * Set by begin and never cleared; save checks it.
     */
    private boolean begun;
    private String value;

    public String getId() {
        return id;
    }

    public void begin() throws ReportException {
        if (finishReason != null) {
            throw new ReportException(1, "session " + id + " is finished");
        }
        begun = true;
    }

    public ReportList getReports() {
        return reports;
    }

    /**
     * Checks only begun, not finishReason, so save still succeeds after finish.
     */
    public void save(SecurityConfig config) throws ReportException {
        if (!begun) {
            throw new ReportException(2, "session " + id + " has not begun");
        }
        this.config = config;
    }

    /**
     * finish(null) leaves finishReason null, so the session still counts as open and can be begun
     * or finished again.
     */
    public void finish(String reason) throws ReportException {
        if (finishReason != null) {
            throw new ReportException(1, "session " + id + " is finished");
        }
        finishReason = reason;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static class State {
        public final Mode mode = new Mode();
        public String ownerId = "";

        public String getOwnerId() {
            return ownerId;
        }
    }

    /** The kind of challenge, as its two-digit code text; "" until one is known. */
    public static class Mode {
        /**
         * Starts empty rather than null, so getText callers can compare without a null check.
         */
        public String text = "";

        public String getText() {
            return text;
        }
    }
}
