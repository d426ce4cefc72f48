/*
 * Pairs a cipher state with an optional label, which defaults to null.
 */
package app.crypto2

class CipherContext(val state: CipherState, val label: String? = null)
