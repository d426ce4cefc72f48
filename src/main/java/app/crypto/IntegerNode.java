package app.crypto;

/** INTEGER kept as its content octets (a DSA private value). */
public class IntegerNode extends DerElement {
}
