/*
 * Holds four name parts, all empty by default; the one-argument constructor puts the value in both
 * localName and qualifiedName.
 */
package app.crypto;

public class TextSet
{
	public String localName = "";
	public String prefix = "";
	public String namespaceUri = "";
	public String qualifiedName = "";

	public TextSet()
	{
		super();
	}

	public TextSet(String value)
	{
		super();

		localName = value;
		prefix = "";
		namespaceUri = "";
		qualifiedName = value;
	}

	public TextSet(String prefix, String localName, String namespaceUri, String qualifiedName)
	{
		super();

		this.localName = localName;
		this.prefix = prefix;
		this.namespaceUri = namespaceUri;
		this.qualifiedName = qualifiedName;
	}
}
