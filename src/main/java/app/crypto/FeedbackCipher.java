package app.crypto;

/** Base of Tea. */
public class FeedbackCipher {
}
