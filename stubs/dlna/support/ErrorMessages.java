// Stand-in for the DLNA control-point library: what a device's AVTransport service offers.
package dlna.support;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import dlna.Device;
import dlna.Service;
import dlna.ServiceType;

public final class ErrorMessages
{
	/** Whether the AVTransport service description lists the action. */
	public static boolean hasAction(Device device, String name)
	{
		try
		{
			Service service = device.getService(ServiceType.AV_TRANSPORT);
			NodeList actions = Service.parse(service.getScpdUrl().openStream()).getElementsByTagNameNS("*", "action");
			for(int i = 0; i < actions.getLength(); i++)
				if(Service.text((Element)actions.item(i), "name").equals(name))
					return true;
		}
		catch(Exception e)
		{
			// no description: the action can't be relied on
		}
		return false;
	}
}
