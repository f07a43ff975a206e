/*
 * Event handler that logs the name of each media renderer reported as gone, through
 * AllShareManager's shared logger. It holds no state.
 */
package pcloud.allshare;

import dlna.av.discovery.DeviceLeftEventArgs;
import dlna.event.EventArgs;
import dlna.event.EventHandler;

final class DmrLeftObserver implements EventHandler
{

	DmrLeftObserver(AllShareManager allsharemanager)
	{
	}

	public final void handle(Object sender, EventArgs eventargs)
	{
		DeviceLeftEventArgs arg = (DeviceLeftEventArgs)eventargs;
		AllShareManager.LOG.info("[DLNA] DMR Leaved. - " + arg.getDevice().getName());
	}

}
