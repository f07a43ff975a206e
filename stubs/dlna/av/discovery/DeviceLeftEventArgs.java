// Stand-in for the DLNA control-point library: a device has left.
package dlna.av.discovery;

import dlna.Device;
import dlna.event.EventArgs;

public class DeviceLeftEventArgs extends EventArgs
{
	private final Device device;

	public DeviceLeftEventArgs(Device device)
	{
		this.device = device;
	}

	public Device getDevice()
	{
		return device;
	}
}
