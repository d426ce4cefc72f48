/*
 * Holds one mutable long in a public field, readable and writable through any reference to the
 * object.
 */
package app.crypto;

public class Buffer {
    public long value;
}
