/*
 * Declares a ChoiceBlock subclass that adds no fields or methods.
 */
package app.crypto;

public class DefaultBlockCipher extends ChoiceBlock {
}
