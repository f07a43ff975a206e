// Stand-in for the DLNA control-point library: AVTransport seek units.
package dlna.av.control;

public enum SeekMode
{
	TIME("REL_TIME");

	private final String value;

	SeekMode(String value)
	{
		this.value = value;
	}

	@Override
	public String toString()
	{
		return value;
	}
}
