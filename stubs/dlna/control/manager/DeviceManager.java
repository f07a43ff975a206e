// Stand-in for the DLNA control-point library: discovery, from the description URLs in the
// pcloud.dlna.devices setting (no SSDP multicast), of the devices of one type.
package dlna.control.manager;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.w3c.dom.Element;

import dlna.Device;
import dlna.Service;
import dlna.av.discovery.DeviceDiscoveredEventArgs;
import dlna.av.discovery.DeviceLeftEventArgs;
import dlna.event.Event;
import dlna.renderer.MediaRenderer;
import dlna.server.MediaServer;
import pcloud.config.NetworkSettings;

public abstract class DeviceManager
{
	public final Event deviceAdded = new Event();
	public final Event deviceRemoved = new Event();

	private final String userAgent;
	private final Class type;
	private final LinkedHashMap devices = new LinkedHashMap();
	private volatile Thread searcher;

	DeviceManager(String userAgent, Class type)
	{
		this.userAgent = userAgent;
		this.type = type;
	}

	/** Reads the description URLs again every pcloud.dlna.interval ms until stopped. */
	public synchronized void start()
	{
		if(searcher != null)
			return;
		searcher = new Thread(() -> {
			while(!Thread.currentThread().isInterrupted())
			{
				search();
				try
				{
					Thread.sleep(NetworkSettings.getDlnaInterval());
				}
				catch(InterruptedException e)
				{
					return;
				}
			}
		}, "DLNA search");
		searcher.setDaemon(true);
		searcher.start();
	}

	public synchronized void stop()
	{
		if(searcher != null)
			searcher.interrupt();
		searcher = null;
		for(Object id : new ArrayList(devices.keySet()))
			removeDevice((String)id);
	}

	/** Forgets every device, then searches again. */
	public void reset()
	{
		stop();
		start();
	}

	private void search()
	{
		HashSet seen = new HashSet();
		for(String location : NetworkSettings.getDlnaDevices())
		{
			try
			{
				URLConnection connection = new URL(location).openConnection();
				connection.setRequestProperty("User-Agent", userAgent);
				connection.setConnectTimeout(2000);
				connection.setReadTimeout(2000);
				// Only the first device element is read, so a renderer or server embedded under
				// another root device is never found, though under SSDP each embedded device
				// announces itself.
				Element element = (Element)Service.parse(connection.getInputStream()).getElementsByTagNameNS("*", "device").item(0);
				String deviceType = Service.text(element, "deviceType");
				Device device = deviceType.contains(":MediaRenderer:") ? new MediaRenderer(location, element)
						: deviceType.contains(":MediaServer:") ? new MediaServer(location, element) : null;
				if(!type.isInstance(device))
					continue;
				seen.add(device.getId());
				synchronized(this)
				{
					if(Thread.currentThread() != searcher || devices.containsKey(device.getId()))
						continue;
					devices.put(device.getId(), device);
				}
				deviceAdded.fire(this, new DeviceDiscoveredEventArgs(device));
			}
			catch(Exception e)
			{
				// not answering: gone, or not started yet
			}
		}
		// A device missing from one pass is dropped at once; under SSDP it stays until a byebye or
		// the end of its max-age.
		for(Object id : new ArrayList(devices.keySet()))
			if(!seen.contains(id) && Thread.currentThread() == searcher)
				removeDevice((String)id);
	}

	public synchronized Device getDevice(String id)
	{
		return (Device)devices.get(id);
	}

	public synchronized boolean contains(String id)
	{
		return devices.containsKey(id);
	}

	public synchronized ArrayList getDevices()
	{
		return new ArrayList(devices.values());
	}

	public void removeDevice(String id)
	{
		Device device;
		synchronized(this)
		{
			device = (Device)devices.remove(id);
		}
		if(device != null)
			deviceRemoved.fire(this, new DeviceLeftEventArgs(device));
	}
}
