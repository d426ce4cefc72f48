package app.crypto2

/**
 * The state a CipherContext carries; nothing reads members of it.
 */
class CipherState
