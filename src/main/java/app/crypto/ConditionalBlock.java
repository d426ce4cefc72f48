/*
 * Wraps a single inner node under a tag chosen by the caller. parse reads this node's own header
 * and then parses inner, which is a generic Node unless it was set earlier or by parseWith. It
 * returns early while inner is incomplete, so a later call can resume.
 */
package app.crypto;

public class ConditionalBlock extends Node
{
	public Node inner=null;

	public ConditionalBlock(int tagLocal)
	{
		super();

		tag=tagLocal;
	}

	@Override
	public int parse(byte[] b, int start)
	{
		// A call after completion consumes nothing.
		if (complete)
		{
			return start;
		}

		int offset=start;

		offset=super.parse(b,offset);

		if (inner==null)
		{
			// fall back to a generic node
			inner=new Node();
		}

		offset=inner.parse(b,offset);

		if (!(inner.complete))
		{
			return offset;
		}

		return finish(b,offset);
	}

	@Override
	public void writeTo(DerNode node)
	{
		DerNode temp=new DerNode();
		inner.encode(temp);
		temp.wrapTag=tag;
		node.appendEncoded(temp.encode());
	}

	/**
	 * Consumes nothing, because the value is read through inner by parse and parseWith.
	 */
	@Override
	public int parseContents(byte[] b, int start)
	{
		return start;
	}

	/**
	 * Works like parse but has no completion check; valueInner is used only when inner has not
	 * been set yet.
	 */
	public int parseWith(byte[] b, int start,Node valueInner)
	{
		int offset=start;

		offset=super.parse(b,offset);

		if (inner==null)
		{
			// use the given node for the value
			inner=valueInner;
		}

		offset=inner.parse(b,offset);

		if (!(inner.complete))
		{
			return offset;
		}

		return finish(b,offset);
	}
}
