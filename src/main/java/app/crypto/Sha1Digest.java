/*
 * Implements SHA-1. update copies input into a 64-byte block buffer, compresses each full block
 * with processBlock and keeps the 64-bit bit count in two ints. digest pads the last block,
 * appends the count and writes the 20-byte hash from the chaining values. Both methods throw
 * unless ClientContext.trackingEnabled is set. digest leaves finished set, so later calls return
 * the same hash until reset.
 */
package app.crypto;

public class Sha1Digest extends DigestEngine {
   /**
    * One additive constant for each group of 20 rounds in processBlock.
    */
   public static final int[] ROUND_CONSTANTS = new int[]{1518500249, 1859775393, -1894007588, -899497514};
   /**
    * Only the first five entries serve as chaining values; clone copies all 20.
    */
   public int[] state = new int[20];
   public int bufferOffset = 0;
   public byte[] buffer = new byte[64];
   /**
    * The message length in bits, held as the high and low 32-bit halves of one 64-bit count.
    */
   public int bitCountHigh = 0;
   public int bitCountLow = 0;
   public boolean finished = false;
   /**
    * Message schedule: 16 words loaded from the block, expanded to 80.
    */
   public int[] w = new int[80];

   public Sha1Digest() {
      this.outputBits = 160;
      this.reset();
   }

   @Override
   public void update(byte[] data, int offset, int length) {
      if(!ClientContext.trackingEnabled) {
         throw new ProtocolException(702, IntTriples.decode(19, 19, 105));
      } else if(data == null) {
         throw new BadValueException(IntTriples.decode(38, 4, 63));
      } else {
         while(length > 0) {
            // Copies only up to the end of the current block: with bufferOffset 60 and length 10,
            // 4 bytes complete the block, it is compressed, and the next pass copies the other 6.
            int remainingCapacity = Math.min(length, 64 - this.bufferOffset);
            System.arraycopy(data, offset, this.buffer, this.bufferOffset, remainingCapacity);
            offset += remainingCapacity;
            length -= remainingCapacity;
            this.bufferOffset += remainingCapacity;
            // Adds 8 bits for each byte copied to the low word.
            int newLow = this.bitCountLow + remainingCapacity * 8;
            // carry into the high word when the low word wraps around
            if(this.bitCountLow < 0 && newLow >= 0 && ++this.bitCountHigh == 0) {
               return;
            }

            this.bitCountLow = newLow;
            if(this.bufferOffset == 64) {
               // processBlock also sets bufferOffset back to 0.
               this.processBlock();
            }
         }
      }
   }

   @Override
   public Object clone() {
      Sha1Digest s = new Sha1Digest();

      for(int i = 0; i < 20; ++i) {
         s.state[i] = this.state[i];
      }

      s.bufferOffset = this.bufferOffset;

      for(int i = 0; i < this.buffer.length; ++i) {
         s.buffer[i] = this.buffer[i];
      }

      s.bitCountHigh = this.bitCountHigh;
      s.bitCountLow = this.bitCountLow;
      s.finished = this.finished;

      for(int i = 0; i < this.w.length; ++i) {
         s.w[i] = this.w[i];
      }

      return s;
   }

   @Override
   public byte[] digest() {
      if(!ClientContext.trackingEnabled) {
         throw new ProtocolException(702, IntTriples.decode(0, 19, 37));
      } else {
         // Padding is applied only once; a second digest call skips straight to reading the state.
         if(!this.finished) {
            // Padding needs one 0x80 byte plus 8 length bytes. From offset 56 up there is no room,
            // so the marker goes into this block and the length into an extra zero-filled block.
            // At offset 55 the marker takes byte 55 and the length still fits.
            if(this.bufferOffset > 55) {
               this.buffer[this.bufferOffset++] = -128;

               while(this.bufferOffset < 64) {
                  this.buffer[this.bufferOffset++] = 0;
               }

               this.processBlock();

               while(this.bufferOffset < 56) {
                  this.buffer[this.bufferOffset++] = 0;
               }
            } else {
               this.buffer[this.bufferOffset++] = -128;

               while(this.bufferOffset < 56) {
                  this.buffer[this.bufferOffset++] = 0;
               }
            }

            // The bit count is stored big-endian in the last 8 bytes of the final block.
            this.buffer[56] = (byte)(this.bitCountHigh >>> 24);
            this.buffer[57] = (byte)(this.bitCountHigh >>> 16);
            this.buffer[58] = (byte)(this.bitCountHigh >>> 8);
            this.buffer[59] = (byte)this.bitCountHigh;
            this.buffer[60] = (byte)(this.bitCountLow >>> 24);
            this.buffer[61] = (byte)(this.bitCountLow >>> 16);
            this.buffer[62] = (byte)(this.bitCountLow >>> 8);
            this.buffer[63] = (byte)this.bitCountLow;
            this.processBlock();

            // After the last block the buffer and counters are zeroed.
            for(int k = 0; k < 64; ++k) {
               this.buffer[k] = 0;
            }

            this.bitCountLow = 0;
            this.bitCountHigh = 0;
            this.finished = true;
         }

         this.output = new byte[20];

         for(int j = 0; j < 20; ++j) {
            // Each state word gives four bytes, most significant first: j = 5 takes bits 23..16 of
            // state[1].
            this.output[j] = (byte)(this.state[j >>> 2] >>> (3 - (j & 3)) * 8);
         }

         return this.output;
      }
   }

   @Override
   public void reset() {
      // Restores the standard initial chaining values. Old buffer bytes stay, but with
      // bufferOffset at 0 they are overwritten before they are used.
      this.bitCountLow = 0;
      this.bitCountHigh = 0;
      this.bufferOffset = 0;
      this.state[0] = 1732584193;
      this.state[1] = -271733879;
      this.state[2] = -1732584194;
      this.state[3] = 271733878;
      this.state[4] = -1009589776;
      this.finished = false;
   }

   public final void processBlock() {
      int t;
      int offset;
      for(t = 0; t < 16; ++t) {
         // Bytes are read big-endian into 32-bit words; the masks drop the sign bits a negative
         // byte brings when it is widened to int.
         this.w[t] = this.buffer[offset = (t << 2)] << 24 & -16777216;
         this.w[t] |= this.buffer[offset + 1] << 16 & 16711680;
         this.w[t] |= this.buffer[offset + 2] << 8 & '\uff00';
         this.w[t] |= this.buffer[offset + 3] & 255;
      }

      for(t = 16; t < 80; ++t) {
         int val = this.w[t - 3] ^ this.w[t - 8] ^ this.w[t - 14] ^ this.w[t - 16];
         // Each expanded word is the XOR of four earlier words, rotated left by 1.
         this.w[t] = val << 1 | val >>> 31;
      }

      int a = this.state[0];
      int b = this.state[1];
      int c = this.state[2];
      int d = this.state[3];
      int e = this.state[4];

      int temp;
      // The first 20 rounds use the choice function, which takes bits of c where b is set and bits
      // of d elsewhere.
      for(t = 0; t < 20; ++t) {
         temp = e + (a << 5 | a >>> 27) + (b & c | ~b & d) + this.w[t] + ROUND_CONSTANTS[0];
         e = d;
         d = c;
         // b rotated left by 30 becomes the new c.
         c = b << 30 | b >>> 2;
         b = a;
         a = temp;
      }

      // Rounds 20 to 39 use the parity function of b, c and d.
      for(t = 20; t < 40; ++t) {
         temp = e + (a << 5 | a >>> 27) + (b ^ c ^ d) + this.w[t] + ROUND_CONSTANTS[1];
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = temp;
      }

      // Rounds 40 to 59 use the majority function, where each bit is set when at least two of b, c
      // and d have it set.
      for(t = 40; t < 60; ++t) {
         temp = e + (a << 5 | a >>> 27) + (b & c | b & d | c & d) + this.w[t] + ROUND_CONSTANTS[2];
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = temp;
      }

      // The last 20 rounds use the parity function again, with the fourth constant.
      for(t = 60; t < 80; ++t) {
         temp = e + (a << 5 | a >>> 27) + (b ^ c ^ d) + this.w[t] + ROUND_CONSTANTS[3];
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = temp;
      }

      // The round output is added into the chaining values modulo 2^32.
      this.state[0] += a;
      this.state[1] += b;
      this.state[2] += c;
      this.state[3] += d;
      this.state[4] += e;
      // Marks the buffer empty so the next byte starts a new block.
      this.bufferOffset = 0;
   }
}
