// Stand-in for the sconnect system library: watches this machine's addresses every
// pcloud.address.interval ms and calls the observers when they change.
package sconnect.system;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;

import pcloud.config.NetworkSettings;

public final class NetworkAddress
{
	private static final NetworkAddress INSTANCE = new NetworkAddress();

	private final CopyOnWriteArrayList<AddressChangedObserver> observers = new CopyOnWriteArrayList<AddressChangedObserver>();

	private NetworkAddress()
	{
		Thread watcher = new Thread(() -> {
			HashSet last = addresses();
			while(true)
			{
				try
				{
					Thread.sleep(NetworkSettings.getAddressInterval());
				}
				catch(InterruptedException e)
				{
					return;
				}
				HashSet now = addresses();
				if(!now.equals(last))
					for(AddressChangedObserver observer : observers)
						observer.addressChanged();
				last = now;
			}
		}, "Address watcher");
		watcher.setDaemon(true);
		watcher.start();
	}

	public static NetworkAddress getInstance()
	{
		return INSTANCE;
	}

	public void addObserver(AddressChangedObserver observer)
	{
		observers.add(observer);
	}

	private static HashSet addresses()
	{
		HashSet addresses = new HashSet();
		try
		{
			for(NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces()))
				addresses.addAll(Collections.list(nif.getInetAddresses()));
		}
		catch(Exception e)
		{
			// none readable now
		}
		return addresses;
	}
}
