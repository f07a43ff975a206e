package pcloud.user;

import pcloud.config.NetworkSettings;

/**
 * The user signed in to this server (the pcloud.userId setting).
 */
public final class UserManager
{
	private static final UserManager INSTANCE = new UserManager();

	public static UserManager getInstance()
	{
		return INSTANCE;
	}

	/** Empty when no user is signed in. */
	public String getUserId()
	{
		return NetworkSettings.getUserId();
	}
}
