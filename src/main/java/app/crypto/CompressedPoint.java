package app.crypto;

/**
 * An Ed448 point read from or written to its 57-byte encoding.
 */
public class CompressedPoint extends FieldElement {
}
