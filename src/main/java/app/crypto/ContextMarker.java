/*
 * Empty marker interface that declares no methods for implementers to provide.
 */
package app.crypto;

public interface ContextMarker {
}
