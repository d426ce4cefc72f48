/*
 * Provides TEA primitives on big-endian 32-bit words: readKey turns a 16-byte key into four words,
 * and encipher runs the given number of rounds over an 8-byte block in place.
 */
package app.crypto;

/**
 * TEA Cipher
 */
public class Tea extends FeedbackCipher
{
	public static int readInt(byte[] p, int offset)
	{
		int temp;

		temp = (((int) (p[offset])) << 24) & 0xff000000;
		// Masking drops sign extension: byte 0x80 widens to 0xFFFFFF80, shifts to 0xFF800000 and
		// is masked to 0x00800000.
		temp |= (((int) (p[offset + 1])) << 16) & 0x00ff0000;
		temp |= (((int) (p[offset + 2])) << 8) & 0x0000ff00;
		temp |= (((int) (p[offset + 3])) & 0x000000ff);

		return temp;
	}

	public static void writeInt(int val, byte[] p, int offset)
	{
		p[offset] = (byte) (val>>>24);
		p[offset + 1] = (byte) (val>>>16);
		p[offset + 2] = (byte) (val>>>8);
		p[offset + 3] = (byte) val;
	}

	public static void readKey(byte[] k, int[] m)
	{
		for (int i = 0; i<4; i++)
		{
			m[i] = Tea.readInt(k, i * 4);
		}
	}

	public static void encipher(byte[] v, int[] k, int rounds)
	{
		int v0 = Tea.readInt(v, 0);
		int v1 = Tea.readInt(v, 4);
		int sum = 0;
		int delta = 0x9e3779b9;

		for (int i = 0; i<rounds; i++)
		{
			// sum and the word updates wrap modulo 2^32, following Java int arithmetic.
			sum += delta;
			v0 += ((v1<<4) + k[0]) ^ (v1 + sum) ^ ((v1>>>5) + k[1]);
			v1 += ((v0<<4) + k[2]) ^ (v0 + sum) ^ ((v0>>>5) + k[3]);
		}

		Tea.writeInt(v0, v, 0);
		Tea.writeInt(v1, v, 4);
	}
}
