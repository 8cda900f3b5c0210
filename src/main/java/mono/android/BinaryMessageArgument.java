/*
 * One named argument of a BinaryMessage.
 */
package mono.android;

/**
 * Holds one name and value pair; both start null, and setValue takes any Object, null included.
 */
public class BinaryMessageArgument
{
	private String name;
	private Object value;

	public String getName ()
	{
		return name;
	}

	public void setName (String name)
	{
		this.name = name;
	}

	public Object getValue ()
	{
		return value;
	}

	public void setValue (Object value)
	{
		this.value = value;
	}
}
