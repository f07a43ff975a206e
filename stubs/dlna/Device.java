// Stand-in for the DLNA control-point library: a UPnP device read from its description.
package dlna;

import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Device
{
	private final String location;
	private final String name;
	private final String id;
	private final HashMap services = new HashMap();

	protected Device(String location, Element device)
	{
		this.location = location;
		this.name = Service.text(device, "friendlyName");
		this.id = Service.text(device, "UDN");
		NodeList list = device.getElementsByTagNameNS("*", "service");
		for(int i = 0; i < list.getLength(); i++)
		{
			Element service = (Element)list.item(i);
			String type = Service.text(service, "serviceType");
			for(ServiceType known : ServiceType.values())
				if(type.startsWith(known.urn))
					services.put(known, new Service(type, location, Service.text(service, "controlURL"), Service.text(service, "SCPDURL")));
		}
	}

	public String getName()
	{
		return name;
	}

	/** The UDN. */
	public String getId()
	{
		return id;
	}

	/** The URL of the device description. */
	public String getLocation()
	{
		return location;
	}

	/** Null when the device has no such service. */
	public Service getService(ServiceType type)
	{
		return (Service)services.get(type);
	}
}
