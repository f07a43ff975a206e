// Stand-in for the DLNA control-point library: the process-wide control point.
package dlna.control.manager;

public final class ControlPoint
{
	private static final ControlPoint INSTANCE = new ControlPoint();

	public static ControlPoint getInstance()
	{
		return INSTANCE;
	}
}
