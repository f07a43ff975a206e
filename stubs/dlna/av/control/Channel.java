// Stand-in for the DLNA control-point library: RenderingControl channels.
package dlna.av.control;

public enum Channel
{
	MASTER("Master");

	private final String value;

	Channel(String value)
	{
		this.value = value;
	}

	@Override
	public String toString()
	{
		return value;
	}
}
