package pcloud.config;

import java.io.File;

/**
 * The settings of these components, each a system property with a default (see README).
 */
public final class NetworkSettings
{
	/** pcloud.tempDir: where downloads are written before they are moved. */
	public static String tempDir = System.getProperty("pcloud.tempDir", System.getProperty("java.io.tmpdir"));

	/** pcloud.downloadDir: the folder that downloads are saved under. */
	public static String downloadDir = System.getProperty("pcloud.downloadDir",
			System.getProperty("user.home") + File.separator + "pcloud-downloads");

	/** pcloud.proxyHost: the HTTP proxy for external storage, none when empty. */
	public static String getProxyHost()
	{
		return System.getProperty("pcloud.proxyHost", "");
	}

	/** pcloud.proxyPort */
	public static int getProxyPort()
	{
		return Integer.getInteger("pcloud.proxyPort", 0);
	}

	/** pcloud.provider.&lt;SPName&gt;.url: the provider's address, else the provider settings' own. */
	public static String getProviderUrl(String spName, String defaultUrl)
	{
		return System.getProperty("pcloud.provider." + spName + ".url", defaultUrl);
	}

	/** pcloud.agentCommand: the program that the agent stand-in runs, none when empty. */
	public static String getAgentCommand()
	{
		return System.getProperty("pcloud.agentCommand", "");
	}

	/** pcloud.dlna.devices: comma-separated description URLs of the DLNA devices to look for. */
	public static String[] getDlnaDevices()
	{
		String devices = System.getProperty("pcloud.dlna.devices", "").trim();
		return devices.isEmpty() ? new String[0] : devices.split("\\s*,\\s*");
	}

	/** pcloud.dlna.interval: milliseconds between two looks for DLNA devices. */
	public static long getDlnaInterval()
	{
		return Long.getLong("pcloud.dlna.interval", 2000);
	}

	/** pcloud.address.interval: milliseconds between two looks at this machine's addresses. */
	public static long getAddressInterval()
	{
		return Long.getLong("pcloud.address.interval", 5000);
	}

	/** pcloud.userId: the signed-in user, none when empty. */
	public static String getUserId()
	{
		return System.getProperty("pcloud.userId", "");
	}

	/** pcloud.peerRegistry: the JSON file of pClouds and their peers (see README). */
	public static String getPeerRegistry()
	{
		return System.getProperty("pcloud.peerRegistry", "peers.json");
	}

	/** pcloud.peerId: this machine's peer id. */
	public static String getPeerId()
	{
		return System.getProperty("pcloud.peerId", "");
	}

	/** pcloud.sessionDir: where upload and save session info files are written. */
	public static String getSessionDir()
	{
		return System.getProperty("pcloud.sessionDir", tempDir + File.separator + "pcloud-sessions");
	}

	/** pcloud.uploadCheckInterval: ms between two looks at an upload's state on its source. */
	public static long getUploadCheckInterval()
	{
		return Long.getLong("pcloud.uploadCheckInterval", 3000);
	}
}
