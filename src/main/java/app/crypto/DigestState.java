/*
 * Sha3Digest set to 224-bit output with a 144-byte block; clone copies the state into a fresh
 * instance.
 */
package app.crypto;

public class DigestState extends Sha3Digest
{
	public DigestState()
	{
		super();

		outputBits = 224;
		blockBytes = 144;

		reset();
	}

	@Override
	public Object clone()
	{
		DigestState value=new DigestState();

		copyTo(value);

		return value;
	}
}
