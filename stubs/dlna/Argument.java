// Stand-in for the DLNA control-point library: a named action argument.
package dlna;

public class Argument
{
	final String name;
	private final DataType type;
	private final Object value;

	public Argument(String name, DataType type, Object value)
	{
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public String getValue()
	{
		return value == null ? null : value.toString();
	}
}
