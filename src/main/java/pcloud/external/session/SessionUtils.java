package pcloud.external.session;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.config.NetworkSettings;

/**
 * Download folders of external transfers, and the count of transfers running.
 */
public final class SessionUtils
{
	private static Logger logger = LoggerFactory.getLogger(SessionUtils.class);

	private static final AtomicInteger running = new AtomicInteger();

	/**
	 * The folder under downloadDir for a tab and transfer group.
	 */
	public static String getDownloadPath(String currentTab, String groupId)
	{
		return new File(new File(NetworkSettings.downloadDir, currentTab), groupId).getPath();
	}

	public static void onTransferStart()
	{
		logger.debug("Transfers running: " + running.incrementAndGet());
	}

	public static void onTransferEnd()
	{
		logger.debug("Transfers running: " + running.decrementAndGet());
	}
}
