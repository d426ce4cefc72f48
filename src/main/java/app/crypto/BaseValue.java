package app.crypto;

/** Base of the small value holders; subclasses clone, compare and hash through it. */
public class BaseValue implements Cloneable {
}
