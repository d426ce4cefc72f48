package app.crypto;

/** INTEGER element of an RSA private key. */
public class RsaKeyInteger extends DerElement {
}
