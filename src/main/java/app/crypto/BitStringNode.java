package app.crypto;

/** BIT STRING parameter leaf: the content keeps its unused-bits octet first. */
public class BitStringNode extends RawRecord {
}
