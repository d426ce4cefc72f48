/*
 * Empty abstract subclass of Channel that adds no members of its own.
 */
package app.crypto;

public abstract class AbstractKeyedCipher extends Channel {

}
