/*
 * Encodes a tag-48 sequence of TaggedItem entries, one after another, into a temporary node that
 * is then wrapped and appended. Any other entry type raises ProtocolException, and newItem creates
 * TaggedItem entries.
 */
package app.crypto;

public class TaggedListBlock extends ListNode
{
	public TaggedListBlock()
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
			if (items.get(i) instanceof TaggedItem)
			{
				((TaggedItem) items.get(i)).encode(temp);
			}
			else
			{
				throw new ProtocolException(222, Messages.detail(729,36,31));
			}
		}

		temp.wrapTag=tag;

		nodeEncoded.appendEncoded(temp.encode());
	}

	@Override
	public BaseStage newItem()
	{
		return new TaggedItem();
	}
}
