/*
 * Declares an interface that has no methods or constants.
 */
package app.crypto;

public interface Tagged {
}
