package pcloud.external.transfer;

import java.io.StringReader;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.xml.sax.InputSource;

/**
 * Gets an auth key from the provider for the request's token. The last key of each provider
 * user is kept for five minutes, for the requests of that user that carry no token.
 */
public final class AuthKeyFetcher
{
	private static final long KEY_LIFETIME = 300000;

	// <SPName/UserID, {authKey, time}>
	private static final HashMap keys = new HashMap();

	/**
	 * Returns "OK" with the key set on the request, or the provider's error code.
	 */
	public final String fetchAuthKey(TransferRequest request, boolean force)
	{
		String user = request.getSpName() + "/" + request.getUserId();
		synchronized(keys)
		{
			String[] kept = (String[])keys.get(user);
			if(!force && request.getToken() == null && kept != null && System.currentTimeMillis() - Long.parseLong(kept[1]) <= KEY_LIFETIME)
			{
				request.setAuthKey(kept[0], Long.parseLong(kept[1]));
				return "OK";
			}
		}
		HttpClient client = new DefaultHttpClient();
		try
		{
			HttpResponse response = client.execute(new HttpPost(request.getAuthUri()));
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			String code = ResponseParser.checkResponse(body, request);
			if(!"OK".equals(code))
				return code == null ? "926" + response.getStatusLine().getStatusCode() : code;
			String name = request.getAuthKeyName();
			String key = request.getResponseFormat().equals("xml")
					? DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(body)))
							.getElementsByTagName(name).item(0).getTextContent()
					: new JSONObject(body).getString(name);
			long now = System.currentTimeMillis();
			request.setAuthKey(key, now);
			synchronized(keys)
			{
				keys.put(user, new String[] {key, String.valueOf(now)});
			}
			return "OK";
		}
		catch(Exception e)
		{
			ExternalStorageLog.error("Fail to get auth key: " + e.getMessage(), e);
			return "-800014";
		}
		finally
		{
			client.getConnectionManager().shutdown();
		}
	}
}
