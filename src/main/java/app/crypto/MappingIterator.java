/*
 * Adapts a raw Iterator by passing each element through convert. Null elements come out as null
 * without convert being called, and remove goes to the source unless readOnly is set.
 */
package app.crypto;

import java.util.Iterator;

public abstract class MappingIterator<OUT_T,IN_T> implements Iterator<OUT_T>
{
	public Iterator source = null;
	public boolean readOnly = false;

	public MappingIterator(Iterator source, boolean readOnly)
	{
		super();

		this.source = source;
		this.readOnly = readOnly;
	}

	public abstract OUT_T convert(IN_T value);

	@Override
	public boolean hasNext()
	{
		return source.hasNext();
	}

	@Override
	public OUT_T next()
	{
		Object value = source.next();

		return (value == null ? null : convert((IN_T) value));
	}

	@Override
	public void remove()
	{
		if (readOnly)
		{
			throw new UnsupportedOperationException(Strings.decode(196, 46, 79));
		}

		source.remove();
	}
}
