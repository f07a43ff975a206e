/*
 * Event handler that logs the name of each newly discovered media renderer through
 * AllShareManager's shared logger. It keeps no reference to the manager.
 */
package pcloud.allshare;

import dlna.av.discovery.DeviceDiscoveredEventArgs;
import dlna.event.EventArgs;
import dlna.event.EventHandler;

final class DmrDiscoveredObserver implements EventHandler
{

	DmrDiscoveredObserver(AllShareManager allsharemanager)
	{
	}

	public final void handle(Object sender, EventArgs eventargs)
	{
		DeviceDiscoveredEventArgs arg = (DeviceDiscoveredEventArgs)eventargs;
		AllShareManager.LOG.info("[DLNA] DMR Discovered. - " + arg.getDevice().getName());
	}

}
