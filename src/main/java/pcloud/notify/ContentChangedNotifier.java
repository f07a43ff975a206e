/*
 * Sends a JSON POST to each peer registered under a given pCloud id, except the local peer,
 * telling that peer that content has changed. sendContentChangedNotification gets the peer list
 * from the shared PeerRegistry and builds one request per peer, naming the local peer id in the
 * body. It hands each request to executeRequest. executeRequest opens a new PeerHttpClient for
 * every call, returns the status code or -1, and shuts that client's connection manager down
 * afterwards.
 */
package pcloud.notify;

import com.msc.seclib.PeerInfo;

import java.io.IOException;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.app.session.SessionUtils;
import pcloud.peer.net.http.PeerHttpClient;
import pcloud.peer.registry.PeerRegistry;
import pcloud.peer.registry.PeerRequestException;

public class ContentChangedNotifier {

	private static Logger log = LoggerFactory.getLogger(ContentChangedNotifier.class);

	private static String contentChangedPath = "/v1/media/notification/contentChanged";

	private static String peerIdKey = "PeerId";

	private static PeerRegistry peerRegistry = PeerRegistry.getInstance();

	public static void sendContentChangedNotification(String pCloudId) {
		Vector<PeerInfo> list = new Vector<PeerInfo>();
		try {
			// Fills the list in place; if the lookup throws IOException, the method logs it and
			// sends nothing at all.
			peerRegistry.getPeerList(pCloudId, list);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			return;
		}

		log.info("sendContentChangedNotification - start");

		for (PeerInfo peerInfo : list) {
			String peerId = peerInfo.getPeer_id();
			String myPeerId = SessionUtils.getMyPeerId();
			// Skips the local peer, compared case-insensitively, so a node never notifies itself.
			if (peerId.equalsIgnoreCase(myPeerId)) {
				continue;
			}
			try {
				String uri = PeerHttpClient.buildUrl(peerId, pCloudId, ":8080", contentChangedPath);
				JSONObject reqJson = new JSONObject();
				reqJson.put(peerIdKey, myPeerId);

				HttpPost req = new HttpPost(uri);
				req.setHeader("Connection", "keep-alive");
				req.setHeader("Content-Type", "application/json");
				req.setEntity(new StringEntity(reqJson.toString(), "UTF-8"));

				int resCode = executeRequest(req);

				log.info("RESPONSE:" + resCode);

			} catch (Exception e) {
				// A failure for one peer is logged and the loop goes on to the remaining peers.
				log.error("Fail to send request to " + peerId);
				log.error(e.getMessage(), e);
			}

		}
		log.info("sendContentChangedNotification - end");
	}

	private static int executeRequest(HttpUriRequest request) {
		// Stays -1 when execution throws, so callers can tell a missing response from a real HTTP
		// status.
		int resCode = -1;
		HttpClient httpClient = new PeerHttpClient();
		try {
			HttpResponse resp = httpClient.execute(request);

			resCode = resp.getStatusLine().getStatusCode();
		} catch (PeerRequestException pe) {
			log.error(pe.getMessage(), pe);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			try {
				httpClient.getConnectionManager().shutdown();
			} catch (Exception e) {
			}
		}

		return resCode;
	}

}
