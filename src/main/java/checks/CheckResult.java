/*
 * Empty marker interface; it declares no methods for implementers to provide.
 */
package checks;

public interface CheckResult {
}
