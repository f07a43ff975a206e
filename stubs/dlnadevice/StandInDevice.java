// Plain stand-in for a DLNA device: a media renderer (DMR) or media server (DMS) answering UPnP over HTTP.
package dlnadevice;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dlna.Service;
import dlna.text.ValueFormatter;

/**
 * Usage: StandInDevice renderer|server port name [no-stopped-reason]
 * Serves /description.xml and, for a renderer, the AVTransport and RenderingControl actions with
 * real state: transport state, URI and metadata, position, stopped reason, volume and mute.
 * X_GetStoppedReason is listed in /AVTransport/scpd.xml unless no-stopped-reason is given.
 */
public final class StandInDevice
{
	private static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
	private static final String RC = "urn:schemas-upnp-org:service:RenderingControl:1";

	private final boolean renderer;
	private final String name;
	private final boolean stoppedReason;
	private String state = "NO_MEDIA_PRESENT";
	private String uri = "";
	private String metadata = "";
	private long duration = -1;
	private long position = 0;
	private long playStart = 0;
	private String reason = "";
	private int volume = 50;
	private boolean mute = false;

	private StandInDevice(boolean renderer, String name, boolean stoppedReason)
	{
		this.renderer = renderer;
		this.name = name;
		this.stoppedReason = stoppedReason;
	}

	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(args[0].equals("renderer"), Integer.parseInt(args[1]), args[2], args.length < 4);
		System.out.println(args[0] + " " + args[2] + " at http://127.0.0.1:" + server.getAddress().getPort() + "/description.xml");
	}

	public static HttpServer start(boolean renderer, int port, String name, boolean stoppedReason) throws IOException
	{
		StandInDevice device = new StandInDevice(renderer, name, stoppedReason);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			try
			{
				device.handle(ex);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				send(ex, 500, "");
			}
			finally
			{
				ex.close();
			}
		});
		server.start();
		return server;
	}

	private void handle(HttpExchange ex) throws Exception
	{
		String path = ex.getRequestURI().getPath();
		// Only the description, the AVTransport SCPD and control POSTs are answered; the
		// RenderingControl and ContentDirectory SCPDs, ContentDirectory control and each
		// eventSubURL get 404, so GENA subscriptions that a UPnP device accepts fail here.
		if(path.equals("/description.xml"))
			send(ex, 200, description(ex.getLocalAddress().getPort()));
		else if(renderer && path.equals("/AVTransport/scpd.xml"))
		{
			// Actions are listed by name only, without the argumentList and serviceStateTable that
			// a UPnP SCPD carries.
			StringBuilder actions = new StringBuilder();
			for(String action : new String[] {"GetTransportInfo", "GetMediaInfo", "GetPositionInfo", "SetAVTransportURI",
					"Play", "Pause", "Stop", "Seek", stoppedReason ? "X_GetStoppedReason" : null})
				if(action != null)
					actions.append("<action><name>").append(action).append("</name></action>");
			send(ex, 200, "<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><actionList>" + actions
					+ "</actionList></scpd>");
		}
		else if(renderer && ex.getRequestMethod().equals("POST") && path.endsWith("/control"))
		{
			String soapAction = ex.getRequestHeaders().getFirst("SOAPACTION").replace("\"", "");
			String action = soapAction.substring(soapAction.indexOf('#') + 1);
			Element call = (Element)Service.parse(ex.getRequestBody()).getElementsByTagNameNS("*", action).item(0);
			Map<String, String> in = new LinkedHashMap<String, String>();
			for(Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
				if(n instanceof Element)
					in.put(n.getLocalName(), n.getTextContent());
			Map<String, Object> out = new LinkedHashMap<String, Object>();
			String fault;
			synchronized(this)
			{
				// act is not told which control URL was posted to, so a RenderingControl action
				// sent to /AVTransport/control runs too, where a UPnP device answers an action its
				// service lacks with 401 Invalid Action.
				fault = act(action, in, out);
			}
			String type = path.startsWith("/AVTransport") ? AVT : RC;
			StringBuilder body = new StringBuilder();
			for(Map.Entry<String, Object> e : out.entrySet())
				body.append('<').append(e.getKey()).append('>').append(Service.escape(String.valueOf(e.getValue())))
						.append("</").append(e.getKey()).append('>');
			String envelope = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>";
			if(fault == null)
				send(ex, 200, envelope + "<u:" + action + "Response xmlns:u=\"" + type + "\">" + body + "</u:" + action
						+ "Response></s:Body></s:Envelope>");
			else
				send(ex, 500, envelope + "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
						+ "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + fault.substring(0, 3)
						+ "</errorCode><errorDescription>" + fault.substring(4) + "</errorDescription></UPnPError></detail>"
						+ "</s:Fault></s:Body></s:Envelope>");
		}
		else
			send(ex, 404, "");
	}

	/**
	 * Runs the action on this renderer's state; null, or the fault as "code description".
	 */
	private String act(String action, Map<String, String> in, Map<String, Object> out)
	{
		if(!"0".equals(in.get("InstanceID")))
			return "718 Invalid InstanceID";
		if(in.containsKey("Channel") && !in.get("Channel").equals("Master"))
			return "402 Invalid Args";
		long now = position();
		switch(action)
		{
		case "GetTransportInfo":
			out.put("CurrentTransportState", state);
			out.put("CurrentTransportStatus", "OK");
			out.put("CurrentSpeed", "1");
			return null;
		// Leaves out NextURI, NextURIMetaData, PlayMedium, RecordMedium and WriteStatus, which the
		// AVTransport standard also returns.
		case "GetMediaInfo":
			out.put("NrTracks", uri.isEmpty() ? 0 : 1);
			out.put("MediaDuration", time(duration));
			out.put("CurrentURI", uri);
			out.put("CurrentURIMetaData", metadata);
			return null;
		// Leaves out RelCount and AbsCount, which the AVTransport standard also returns.
		case "GetPositionInfo":
			out.put("Track", uri.isEmpty() ? 0 : 1);
			out.put("TrackDuration", time(duration));
			out.put("TrackMetaData", metadata);
			out.put("TrackURI", uri);
			out.put("RelTime", ValueFormatter.format((int)now));
			out.put("AbsTime", ValueFormatter.format((int)now));
			return null;
		case "SetAVTransportURI":
			if(in.getOrDefault("CurrentURI", "").isEmpty())
				return "402 Invalid Args";
			uri = in.get("CurrentURI");
			metadata = in.getOrDefault("CurrentURIMetaData", "");
			int at = metadata.indexOf("duration=\"");
			// No media is fetched: the duration comes only from the first duration="..." in the
			// metadata, its fraction dropped ("0:03:25.000" gives 205), and is -1 without one.
			duration = at < 0 ? -1 : seconds(metadata.substring(at + 10, metadata.indexOf('"', at + 10)).replaceAll("\\..*", ""));
			position = 0;
			state = "STOPPED";
			return null;
		case "Play":
			if(uri.isEmpty())
				return "701 Transition not available";
			if(!"1".equals(in.get("Speed")))
				return "717 Play speed not supported";
			position = now;
			playStart = System.currentTimeMillis();
			state = "PLAYING";
			return null;
		case "Pause":
			if(!state.equals("PLAYING"))
				return "701 Transition not available";
			position = now;
			state = "PAUSED_PLAYBACK";
			return null;
		case "Stop":
			if(uri.isEmpty())
				return "701 Transition not available";
			position = 0;
			state = "STOPPED";
			reason = "STOPPED_BY_USER";
			return null;
		case "Seek":
			if(!"REL_TIME".equals(in.get("Unit")))
				return "710 Seek mode not supported";
			long target = seconds(in.getOrDefault("Target", ""));
			if(uri.isEmpty() || target < 0 || (duration >= 0 && target > duration))
				return "711 Illegal seek target";
			position = target;
			playStart = System.currentTimeMillis();
			return null;
		case "X_GetStoppedReason":
			if(!stoppedReason)
				return "401 Invalid Action";
			out.put("StoppedReason", reason);
			return null;
		case "GetMute":
			out.put("CurrentMute", mute ? "1" : "0");
			return null;
		case "SetMute":
			String desired = in.getOrDefault("DesiredMute", "");
			if(!desired.matches("0|1|true|false"))
				return "402 Invalid Args";
			mute = desired.equals("1") || desired.equals("true");
			return null;
		case "GetVolume":
			out.put("CurrentVolume", volume);
			return null;
		case "SetVolume":
			int level;
			try
			{
				level = Integer.parseInt(in.getOrDefault("DesiredVolume", ""));
			}
			catch(NumberFormatException e)
			{
				return "402 Invalid Args";
			}
			if(level < 0 || level > 100)
				return "601 Argument Value Out of Range";
			volume = level;
			return null;
		default:
			return "401 Invalid Action";
		}
	}

	/** The position now; a renderer that plays to the end of the media stops there. */
	private long position()
	{
		if(!state.equals("PLAYING"))
			return position;
		long now = position + (System.currentTimeMillis() - playStart) / 1000;
		if(duration >= 0 && now >= duration)
		{
			position = 0;
			state = "STOPPED";
			reason = "END_OF_MEDIA";
			return 0;
		}
		return now;
	}

	private static String time(long seconds)
	{
		return seconds < 0 ? "NOT_IMPLEMENTED" : ValueFormatter.format((int)seconds);
	}

	/** H:MM:SS in seconds; -1 when it is not a time. */
	private static long seconds(String time)
	{
		if(!time.matches("\\d+:\\d{1,2}:\\d{1,2}"))
			return -1;
		String[] parts = time.split(":");
		return Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60 + Long.parseLong(parts[2]);
	}

	private String description(int port)
	{
		String services = renderer
				? service(AVT, "AVTransport") + service(RC, "RenderingControl")
				: service("urn:schemas-upnp-org:service:ContentDirectory:1", "ContentDirectory");
		// Lacks manufacturer and modelName, which the UPnP Device Architecture requires in each
		// device element.
		return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
				+ "<device><deviceType>urn:schemas-upnp-org:device:" + (renderer ? "MediaRenderer" : "MediaServer") + ":1</deviceType>"
				+ "<friendlyName>" + Service.escape(name) + "</friendlyName><UDN>uuid:"
				+ UUID.nameUUIDFromBytes((name + port).getBytes(StandardCharsets.UTF_8)) + "</UDN><serviceList>" + services
				+ "</serviceList></device></root>";
	}

	private static String service(String type, String name)
	{
		return "<service><serviceType>" + type + "</serviceType><serviceId>urn:upnp-org:serviceId:" + name + "</serviceId>"
				+ "<SCPDURL>/" + name + "/scpd.xml</SCPDURL><controlURL>/" + name + "/control</controlURL><eventSubURL>/" + name
				+ "/event</eventSubURL></service>";
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
	}
}
