/*
 * Lists the dialog kinds a session may show, plus INVALID.
 */
package app.device.info;

public enum DialogMode {
    TEXT,
    SINGLE_SELECT,
    MULTI_SELECT,
    OOB,
    HTML,
    INVALID,
}
