/*
 * Encodes a tag-48 sequence of ListItem entries. Each one is encoded into a temporary DerNode,
 * which is then wrapped in the tag and appended. Any other item type raises ProtocolException, and
 * newItem creates ListItem entries.
 */
package app.crypto;

import app.text.TextDecoder;

public class ItemListBlock extends ListNode
{
	public ItemListBlock()
	{
		super();

		tag=48;
	}

	@Override
	public void writeTo(DerNode nodeEncoded)
	{
		DerNode temp=new DerNode();

		for(int i=0;i<items.size();i++)
		{
			if (items.get(i) instanceof ListItem)
			{
				((SequenceType) items.get(i)).encode(temp);
			}
			else
			{
				throw new ProtocolException(222, TextDecoder.decode("",46,41,86));
			}
		}

		temp.wrapTag=tag;

		nodeEncoded.appendEncoded(temp.encode());
	}

	@Override
	public BaseStage newItem()
	{
		return new ListItem();
	}
}
