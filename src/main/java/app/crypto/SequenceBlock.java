/*
 * Handles a tag-48 sequence holding an IntegerField followed by an AddressRecord. parseContents
 * parses them in that order and returns early whenever one is incomplete, so a later call resumes
 * where it stopped. writeTo writes the integer directly from header's value and tag.
 */
package app.crypto;

public class SequenceBlock extends Node
{
	public IntegerField header = new IntegerField();
	public AddressRecord body = new AddressRecord();

	public SequenceBlock()
	{
		super();

		tag = 48;
	}

	@Override
	public void writeTo(DerNode node)
	{
		DerNode temp=new DerNode();

		temp.writeIntTagged(header.value,header.tag);
		body.encode(temp);

		temp.wrapTag=tag;
		node.appendEncoded(temp.encode());
	}

	@Override
	public int parseContents(byte[] b, int start)
	{
		int offset=start;

		offset=header.parse(b,offset);

		if (!(header.complete))
		{
			return offset;
		}

		offset=body.parse(b,offset);

		if (!(body.complete))
		{
			return offset;
		}

		return finish(b,offset);
	}
}
