package pcloud.app.session;

import javax.servlet.http.HttpServletRequest;

import pcloud.config.NetworkSettings;

/**
 * The caller's auth key and this machine's peer id.
 */
public final class SessionUtils
{
	/** The authKey header of the request; null when signed off. */
	public static String getAuthKey(HttpServletRequest request)
	{
		return request.getHeader("authKey");
	}

	public static String getMyPeerId()
	{
		return NetworkSettings.getPeerId();
	}
}
