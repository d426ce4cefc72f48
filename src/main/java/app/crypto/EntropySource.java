package app.crypto;

import java.security.SecureRandom;

/**
 * Random source handed to CryptoFactory.randomBytes.
 */
public class EntropySource extends SecureRandom {
}
