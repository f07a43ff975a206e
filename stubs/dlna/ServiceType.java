// Stand-in for the DLNA control-point library: the UPnP services called here.
package dlna;

public enum ServiceType
{
	AV_TRANSPORT("urn:schemas-upnp-org:service:AVTransport:"),
	RENDERING_CONTROL("urn:schemas-upnp-org:service:RenderingControl:");

	final String urn;

	ServiceType(String urn)
	{
		this.urn = urn;
	}
}
