// Stand-in for the DLNA control-point library: a media renderer (DMR).
package dlna.renderer;

import org.w3c.dom.Element;

import dlna.Device;

public class MediaRenderer extends Device
{
	public MediaRenderer(String location, Element device)
	{
		super(location, device);
	}
}
