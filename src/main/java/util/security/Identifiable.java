/*
 * Declares a single accessor for an object's identifier string.
 */
package util.security;

public interface Identifiable {
    public String getIdentifier();
}
