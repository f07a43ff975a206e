package pcloud.peer.registry;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import com.msc.seclib.PeerInfo;

import pcloud.config.NetworkSettings;

/**
 * The peers of each pCloud, from the registry file (pcloud.peerRegistry):
 * {"pCloudId": [{"peerId": "...", "address": "127.0.0.2"}, ...], ...}.
 */
public final class PeerRegistry
{
	private static final PeerRegistry INSTANCE = new PeerRegistry();

	public static PeerRegistry getInstance()
	{
		return INSTANCE;
	}

	private JSONObject read() throws IOException
	{
		return new JSONObject(FileUtils.readFileToString(new File(NetworkSettings.getPeerRegistry()), "UTF-8"));
	}

	/**
	 * Adds the peers of the pCloud to list; none for an unknown pCloud.
	 */
	public void getPeerList(String pCloudId, Vector<PeerInfo> list) throws IOException
	{
		JSONArray peers = read().optJSONArray(pCloudId);
		for(int i = 0; peers != null && i < peers.length(); i++)
			list.add(new PeerInfo(peers.getJSONObject(i).getString("peerId")));
	}

	/**
	 * The address of a peer, or of the first peer of a pCloud; null when the registry has neither.
	 */
	public String getAddress(String id) throws IOException
	{
		JSONObject registry = read();
		JSONArray own = registry.optJSONArray(id);
		if(own != null && own.length() > 0)
			return own.getJSONObject(0).getString("address");
		for(Iterator it = registry.keys(); it.hasNext();)
		{
			JSONArray peers = registry.getJSONArray((String)it.next());
			for(int i = 0; i < peers.length(); i++)
				if(peers.getJSONObject(i).getString("peerId").equals(id))
					return peers.getJSONObject(i).getString("address");
		}
		return null;
	}
}
