/*
 * Encodes value under tag 2 and decodes a DER INTEGER of at most 4 bytes into a signed int.
 */
package app.crypto;

public class IntegerField extends Node
{
	public int value;

	public IntegerField()
	{
		super();

		tag=2;
		tagNumber=2;
	}

	@Override
	public void writeTo(DerNode nodeEncoded)
	{
		nodeEncoded.writeIntTagged(value,tag);
	}

	@Override
	public void decodeValue()
	{
		if (length>4)
		{
			throw new ProtocolException(446, StringTable.decodeAlternate(147,15,4));
		}

		value=0;

		// Starting from all ones sign-extends negatives: content 0xFF 0x7F gives 0xFFFFFFFF, then
		// 0xFFFFFF7F, which is -129.
		if ((content[0] & 0x80)!=0)
		{
			value=0xffffffff;
		}

		for (int i=0;i<length;i++)
		{
			value=(value<<8)|(content[i] & 0xff);
		}
	}
}
