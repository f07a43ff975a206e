// Stand-in for the DLNA control-point library: discovery of media servers.
package dlna.control.manager;

import dlna.server.MediaServer;

public class DmsManager extends DeviceManager
{
	public DmsManager(String userAgent)
	{
		super(userAgent, MediaServer.class);
	}
}
