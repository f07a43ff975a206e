// Stand-in for the DLNA control-point library: discovery of media renderers.
package dlna.control.manager;

import dlna.renderer.MediaRenderer;

public class DmrManager extends DeviceManager
{
	public DmrManager(String userAgent)
	{
		super(userAgent, MediaRenderer.class);
	}
}
