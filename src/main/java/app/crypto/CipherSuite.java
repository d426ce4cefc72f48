/*
 * Describes a block cipher whose encryptor and decryptor are both Rc4Transform objects built from
 * the key, IV, modeIndex and direction. Sizes are kept in bits and divided by 8 when random bytes
 * are drawn from CryptoFactory.
 */
package app.crypto;

/**
 * Cipher suite whose streams both require ClientContext.trackingEnabled;
 * keys and IVs are filled with bytes from CryptoFactory.
 */

public class CipherSuite extends BlockCipher
{
	public CipherSuite()
	{
		super();

		// The key range starts at 8 bits in limitedMode and at 112 bits otherwise, and runs to
		// 2048 in steps of 8.
		keySizes = new SizeRange[]{new SizeRange(ClientContext.limitedMode ? 8 : 112, 2048, 8)};
		ivSizes = new SizeRange[]{new SizeRange(8, 2048, 8)};

		ivSize = 64;
		blockSize = 64;
		keySize = 128;
		direction = 1;
	}

	@Override
	public void generateIv()
	{
		setIv(
			CryptoFactory.randomBytes(
			ivSize / 8));
	}

	@Override
	public CipherTransform createEncryptor(byte[] k, byte[] iv)
	{
		try
		{
			// This check sits inside the try, so the CryptoException leaves through sneakyThrow
			// with its type unchanged.
			if (!(ClientContext.trackingEnabled))
			{
				throw new CryptoException(Messages.text(0, 18, 18));
			}

			return new Rc4Transform(k, iv, modeIndex, direction);
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	@Override
	public CipherTransform createDecryptor(byte[] k, byte[] iv)
	{
		try
		{
			if (!(ClientContext.trackingEnabled))
			{
				throw new CryptoException(Messages.text(18, 18, 62));
			}

			return new Rc4Transform(k, iv, modeIndex, direction);
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	@Override
	public void generateKey()
	{
		// With the default keySize of 128 this draws 16 bytes; generateIv likewise draws 8 bytes
		// for ivSize 64.
		setKey(CryptoFactory.randomBytes(keySize / 8));
	}

	/**
	 * Works in place: it takes data.length keystream bytes from the cipher, advancing its state by
	 * that many, and XORs them into data, so the same call both encrypts and decrypts.
	 */
	public static void xorKeystream(byte[] data, Rc4Cipher cipher)
	{
		//create a temporary array for xorring the byte array
		byte[] keystream = new byte[data.length];

		cipher.nextBytes(keystream);

		for (int i = 0; i<data.length; i++)
		{
			data[i] ^= keystream[i];
		}
	}

	/**
	 * Rethrows any Throwable, checked ones included, without declaring it. It never returns
	 * normally; the RuntimeException return type only lets callers write throw.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
