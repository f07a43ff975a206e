// Plain stand-in for another pCloud's peer: uploads, resume, save-session query and notifications, in memory.
package peer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Usage: StandInPeer address [msPerFile]   (listens at address:8080)
 * POST /api/pCloud/transfer/upload with {"Files": [...]} starts an upload that sends one file
 * every msPerFile ms until COMPLETED; GET /api/pCloud/transfer/upload/sessions/ID and
 * /api/pCloud/transfer/save/sessions/ID tell its state; POST .../upload/sessions/ID resumes it
 * (the authKey header is needed); POST /v1/media/notification/contentChanged is kept, and GET
 * on that path lists what came.
 */
public final class StandInPeer
{
	private final long msPerFile;
	private final HashMap<String, JSONObject> uploads = new HashMap<String, JSONObject>();
	private final JSONArray notifications = new JSONArray();

	private StandInPeer(long msPerFile)
	{
		this.msPerFile = msPerFile;
	}

	public static void main(String[] args) throws IOException
	{
		start(args[0], args.length > 1 ? Long.parseLong(args[1]) : 1000);
		System.out.println("pCloud peer at http://" + args[0] + ":8080");
	}

	public static HttpServer start(String address, long msPerFile) throws IOException
	{
		StandInPeer peer = new StandInPeer(msPerFile);
		HttpServer server = HttpServer.create(new InetSocketAddress(address, 8080), 0);
		server.createContext("/", ex -> {
			try
			{
				synchronized(peer)
				{
					peer.handle(ex);
				}
			}
			catch(Exception e)
			{
				send(ex, 400, new JSONObject().put("sessionId", "").put("result", "BAD_REQUEST: " + e.getMessage()));
			}
			finally
			{
				ex.close();
			}
		});
		server.start();
		return server;
	}

	private void handle(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		boolean post = ex.getRequestMethod().equals("POST");
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String prefix = "/api/pCloud/transfer/upload/sessions/";
		if(path.equals("/v1/media/notification/contentChanged"))
		{
			if(post)
				notifications.put(new JSONObject(body));
			send(ex, 200, post ? new JSONObject() : notifications);
		}
		else if(path.equals("/api/pCloud/transfer/upload") && post)
		{
			int files = new JSONObject(body).getJSONArray("Files").length();
			String id = UUID.randomUUID().toString();
			uploads.put(id, new JSONObject().put("sessionId", id).put("noOfTotalFiles", files).put("noOfSentFiles", 0)
					.put("status", "SENDING").put("started", System.currentTimeMillis()));
			send(ex, 200, state(id));
		}
		else if((path.startsWith(prefix) || path.startsWith("/api/pCloud/transfer/save/sessions/")) && uploads.containsKey(id(path)))
		{
			String id = id(path);
			if(!post)
				send(ex, 200, state(id));
			else if(ex.getRequestHeaders().getFirst("authKey") == null)
				send(ex, 401, new JSONObject().put("result", "NO_AUTH_KEY"));
			else
			{
				JSONObject upload = uploads.get(id);
				upload.put("status", "SENDING").put("started", System.currentTimeMillis() - upload.getLong("noOfSentFiles") * msPerFile);
				send(ex, 200, state(id));
			}
		}
		else
			send(ex, 404, new JSONObject().put("result", "NOT_FOUND"));
	}

	private static String id(String path)
	{
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** The upload's state now: one more file sent every msPerFile ms. */
	private JSONObject state(String id)
	{
		JSONObject upload = uploads.get(id);
		int total = upload.getInt("noOfTotalFiles");
		if(upload.getString("status").equals("SENDING"))
		{
			long sent = Math.min(total, (System.currentTimeMillis() - upload.getLong("started")) / msPerFile);
			upload.put("noOfSentFiles", sent);
			if(sent == total)
				upload.put("status", "COMPLETED");
		}
		JSONObject state = new JSONObject(upload.toString());
		state.remove("started");
		return state;
	}

	private static void send(HttpExchange ex, int status, Object json) throws IOException
	{
		byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
	}
}
