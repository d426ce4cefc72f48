/*
 * Groups four Accumulator instances, each created when the Quad is built.
 */
package app.crypto;

public class Quad {
   public Accumulator first = new Accumulator();
   public Accumulator second = new Accumulator();
   public Accumulator third = new Accumulator();
   public Accumulator fourth = new Accumulator();
}
