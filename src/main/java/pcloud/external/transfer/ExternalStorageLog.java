/*
 * Sends transfer messages to one SLF4J logger named after this class, so their level and output
 * can be set apart from other loggers.
 */
package pcloud.external.transfer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The log of external storage transfers.
 */
public final class ExternalStorageLog
{
	private static Logger logger = LoggerFactory.getLogger(ExternalStorageLog.class);

	public static void info(String message)
	{
		logger.info(message);
	}

	public static void error(String message)
	{
		logger.error(message);
	}

	/**
	 * The throwable's stack trace is logged with the message.
	 */
	public static void error(String message, Throwable t)
	{
		logger.error(message, t);
	}

	public static void debug(String message)
	{
		logger.debug(message);
	}
}
