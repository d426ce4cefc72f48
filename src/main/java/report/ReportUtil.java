package report;

public final class ReportUtil {

    private ReportUtil() {
    }

    /** Wipes a property's value once the session that held it is gone. */
    public static void release(DeviceProperty property) {
        if (property != null) {
            property.value = null;
        }
    }
}
