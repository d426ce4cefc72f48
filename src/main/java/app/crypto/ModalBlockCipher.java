/*
 * Base for a block cipher that runs in one of several chaining modes chosen by the integer mode: 1
 * ECB, 2 CBC, 3 CFB, 4 OFB, 5 buffered ECB and 6 CTR, as the process methods each value calls
 * show. update checks bounds, then sends decrypting input straight to processDirect and routes
 * encryption through processByMode. Subclasses supply the abstract process methods that do the
 * block work. Checked exceptions escape undeclared through sneakyThrow.
 */
package app.crypto;

public abstract class ModalBlockCipher implements CipherTransform {
   public boolean finished;
   public int blockSize;
   public int streamMode;
   public byte[] workBlock;
   public byte[] key;
   public int mode;
   public int padding;
   public boolean decrypting;
   public byte[] buffer;
   public int bufferedCount;
   public int outputIndex;

   /**
    * Each field first gets a default and is then overwritten from the arguments. The key is cloned
    * when present, and buffer holds two blocks so processBuffered can keep up to that much pending
    * input.
    */
   public ModalBlockCipher(byte[] keyBytes, int size, int ignored, int mode, int padding, int stream) {
      this.finished = false;
      this.blockSize = 0;
      this.streamMode = 0;
      this.workBlock = null;
      this.key = null;
      this.mode = 2;
      this.padding = 1;
      this.decrypting = false;
      this.buffer = null;
      this.bufferedCount = 0;
      this.outputIndex = 0;
      this.blockSize = size;
      this.streamMode = stream;
      this.mode = mode;
      this.padding = padding;
      this.key = keyBytes != null?keyBytes.clone():null;
      this.workBlock = new byte[this.blockSize];
      this.buffer = new byte[this.blockSize * 2];
      this.bufferedCount = 0;
      this.outputIndex = 0;
   }

   @Override
   public boolean isFinished() {
      return this.finished;
   }

   @Override
   public int update(byte[] input, int inOffset, int len, byte[] output, int outOffset) {
      try {
         if(inOffset + len > input.length) {
            throw new Exception(StringDecoder.decode(0, 64, 70));
         } else if(outOffset + len > output.length) {
            throw new Exception(StringDecoder.decode(64, 65, 25));
         } else if(this.decrypting) {
            this.processDirect(input, inOffset, len, output, outOffset);
            return len;
         } else if(this.mode != 4 && this.mode != 3 && (this.mode != 6 || this.padding != 1)) {
            return this.processByMode(input, inOffset, len / this.blockSize * this.blockSize, output, outOffset);
         } else {
            return this.processByMode(input, inOffset, len, output, outOffset);
         }
      } catch (Throwable thrown) {
         // Every throwable, including the bound-check Exception above, is rethrown unchanged
         // without being declared.
         throw sneakyThrow(thrown);
      }
   }

   public int processByMode(byte[] input, int inOffset, int len, byte[] output, int outOffset) throws CryptoException {
      if(this.mode == 2) {
         this.processCbc(input, inOffset, len, output, outOffset);
      } else if(this.mode == 1) {
         this.processEcb(input, inOffset, len, output, outOffset);
      } else if(this.mode == 3) {
         // streamMode 8 selects the byte-wise variant of CFB and OFB; any other value uses the
         // block-wide one.
         if(this.streamMode == 8) {
            this.processCfb8(input, inOffset, len, output, outOffset);
         } else {
            this.processCfb(input, inOffset, len, output, outOffset);
         }
      } else if(this.mode == 4) {
         if(this.streamMode == 8) {
            this.processOfb8(input, inOffset, len, output, outOffset);
         } else {
            this.processOfb(input, inOffset, len, output, outOffset);
         }
      } else if(this.mode == 5) {
         // Only this mode can consume fewer bytes than it is given, so its own count is returned
         // instead of len.
         return this.processBuffered(input, inOffset, len, output, outOffset);
      }

      if(this.mode == 6) {
         this.processCtr(input, inOffset, len, output, outOffset);
      }

      return len;
   }

   // Processes whole blocks but keeps up to two blocks of input buffered.
   public int processBuffered(byte[] input, int inOffset, int len, byte[] output, int outOffset) throws CryptoException {
      int processed = 0;

      // processed becomes the largest multiple of blockSize that still leaves at most two blocks
      // pending: with blockSize 16, 10 bytes buffered and len 40, total is 50, processed rises to
      // 16 and then 32 and stops because 18 is not over 32, so 32 bytes go through ECB and 18 stay
      // buffered.
      int total = len + this.bufferedCount;
      for(; total - processed > this.blockSize * 2; processed += this.blockSize) {
         ;
      }

      if(processed > 0) {
         byte[] combined = new byte[total];
         System.arraycopy(this.buffer, 0, combined, 0, this.bufferedCount);
         System.arraycopy(input, inOffset, combined, this.bufferedCount, len);
         this.processEcb(combined, 0, processed, output, outOffset);
         this.bufferedCount = total - processed;
         System.arraycopy(combined, processed, this.buffer, 0, this.bufferedCount);
      } else {
         // Here total is at most two blocks, so the new input still fits in buffer.
         System.arraycopy(input, inOffset, this.buffer, this.bufferedCount, len);
         this.bufferedCount += len;
      }

      return processed;
   }

   public abstract void processCfb8(byte[] input, int inOffset, int len, byte[] output, int outOffset) throws CryptoException;

   public abstract void processCtr(byte[] input, int inOffset, int len, byte[] output, int outOffset) throws CryptoException;

   public abstract void processOfb(byte[] input, int inOffset, int len, byte[] output, int outOffset) throws CryptoException;

   public abstract void processCfb(byte[] input, int inOffset, int len, byte[] output, int outOffset) throws CryptoException;

   public abstract void processOfb8(byte[] input, int inOffset, int len, byte[] output, int outOffset) throws CryptoException;

   public abstract void processCbc(byte[] input, int inOffset, int len, byte[] output, int outOffset) throws CryptoException;

   public abstract void processDirect(byte[] input, int inOffset, int len, byte[] output, int outOffset) throws CryptoException;

   public abstract void processEcb(byte[] input, int inOffset, int len, byte[] output, int outOffset) throws CryptoException;

   public void incrementCounter(byte[] counter) {
      // Increments the counter as a big-endian number and carries leftward while a byte wraps to
      // zero: {0x00, 0xFF} becomes {0x01, 0x00}, and all-0xFF bytes wrap to all zeros.
      for(int index = counter.length - 1; index >= 0; --index) {
         counter[index] = (byte)(counter[index] + 1 & 255);
         if(counter[index] != 0) {
            break;
         }
      }

   }

   // Throws a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
