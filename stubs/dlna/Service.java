// Stand-in for the DLNA control-point library: a device's service, called by SOAP over HTTP.
package dlna;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Service
{
	private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";

	private final String type;
	private final String location;
	private final String controlUrl;
	private final String scpdUrl;

	Service(String type, String location, String controlUrl, String scpdUrl)
	{
		this.type = type;
		this.location = location;
		this.controlUrl = controlUrl;
		this.scpdUrl = scpdUrl;
	}

	/** The service description's URL. */
	public URL getScpdUrl() throws IOException
	{
		return new URL(new URL(location), scpdUrl);
	}

	/**
	 * Sends the action to the control URL, resolved against location. A SOAP fault comes back as
	 * an Action named Fault with arguments FaultCode and detail.
	 */
	public Action invoke(Action action, String location)
	{
		StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + SOAP
				+ "\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action.getName()
				+ " xmlns:u=\"" + type + "\">");
		for(Object o : action.arguments)
		{
			Argument argument = (Argument)o;
			body.append('<').append(argument.name).append('>').append(escape(argument.getValue()))
					.append("</").append(argument.name).append('>');
		}
		body.append("</u:").append(action.getName()).append("></s:Body></s:Envelope>");
		try
		{
			HttpURLConnection connection = (HttpURLConnection)new URL(new URL(location), controlUrl).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
			connection.setRequestProperty("SOAPACTION", "\"" + type + "#" + action.getName() + "\"");
			try(OutputStream out = connection.getOutputStream())
			{
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			Element reply = firstElement(parse(in).getElementsByTagNameNS(SOAP, "Body").item(0));
			ArrayList arguments = new ArrayList();
			if(reply.getLocalName().equals("Fault"))
			{
				arguments.add(new Argument("FaultCode", DataType.INTEGER, text(reply, "errorCode")));
				arguments.add(new Argument("detail", DataType.STRING, text(reply, "errorDescription")));
				return new Action("Fault", arguments);
			}
			for(Node n = reply.getFirstChild(); n != null; n = n.getNextSibling())
				if(n instanceof Element)
					arguments.add(new Argument(n.getLocalName(), DataType.STRING, n.getTextContent()));
			return new Action(reply.getLocalName(), arguments);
		}
		catch(Exception e)
		{
			throw new TransferItem(501, "Action Failed: " + e);
		}
	}

	/**
	 * Invokes the named action with (name, value) argument pairs; a fault throws TransferItem.
	 */
	public Action call(String name, Object... pairs)
	{
		ArrayList arguments = new ArrayList();
		for(int i = 0; i < pairs.length; i += 2)
			arguments.add(new Argument((String)pairs[i], pairs[i + 1] instanceof Integer ? DataType.INTEGER : DataType.STRING, pairs[i + 1]));
		Action response = invoke(new Action(name, arguments), location);
		if(response.getName().equals("Fault"))
			throw new TransferItem(response.getArgument("FaultCode").getValue(), response.getArgument("detail").getValue());
		return response;
	}

	public static Document parse(InputStream in) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		try(InputStream stream = in)
		{
			return factory.newDocumentBuilder().parse(stream);
		}
	}

	/** The text of the first element of that name below parent, or "". */
	public static String text(Element parent, String name)
	{
		Node node = parent.getElementsByTagNameNS("*", name).item(0);
		return node == null ? "" : node.getTextContent().trim();
	}

	private static Element firstElement(Node parent)
	{
		Node node = parent.getFirstChild();
		while(!(node instanceof Element))
			node = node.getNextSibling();
		return (Element)node;
	}

	public static String escape(String text)
	{
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
