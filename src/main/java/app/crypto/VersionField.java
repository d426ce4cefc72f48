package app.crypto;

/**
 * The version INTEGER (of an RSAPrivateKey or a TBSCertificate); adds nothing to IntegerField.
 */
public class VersionField extends IntegerField {
}
