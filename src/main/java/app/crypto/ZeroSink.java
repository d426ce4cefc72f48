package app.crypto;

/*
 * Sink that discards all data.
 */
public class ZeroSink extends PassThroughFilter {
   public ZeroSink() {
      super.state = 2;
   }

   @Override
   public void write(byte[] data, int offset, int length) {
      super.state = 0;
   }
}
