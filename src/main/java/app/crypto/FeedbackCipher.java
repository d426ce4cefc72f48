package app.crypto;

/** Base of TeaCipher2. */
public class FeedbackCipher {
}
