package app.crypto;

public class Buffers {
    public Accumulator first = new Accumulator();
    public Accumulator second = new Accumulator();
    public Accumulator third = new Accumulator();
    public Accumulator fourth = new Accumulator();

    public Buffers() {
    }
}
