package app.crypto;

public class ChoiceBlock extends Node
{
	public ObjectIdNode prefix=new ObjectIdNode();
	public Node selected;

	public boolean resolved=false;

	public ChoiceBlock()
	{
		super();

		selected = new Node();

		tag=48;

		selected.mandatory=false;
		selected.present=true;
	}

	@Override
	public void writeTo(DerNode nodeEncoded)
	{
		DerNode temp=new DerNode();

		prefix.encode(temp);

		if (selected.present)
		{
			selected.encode(temp);
		}

		temp.wrapTag=tag;

		nodeEncoded.appendEncoded(temp.encode());
	}

	@Override
	public int parseContents(byte[] b, int start)
	{
		int offset=start;

		offset=prefix.parse(b,offset);

		if (!(prefix.complete))
		{
			return offset;
		}

		if (indefiniteLength && offset+1>=b.length)
		{
			return offset;
		}

		if (!(resolved))
		{
			int lengthRemaining=prefix.headerLength + prefix.length;

			if (indefiniteLength)
			{
				// an end-of-contents marker right after the prefix means there is no value
				if (((b[offset] & 0xff)==0) && (readLength(b,offset+1)==0))
				{
					selected.present=false;
				}
			}
			else
			{
				// the prefix takes up all the content, so there is no value
				if (lengthRemaining>=length)
				{
					selected.present=false;
				}
			}

			resolved=true;
		}

		if (selected.present)
		{
			if (selected.headerParsed)
			{
				// a value left partly parsed by an earlier call goes on where it stopped
			}
			else if (prefix.oidString.equals(PkcsOids.stringOid))
			{
				selected=new StringNode();
			}
			else if (prefix.oidString.equals(PkcsOids.identifierOid))
			{
				selected=new ObjectIdNode();
			}
			else if (prefix.oidString.equals(PkcsOids.bitStringOid))
			{
				selected=new BitStringNode();
			}
			else if (prefix.oidString.equals(PkcsOids.addressOid))
			{
				selected=new AddressRecord();
			}
			else if (prefix.oidString.equals(PkcsOids.sequenceOid))
			{
				selected=new SequenceBlock();
			}

			offset=selected.parse(b,offset);

			if (!(selected.complete))
			{
				return offset;
			}

			selected.resolve();
		}

		return finish(b,offset);
	}
}
