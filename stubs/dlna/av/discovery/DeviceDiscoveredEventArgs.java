// Stand-in for the DLNA control-point library: a device has been found.
package dlna.av.discovery;

import dlna.Device;
import dlna.event.EventArgs;

public class DeviceDiscoveredEventArgs extends EventArgs
{
	private final Device device;

	public DeviceDiscoveredEventArgs(Device device)
	{
		this.device = device;
	}

	public Device getDevice()
	{
		return device;
	}
}
