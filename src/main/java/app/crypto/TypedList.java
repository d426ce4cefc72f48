/*
 * List node with tag 0x30 that encodes each Element item into one buffer and appends that buffer,
 * wrapped in the tag, to dst.
 */
package app.crypto;

public class TypedList extends ListNode
{
	public TypedList()
	{
		tag = 0x30;
	}

	@Override
	public void writeTo(DerNode dst)
	{
		DerNode tmp = new DerNode();
		for (int i = 0; i < items.size(); i++)
		{
			// Any other item type stops encoding with a ProtocolException.
			if (!(items.get(i) instanceof Element))
			{
				throw new ProtocolException(222, Messages.text(129, 37, 66));
			}
			((Element) items.get(i)).encodeTo(tmp);
		}
		tmp.wrapTag = tag;
		dst.appendEncoded(tmp.encode());
	}

	@Override
	public BaseStage newItem()
	{
		return new Element();
	}
}
