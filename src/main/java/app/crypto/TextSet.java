package app.crypto;

public class TextSet
{
	public String primary = "";
	public String secondary = "";
	public String tertiary = "";
	public String display = "";

	public TextSet()
	{
		super();
	}

	public TextSet(String value)
	{
		super();

		primary = value;
		secondary = "";
		tertiary = "";
		display = value;
	}

	public TextSet(String secondary, String primary, String tertiary, String display)
	{
		super();

		this.primary = primary;
		this.secondary = secondary;
		this.tertiary = tertiary;
		this.display = display;
	}
}
