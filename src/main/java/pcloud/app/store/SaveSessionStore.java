package pcloud.app.store;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import pcloud.config.NetworkSettings;

/**
 * Upload (resume) sessions and save sessions of each auth key, kept in memory; saveSession writes
 * a session's info file under pcloud.sessionDir.
 */
public final class SaveSessionStore
{
	// <upload|save/authKey/sessionId, session>
	private static final HashMap sessions = new HashMap();

	private static String key(String id, boolean isResume, String authKey)
	{
		return (isResume ? "upload/" : "save/") + authKey + "/" + id;
	}

	/**
	 * Type 0 files an upload session, any other type a save session.
	 */
	public static synchronized void createSession(String id, String to, String pCloudId, String poolId, String cName,
			String sName, String tName, int type, String currentTab, String deleteAfterUpload, String authKey)
	{
		JSONObject session = new JSONObject().put("sessionId", id).put("controllerId", to).put("sourceId", pCloudId)
				.put("targetId", poolId).put("cName", cName).put("sName", sName).put("tName", tName)
				.put("currentTab", currentTab).put("deleteAfterUpload", deleteAfterUpload).put("status", "SENDING")
				.put("stopReason", "NULL").put("stopReasonCode", "NULL");
		sessions.put(key(id, type == 0, authKey), session);
	}

	/** The live session, or null. */
	public static synchronized JSONObject getSession(String id, boolean isResume, String authKey)
	{
		return (JSONObject)sessions.get(key(id, isResume, authKey));
	}

	/** A value of the session, or null. */
	public static String getSessionValue(String id, String key, boolean isResume, String authKey)
	{
		JSONObject session = getSession(id, isResume, authKey);
		return session == null ? null : session.optString(key, null);
	}

	/** The upload sessions of the auth key. */
	public static synchronized JSONArray getSessions(String authKey)
	{
		JSONArray list = new JSONArray();
		for(Iterator it = sessions.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry entry = (Map.Entry)it.next();
			if(((String)entry.getKey()).startsWith("upload/" + authKey + "/"))
				list.put(entry.getValue());
		}
		return list;
	}

	/**
	 * Writes the session into upload/ or save/ under pcloud.sessionDir, as sessionId.info.
	 */
	public static synchronized void saveSession(String id, boolean isResume, String authKey) throws IOException
	{
		JSONObject session = getSession(id, isResume, authKey);
		if(session == null)
			throw new IOException("No session " + id);
		File file = new File(new File(NetworkSettings.getSessionDir(), isResume ? "upload" : "save"), FilenameUtils.getName(id) + ".info");
		FileUtils.writeStringToFile(file, session.toString(2), "UTF-8");
	}
}
