/*
 * Keeps a charset for decoding and an encoding for encoding text; a null or empty value makes each
 * direction fall back to the default conversion. setMode chooses one of two presets, and on
 * request the constructor picks mode 1 for a Japan or Japanese locale and mode 0 otherwise.
 */
package app.crypto;

import java.util.Locale;
import java.util.Vector;

public class TextCodec extends TextConversions
{
	public String charset = null;
	public String encoding = null;

	public int mode = 0;
	public Vector names = new Vector();

	public TextCodec(boolean detectLocale)
	{
		super();

		if (detectLocale)
		{
			Locale currentLocale = Locale.getDefault();
			setMode((currentLocale.equals(Locale.JAPAN) || currentLocale.equals(Locale.JAPANESE)) ? 1 : 0);
		}
	}

	public String getCharset()
	{
		return (charset==null ? "" : charset);
	}

	public void setMode(int newMode)
	{
		// Out-of-range values become 0; for example, 5 or -1 both select mode 0. names is rebuilt
		// on every call.
		mode = (newMode<0 || newMode>=2 ? 0 : newMode);

		names = new Vector();

		switch (mode)
		{
			case 0:
				charset = null;
				encoding = null;

				names.addElement("");
				names.addElement(charsetSecondary);
				break;
			case 1:
				// Mode 1 sets charset to empty, so decodeText still uses newStringFromBytes while
				// encodeText uses charsetWide.
				encoding = charsetWide;
				charset = "";

				names.addElement("");
				names.addElement(charsetSecondary);
				break;
		}
	}

	public String decodeText(byte[] b)
	{
		return ((charset==null || charset.length()<=0) ? newStringFromBytes(b) : decodeWithCharset(b, 0, b.length, charset));
	}

	/**
	 * Splits at the first slash: "a/b" gives charset "a" and encoding "b". Without a slash, both
	 * get the whole value, and null gives both "".
	 */
	public void setContentType(String data)
	{
		if (data==null)
		{
			data="";
		}

		int index=data.indexOf("/");

		charset=index==-1 ? data : data.substring(0,index);

		if (index!=-1)
		{
			data=data.substring(index + 1);
		}

		encoding=data;
	}

	public byte[] encodeText(String data)
	{
		return ((encoding!=null && encoding.length()>0) ? encodeWithCharset(data, encoding) : data.getBytes());
	}

	public static Vector charsets = new Vector();

	static
	{
		charsets.addElement("");
		charsets.addElement(charsetSecondary);
	}
}
