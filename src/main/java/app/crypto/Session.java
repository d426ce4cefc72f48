package app.crypto;

/**
 * A connection session. BigInt and RsaEngine hand it to CryptoFactory only as the random source
 * of a call; CryptoFactory draws from its own generator.
 */
public class Session {
}
