package pcloud.external.session;

import java.io.File;

import pcloud.config.NetworkSettings;

/**
 * Download folders of external transfers.
 */
public final class SessionUtils
{
	/**
	 * The folder under downloadDir for a tab and transfer group.
	 */
	public static String getDownloadPath(String currentTab, String groupId)
	{
		return new File(new File(NetworkSettings.downloadDir, currentTab), groupId).getPath();
	}
}
