/*
 * Follows one upload session on its source pCloud and copies every field of each reply into the
 * local save session. The source id is read once from the session store and turned into a URL on
 * port 8080. Each round sleeps the configured interval, sends a GET through a new PeerHttpClient,
 * and shuts its connection manager down afterwards. Polling stops on an interrupt during the
 * sleep, on any exception, on a reply other than 200, when the local session is missing, or when
 * the status is anything but SENDING.
 */
package pcloud.transfer;

import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.app.store.SaveSessionStore;
import pcloud.config.NetworkSettings;
import pcloud.peer.net.http.PeerHttpClient;

/**
 * Follows an upload's state on its source pCloud and writes it into the local save session,
 * until the upload is no longer SENDING, or the session or the upload is gone.
 */
public class UploadCheckTask implements Runnable
{
	private static Logger log = LoggerFactory.getLogger(UploadCheckTask.class);

	private final String sessionId;
	private final String authKey;

	public UploadCheckTask(String sessionId, String authKey)
	{
		this.sessionId = sessionId;
		this.authKey = authKey;
	}

	public void run()
	{
		String sourceId = SaveSessionStore.getSessionValue(sessionId, "sourceId", true, authKey);
		String url = PeerHttpClient.buildUrl(sourceId, authKey, ":8080", "/api/pCloud/transfer/upload/sessions/" + sessionId);
		while(true)
		{
			try
			{
				Thread.sleep(NetworkSettings.getUploadCheckInterval());
			}
			catch(InterruptedException e)
			{
				return;
			}
			// A new client is needed each round because the finally block shuts down the previous
			// one's connection manager.
			HttpClient client = new PeerHttpClient();
			try
			{
				HttpResponse res = client.execute(new HttpGet(url));
				String body = EntityUtils.toString(res.getEntity(), "UTF-8");
				JSONObject save = SaveSessionStore.getSession(sessionId, false, authKey);
				if(res.getStatusLine().getStatusCode() != HttpStatus.SC_OK || save == null)
				{
					log.error("Upload check of " + sessionId + " ends: " + res.getStatusLine());
					return;
				}
				JSONObject state = new JSONObject(body);
				for(Iterator it = state.keys(); it.hasNext();)
				{
					String key = (String)it.next();
					// A field in the reply overwrites the field of the same name in the session,
					// and other session fields stay as they are.
					save.put(key, state.get(key));
				}
				SaveSessionStore.saveSession(sessionId, false, authKey);
				// A reply that has no status field also ends polling.
				if(!"SENDING".equals(state.optString("status")))
					return;
			}
			catch(Exception e)
			{
				log.error("Upload check of " + sessionId + " ends: " + e.getMessage(), e);
				return;
			}
			finally
			{
				client.getConnectionManager().shutdown();
			}
		}
	}
}
