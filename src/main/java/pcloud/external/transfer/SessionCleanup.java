package pcloud.external.transfer;

import org.json.JSONObject;

/**
 * Run when a transfer thread ends: saves its session, and drops it when it was DELETED meanwhile.
 */
public final class SessionCleanup
{
	public static void release(TransferProgress tracker, String sessionId)
	{
		JSONObject session = tracker.getSession(sessionId);
		if(session != null && "DELETED".equals(session.optString("status")))
			tracker.remove(sessionId);
		tracker.save();
	}
}
