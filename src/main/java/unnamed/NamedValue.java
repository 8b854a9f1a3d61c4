package unnamed;

/**
 * One named entry of a DataTable: its name, its type code and its three-level array.
 */
public final class NamedValue
{
	private String name;
	private byte type;
	private Object value;

	public NamedValue(String name, byte type, Object value)
	{
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public final String getName()
	{
		return name;
	}

	public final Object getValue()
	{
		return value;
	}
}
