/*
 * Event handler that logs the name of each newly discovered media server through AllShareManager's
 * shared logger. It keeps no reference to the manager.
 */
package pcloud.allshare;

import dlna.av.discovery.DeviceDiscoveredEventArgs;
import dlna.event.EventArgs;
import dlna.event.EventHandler;

final class DmsDiscoveredObserver implements EventHandler
{

	DmsDiscoveredObserver(AllShareManager allsharemanager)
	{
	}

	public final void handle(Object sender, EventArgs eventargs)
	{
		DeviceDiscoveredEventArgs arg = (DeviceDiscoveredEventArgs)eventargs;
		AllShareManager.LOG.info("[DLNA] DMS Discovered. - " + arg.getDevice().getName());
	}

}
