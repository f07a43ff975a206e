package pcloud.peer.net.http;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.http.HttpHost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.peer.registry.PeerRegistry;
import pcloud.peer.registry.PeerRequestException;

/**
 * HTTP client to other pClouds' peers; a peer that can't be reached throws PeerRequestException.
 */
public class PeerHttpClient extends DefaultHttpClient
{
	private static Logger log = LoggerFactory.getLogger(PeerHttpClient.class);

	public PeerHttpClient()
	{
		HttpConnectionParams.setConnectionTimeout(getParams(), 5000);
		setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
	}

	@Override
	protected ClientConnectionManager createClientConnectionManager()
	{
		return new SingleClientConnManager(SchemeRegistryFactory.createDefault())
		{
			@Override
			protected ClientConnectionOperator createConnectionOperator(SchemeRegistry registry)
			{
				return new DefaultClientConnectionOperator(registry)
				{
					@Override
					public void openConnection(OperatedClientConnection conn, HttpHost target, InetAddress local,
							HttpContext context, HttpParams params) throws IOException
					{
						try
						{
							super.openConnection(conn, target, local, context, params);
						}
						catch(IOException e)
						{
							throw new PeerRequestException("Peer " + target.toHostString() + " can't be reached", e);
						}
					}
				};
			}
		};
	}

	/**
	 * The URL of path on the peer (or the pCloud's first peer) that id names, at its registry
	 * address; an id that the registry lacks is taken as a host name. key is the pCloud id or
	 * auth key that the call is made for.
	 */
	public static String buildUrl(String id, String key, String port, String path)
	{
		String address = null;
		try
		{
			address = PeerRegistry.getInstance().getAddress(id);
		}
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
		}
		return "http://" + (address == null ? id : address) + port + path;
	}
}
