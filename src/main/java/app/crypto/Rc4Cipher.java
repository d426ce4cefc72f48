/*
 * RC4 keystream generator: setKey runs the key schedule over the 256-entry state, and process
 * steps i and j through it.
 */
package app.crypto;

public class Rc4Cipher extends CipherBase {
   public int[] state = new int[256];
   public int[] indices = new int[]{0, 0};

   @Override
   public void process(byte[] data) {
      if (data != null && data.length > 0) {
         // i and j are restored from indices and saved back afterwards, so consecutive calls
         // continue one keystream. Each byte of data is replaced by the next keystream byte.
         int i = this.indices[0];
         int j = this.indices[1];

         for(int n = 0; n < data.length; ++n) {
            i = i + 1 & 255;
            j = j + this.state[i] & 255;
            var swap = this.state[i];
            this.state[i] = this.state[j];
            this.state[j] = swap;
            data[n] = (byte)(this.state[(this.state[i] + this.state[j]) & 255] & 255);
         }

         this.indices[0] = i;
         this.indices[1] = j;
      }

   }

   public void setKey(byte[] key) {
      this.indices[1] = 0;
      this.indices[0] = 0;
      // A null or empty key resets i and j but leaves state as it was. Key bytes repeat
      // cyclically: with a 3-byte key, i = 4 uses key[1].
      if (key != null && key.length != 0) {
         for(int i = 0; i < 256; ++i) {
            this.state[i] = i;
         }

         int j = 0;

         for(int i = 0; i < 256; ++i) {
            j = j + this.state[i] + key[i % key.length] & 255;
            int swap = this.state[i];
            this.state[i] = this.state[j];
            this.state[j] = swap;
         }

      }
   }
}
