package app.crypto2

/**
 * The kind of operation a CipherRequest asks for; nothing reads members of it.
 */
class CryptographyType
