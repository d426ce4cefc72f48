package report;

import java.util.ArrayList;

/**
 * The properties a report session carries.
 */
public class ReportList extends ArrayList<DeviceProperty> {
}
