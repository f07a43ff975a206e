// Stand-in for the DLNA control-point library: a media server (DMS).
package dlna.server;

import org.w3c.dom.Element;

import dlna.Device;

public class MediaServer extends Device
{
	public MediaServer(String location, Element device)
	{
		super(location, device);
	}
}
