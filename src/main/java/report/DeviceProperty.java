/*
 * Holds one named property whose kind and level are fixed at construction; only value can change,
 * so ReportUtil.release can set it to null.
 */
package report;

/**
 * One collected device property or finding.
 */
public class DeviceProperty {

    public final String name;
    public String value;
    public final int kind;
    public final int level;

    public DeviceProperty(String name, String value, int kind, int level) {
        this.name = name;
        this.value = value;
        this.kind = kind;
        this.level = level;
    }
}
