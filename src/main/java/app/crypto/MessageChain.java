/*
 * Decodes a ContentInfo whose content must be SignedData and collects its certificates into items.
 * With two or more certificates, it rebuilds items as a chain in which each certificate's issuer
 * name equals the next certificate's aliasName. head then wraps the first certificate, or is null
 * when there are none.
 */
package app.crypto;

import java.util.Vector;

public class MessageChain
{
	public Vector items = new Vector();
	public ChainHead head;

	public MessageChain()
	{
		byte[] shared = ClientContext.sharedBytes;
		head = null;
	}

	/**
	 * Removes and returns the first entry linked to item: with linkEarlier, one whose issuer
	 * equals item's aliasName; otherwise, one whose aliasName equals item's issuer. Returns null
	 * when no entry matches. Names are compared as strings.
	 */
	public final CertificateHolder unlinkNeighbor(CertificateHolder item, Vector items, boolean linkEarlier)
	{
		String previous = IoUtil.bytesToString(item.record.header.issuer.name.encoded);
		String next = IoUtil.bytesToString(item.record.header.aliasBox.aliasName.encoded);

		for (int i = 0; i<items.size(); i++)
		{
			CertificateHolder current = (CertificateHolder) items.get(i);

			if ((linkEarlier && next.equals(IoUtil.bytesToString(current.record.header.issuer.name.encoded)))
				|| (!(linkEarlier) && previous.equals(IoUtil.bytesToString(current.record.header.aliasBox.aliasName.encoded))))
			{
				items.removeElementAt(i);

				return current;
			}
		}

		return null;
	}

	public void parse(byte[] b)
	{
		ContentInfo contentInfo = new ContentInfo();
		contentInfo.decode(b);

		Node root = contentInfo.content.inner;

		if (!(root instanceof SignedData))
		{
			throw new ProtocolException(271, StringTable.decode(18921, 38, 81));
		}

		SignedData seq = (SignedData) root;

		for (int i = 0; i<seq.certificates.count(); i++)
		{
			items.add(seq.certificates.itemAt(i));
		}

		CertificateHolder current = null;

		if (items.size()>1)
		{
			Vector ordered = new Vector();

			current = (CertificateHolder) items.get(0);
			items.removeElementAt(0);
			ordered.add(current);

			// This loop grows the chain toward the front: for ordered [A], a B with B.issuer equal
			// to A's aliasName becomes [B, A].
			while ((current = unlinkNeighbor(current, items, true))!=null)
			{
				ordered.insertElementAt(current, 0);
			}

			current = (CertificateHolder) ordered.get(ordered.size()-1);

			// This loop extends the chain from its last element toward the back.
			while ((current = unlinkNeighbor(current, items, false))!=null)
			{
				ordered.add(current);
			}

			// Certificates that neither walk reached are dropped here.
			items.clear();

			for (int i = 0; i<ordered.size(); i++)
			{
				items.add(ordered.get(i));
			}
		}

		head = (items.size()==0 ? null : new ChainHead((CertificateHolder) items.get(0)));
	}
}
