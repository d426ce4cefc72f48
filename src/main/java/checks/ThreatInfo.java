/*
 * Member-less interface; implementing it only marks a type, adding no methods.
 */
package checks;

public interface ThreatInfo {
}
