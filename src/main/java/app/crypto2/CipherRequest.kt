/*
 * Bundles a cryptography type, a key and the text to process into one request.
 */
package app.crypto2

class CipherRequest(
    private val cryptographyType: CryptographyType,
    private val key: String,
    private val text: String
)
