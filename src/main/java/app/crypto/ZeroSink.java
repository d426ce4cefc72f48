package app.crypto;

/*
 * Sink that discards all data.
 */
public class ZeroSink extends PassThroughFilter {
   public ZeroSink() {
      super.bytesNeeded = 2;
   }

   @Override
   public void write(byte[] data, int offset, int length) {
      super.bytesNeeded = 0;
   }
}
