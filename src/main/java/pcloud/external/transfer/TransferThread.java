package pcloud.external.transfer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.common.MimeTypes;

/**
 * Runs the external transfers of one session. Started, it runs the requests queued in
 * requestQueue through a TransferWorker; ExternalStorageDownloadThread runs one DAA download.
 */
public class TransferThread extends Thread
{
	static Logger logger = LoggerFactory.getLogger(TransferThread.class);

	/** An auth key older than this is fetched again. */
	protected static final long AUTH_INTERVAL = 300000;

	public final BlockingQueue<TransferRequest> requestQueue = new LinkedBlockingQueue<TransferRequest>();

	protected volatile boolean cancelled = false;
	protected volatile boolean paused = false;
	protected String sessionId;
	protected TransferProgress sessionTracker;
	protected HttpClient httpClient;
	protected volatile HttpGet httpGet;

	public TransferThread(String name)
	{
		super(name);
	}

	/**
	 * The session this thread reports to.
	 */
	public final void setSession(String sessionId)
	{
		this.sessionId = sessionId;
		this.sessionTracker = new TransferProgress(sessionId);
	}

	@Override
	public void run()
	{
		if(cancelled)
		{
			onCancelled();
			return;
		}
		reportStatus("SENDING", "", "");
		new TransferWorker(this, 0, requestQueue.size()).run();
		// The worker reports its own stop; anything else that ends it still SENDING completed.
		if("SENDING".equals(sessionTracker.getSession(sessionId).optString("status")))
			reportStatus("COMPLETED", "", "");
		SessionCleanup.release(sessionTracker, sessionId);
	}

	/** Stops the thread before it starts; a running transfer goes on. */
	public final void cancel()
	{
		cancelled = true;
	}

	/** Aborts the download in progress; it stops as PAUSE. */
	public final void pause()
	{
		paused = true;
		abort();
	}

	private void abort()
	{
		HttpGet get = httpGet;
		if(get != null)
			get.abort();
	}

	protected void onCancelled()
	{
		logger.info(getName() + " cancelled before it started");
	}

	public final void setCurrentRequest(int idx, TransferRequest request)
	{
		logger.info("Request " + idx + ": " + describe(request));
		sessionTracker.setTotalBytes(request.getFileSize());
		sessionTracker.setTransferred(0);
	}

	/**
	 * Records the session's status and stop reason (type, code) and saves it.
	 */
	public final void reportStatus(String status, String type, String code)
	{
		logger.info(getName() + " " + status + " " + type + " " + code);
		JSONObject session = sessionTracker.getSession(sessionId);
		if(session == null)
			return;
		session.put("status", status).put("stopReason", type).put("stopReasonCode", code);
		sessionTracker.save();
	}

	public final void notifyProgress(int percent, TransferRequest request)
	{
		logger.debug(describe(request) + ": " + percent + "%");
	}

	public final String describe(TransferRequest request)
	{
		return request == null ? "" : request.getTransferType() + " " + request.getFileName() + " at "
				+ request.getSpName() + ", local " + request.getLocalPath();
	}

	public final String getHostUrl(TransferRequest request)
	{
		return request.getProviderUrl();
	}

	/**
	 * The image file to move into place; images are kept as they were downloaded.
	 */
	protected File processImage(File file, TransferRequest request)
	{
		return file;
	}

	public static boolean uploadPut(TransferThread thread, TransferRequest request)
	{
		ExternalFileEntity entity = new ExternalFileEntity(new File(request.getFilePath()), null);
		entity.setProgress(thread.sessionTracker);
		HttpPut put = new HttpPut(request.getTargetUri());
		put.setEntity(entity);
		return thread.send(request, put);
	}

	public static boolean uploadPost(TransferThread thread, TransferRequest request)
	{
		String[] type = MimeTypes.getMimeType(request.getFilePath()).split("/");
		ExternalFileBody body = new ExternalFileBody(new File(request.getFilePath()), type[0], type[1], request.getFileName());
		body.setProgress(thread.sessionTracker);
		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, StandardCharsets.UTF_8);
		entity.addPart(request.getPartName(), body);
		HttpPost post = new HttpPost(request.getTargetUri());
		post.setEntity(entity);
		return thread.send(request, post);
	}

	/**
	 * Downloads the request's file into its file path.
	 */
	public final boolean download(TransferRequest request)
	{
		httpGet = new HttpGet(request.getTargetUri());
		return send(request, httpGet);
	}

	/**
	 * Sends the request with the provider's auth key; a download's body goes into the file path,
	 * any other reply is checked with ResponseParser. False, with STOPPED reported, on a failure.
	 */
	private boolean send(TransferRequest request, HttpRequestBase method)
	{
		if(System.currentTimeMillis() - request.getLastAuthTime() > AUTH_INTERVAL)
		{
			String result = new AuthKeyFetcher().fetchAuthKey(request, false);
			if(!result.equals("OK"))
			{
				reportStatus("STOPPED", "NETWORK", result);
				return false;
			}
		}
		for(Iterator it = request.getHeaders().entrySet().iterator(); it.hasNext();)
		{
			Map.Entry header = (Map.Entry)it.next();
			method.setHeader((String)header.getKey(), (String)header.getValue());
		}
		httpClient = new DefaultHttpClient();
		try
		{
			HttpResponse response = httpClient.execute(method);
			HttpEntity entity = response.getEntity();
			int status = response.getStatusLine().getStatusCode();
			boolean success = request.getSuccessCodes().contains(Integer.valueOf(status));
			if(success && method instanceof HttpGet)
			{
				File target = new File(request.getFilePath());
				target.getParentFile().mkdirs();
				sessionTracker.setTotalBytes(entity.getContentLength());
				sessionTracker.startTracking();
				byte[] buffer = new byte[524288];
				try(InputStream in = entity.getContent(); OutputStream out = new FileOutputStream(target))
				{
					for(int length; (length = in.read(buffer)) != -1;)
					{
						out.write(buffer, 0, length);
						sessionTracker.addTransferred(length);
					}
				}
				return true;
			}
			String code = ResponseParser.checkResponse(EntityUtils.toString(entity, "UTF-8"), request);
			if(success && "OK".equals(code))
				return true;
			reportStatus("STOPPED", "NETWORK", code == null || code.equals("OK") ? "926" + status : code);
		}
		catch(IOException e)
		{
			logger.error(describe(request) + ": " + e.getMessage(), e);
			if(paused)
				reportStatus("STOPPED", "PAUSE", "-800018");
			else
				reportStatus("STOPPED", "NETWORK", "-800014");
		}
		finally
		{
			httpClient.getConnectionManager().shutdown();
		}
		return false;
	}
}
