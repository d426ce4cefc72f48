/*
 * Groups four Accumulator fields, each created when the object is built.
 */
package app.crypto;

public class BufferSet {
    public Accumulator first = new Accumulator();
    public Accumulator second = new Accumulator();
    public Accumulator third = new Accumulator();
    public Accumulator fourth = new Accumulator();
}
