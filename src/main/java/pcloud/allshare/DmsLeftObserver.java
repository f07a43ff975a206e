/*
 * Event handler that logs the name of each media server reported as gone, through
 * AllShareManager's shared logger. It holds no state.
 */
package pcloud.allshare;

import dlna.av.discovery.DeviceLeftEventArgs;
import dlna.event.EventArgs;
import dlna.event.EventHandler;

final class DmsLeftObserver implements EventHandler
{

	DmsLeftObserver(AllShareManager allsharemanager)
	{
	}

	public final void handle(Object sender, EventArgs eventargs)
	{
		DeviceLeftEventArgs arg = (DeviceLeftEventArgs)eventargs;
		AllShareManager.LOG.info("[DLNA] DMS Leaved. - " + arg.getDevice().getName());
	}

}
