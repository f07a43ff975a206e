/*
 * Keeps every transfer session's progress in one JSON object shared by all instances, read from
 * transfer-sessions.json under tempDir on first use and written back by save. Each instance tracks
 * the bytes of one session and updates its record as totals are set and bytes added; every access
 * to the shared object holds the class lock.
 */
package pcloud.external.transfer;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

import pcloud.config.NetworkSettings;

/**
 * Progress of transfer sessions, kept in transfer-sessions.json under tempDir. A tracker follows
 * the bytes of one session: status, totalBytes, currentBytes, totalBytesSent, remainingTime (s).
 */
public final class TransferProgress
{
	private static JSONObject sessions;

	private final String sessionId;
	private long totalBytes = 0;
	private long transferred = 0;
	private long startTime = 0;

	/**
	 * Files the session as READY when it is new.
	 */
	public TransferProgress(String sessionId)
	{
		this.sessionId = sessionId;
		synchronized(TransferProgress.class)
		{
			// An existing record, such as one read back from the file, keeps its status and
			// counts.
			if(!sessions().has(sessionId))
				sessions.put(sessionId, new JSONObject().put("status", "READY").put("totalBytes", "0")
						.put("currentBytes", "0").put("totalBytesSent", "0").put("remainingTime", 0));
		}
	}

	private static File file()
	{
		return new File(NetworkSettings.tempDir, "transfer-sessions.json");
	}

	private static JSONObject sessions()
	{
		// Read once; if reading fails, the error is logged and tracking starts from an empty
		// object, which the next save writes over the file.
		if(sessions == null)
		{
			try
			{
				sessions = file().exists() ? new JSONObject(FileUtils.readFileToString(file(), "UTF-8")) : new JSONObject();
			}
			catch(IOException e)
			{
				ExternalStorageLog.error(e.getMessage(), e);
				sessions = new JSONObject();
			}
		}
		return sessions;
	}

	public final void startTracking()
	{
		startTime = System.currentTimeMillis();
	}

	public final void setTotalBytes(long totalBytes)
	{
		this.totalBytes = totalBytes;
	}

	public final void setTransferred(long bytes)
	{
		transferred = bytes;
		update(0);
	}

	public final void addTransferred(long bytes)
	{
		transferred += bytes;
		update(bytes);
	}

	private void update(long sent)
	{
		synchronized(TransferProgress.class)
		{
			JSONObject session = sessions().optJSONObject(sessionId);
			if(session == null)
				return;
			long elapsed = System.currentTimeMillis() - startTime;
			session.put("currentBytes", String.valueOf(transferred));
			// totalBytesSent grows only by the deltas from addTransferred; setTransferred passes
			// 0, so resetting currentBytes keeps the running sum.
			session.put("totalBytesSent", String.valueOf(Long.parseLong(session.getString("totalBytesSent")) + sent));
			// Remaining seconds follow the average rate so far: 1000 total and 250 done after 5000
			// ms gives 750*5000/250/1000 = 15; before startTracking, with nothing done, or once
			// done it is 0.
			session.put("remainingTime", startTime > 0 && transferred > 0 && totalBytes > transferred
					? (totalBytes - transferred) * elapsed / transferred / 1000 : 0);
		}
	}

	/**
	 * The live session, or null when there is none.
	 */
	public final JSONObject getSession(String sessionId)
	{
		synchronized(TransferProgress.class)
		{
			return sessions().optJSONObject(sessionId);
		}
	}

	public final void remove(String sessionId)
	{
		synchronized(TransferProgress.class)
		{
			sessions().remove(sessionId);
		}
	}

	public final void save()
	{
		synchronized(TransferProgress.class)
		{
			try
			{
				FileUtils.writeStringToFile(file(), sessions().toString(2), "UTF-8");
			}
			catch(IOException e)
			{
				ExternalStorageLog.error(e.getMessage(), e);
			}
		}
	}
}
