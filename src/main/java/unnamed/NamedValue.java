package unnamed;

/**
 * One named entry of a DataTable: its name and its three-level array. Nothing reads the type code.
 */
public final class NamedValue
{
	private String name;
	/**
	 * Held as given; getValue returns this same reference.
	 */
	private Object value;

	public NamedValue(String name, byte type, Object value)
	{
		this.name = name;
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
