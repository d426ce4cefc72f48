package app.crypto;

public class TeaCipher
    extends BlockCipherBase
{

   public int[] key = new int[4];

   public int rounds = 32;

   public int variant = 0;

   /** Constructs a TeaCipher with the given parameters. */
   public TeaCipher(byte[] key, byte[] iv, int mode, int padding, int rounds, int variant, int segmentBits) {
     super(iv, 8, 8, mode, padding, segmentBits);
     Xtea.readKey(key, this.key);
     this.rounds = rounds;
     this.variant = variant;
     this.ready = true;
   }

   /** Processes the current 8-byte block in place; the inline path runs XTEA decryption rounds. */
   @Override
   public void processBlock()
   {
     if (super.mode == 4 || super.mode == 3 || super.mode == 6)
     {
       Xtea.xteaCrypt(this.block, this.key, this.rounds, this.variant);
       return;
     }
     byte[] blk = this.block;
     final int[] k = this.key;
     final int rounds = this.rounds;
     final int variant = this.variant;
     int v0 = Xtea.readIntBE(blk, 0);
     int v1 = Xtea.readIntBE(blk, 4);
     int sum;
     final int delta = -1640531527; // 0x9E3779B9, golden ratio
     if (rounds == 32)
     {
       sum = -957401312;
     }
     else
     {
       sum = delta * rounds;
     }

     if (variant == 0)
     {
       // Variant 0 groups the shift and add terms differently from standard XTEA.
       for (int i = 0; i < rounds; i++)
       {
         v1 -= v0 << 4 ^ (v0 >>> 5) + v0 ^ sum + k[ (sum >>> 11) & 3];
         sum -= delta;
         v0 -= v1 << 4 ^ (v1 >>> 5) + v1 ^ sum + k[sum & 3];
       }
     }
     else
     {
       for (int i = 0; i < rounds; i++)
       {
         v1 -= ( (v0 << 4 ^ v0 >>> 5) + v0) ^ sum + k[ (sum >>> 11) & 3];
         sum -= delta;
         v0 -= ( (v1 << 4 ^ v1 >>> 5) + v1) ^ sum + k[sum & 3];
       }
     }
     Xtea.writeIntBE(v0, blk, 0);
     Xtea.writeIntBE(v1, blk, 4);
   }
}
