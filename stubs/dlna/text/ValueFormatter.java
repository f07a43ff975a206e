// Stand-in for the DLNA control-point library: UPnP time values.
package dlna.text;

public final class ValueFormatter
{
	/** Seconds as H:MM:SS. */
	public static String format(int seconds)
	{
		return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}
}
