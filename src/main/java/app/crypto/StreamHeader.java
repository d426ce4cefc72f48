package app.crypto;

/**
 * Adds nothing to IntegerField; it serves only as a separate type.
 */
public class StreamHeader extends IntegerField {
}
