/*
 * Describes one file transfer and derives each provider-specific value from providers.properties,
 * loaded once from this class's package: settings are looked up under keys prefixed with spName
 * and, for command-specific ones, with commandType as well. Templates for the target and auth
 * paths get their {name} placeholders filled with URL-encoded request fields, and a system
 * property can override the provider URL. AuthKeyFetcher sets the auth key and its time, and
 * prepareRetry clears that time so TransferThread fetches a new key.
 */
package pcloud.external.transfer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

import pcloud.config.NetworkSettings;

/**
 * One file to move to or from an external storage provider. What the provider (SPName) needs
 * comes from providers.properties beside this class.
 */
public class TransferRequest
{
	public static final int MAX_RETRIES = 3;

	private static final Properties providers = new Properties();

	static
	{
		// Throwing from the static block fails class initialization, so later uses of the class
		// get NoClassDefFoundError.
		try(InputStream in = TransferRequest.class.getResourceAsStream("providers.properties"))
		{
			providers.load(in);
		}
		catch(IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	private String groupId;
	private String spName;
	private String userId;
	private String commandType;
	private String fileName;
	private String filePath;
	private String fileId;
	private long fileSize;
	private String action = "NO_ACTION";
	private String message;
	private String albumName;
	private String albumId;
	private String visible;
	private String currentTab;
	private String token;
	private String authKey;
	/**
	 * 0 makes the time since the last auth exceed any interval, so the first send fetches a key.
	 */
	private long lastAuthTime = 0;
	private int retryCount = 0;
	private String sessionId;
	private String sessionKey;

	public TransferRequest(String groupId)
	{
		this.groupId = groupId;
	}

	public final void setSpName(String spName)
	{this.spName = spName;}

	public final String getSpName()
	{return spName;}

	public final void setUserId(String userId)
	{this.userId = userId;}

	public final String getUserId()
	{return userId;}

	/** Upload, Download or DAA. */
	public final void setCommandType(String commandType)
	{this.commandType = commandType;}

	public final String getTransferType()
	{return commandType;}

	public final void setFileName(String fileName)
	{this.fileName = fileName;}

	public final String getFileName()
	{return fileName;}

	public final void setFilePath(String filePath)
	{this.filePath = filePath;}

	public final String getFilePath()
	{return filePath;}

	/**
	 * Same value as getFilePath: that path is both the upload source and the download target.
	 */
	public final String getLocalPath()
	{return filePath;}

	public final void setFileId(String fileId)
	{this.fileId = fileId;}

	public final void setFileSize(long fileSize)
	{this.fileSize = fileSize;}

	public final long getFileSize()
	{return fileSize;}

	public final void setAction(String action)
	{this.action = action;}

	public final String getPostAction()
	{return action;}

	public final void setMessage(String message)
	{this.message = message;}

	public final void setAlbumName(String albumName)
	{this.albumName = albumName;}

	public final void setAlbumId(String albumId)
	{this.albumId = albumId;}

	public final void setVisible(String visible)
	{this.visible = visible;}

	public final void setCurrentTab(String currentTab)
	{this.currentTab = currentTab;}

	public final String getCurrentTab()
	{return currentTab;}

	public final void setToken(String token)
	{this.token = token;}

	public final String getToken()
	{return token;}

	/** The client session this transfer belongs to, and its key. */
	public final void setSession(String sessionId, String sessionKey)
	{
		this.sessionId = sessionId;
		this.sessionKey = sessionKey;
	}

	public final String getSessionId()
	{return sessionId;}

	public final String getSessionKey()
	{return sessionKey;}

	public final void setAuthKey(String authKey, long authTime)
	{
		this.authKey = authKey;
		this.lastAuthTime = authTime;
	}

	public final long getLastAuthTime()
	{return lastAuthTime;}

	public final int getRetryCount()
	{return retryCount;}

	public final void incrementRetryCount()
	{retryCount++;}

	/** The next attempt fetches a new auth key first. */
	public final void prepareRetry()
	{lastAuthTime = 0;}

	private String setting(String key)
	{
		// Missing keys give "" rather than null: with spName "S", getResponseFormat reads
		// "S.format" and, for commandType "Upload", getMethod reads "S.Upload.method".
		return providers.getProperty(spName + "." + key, "");
	}

	/** UploadFile or DownloadFile. */
	public final String getCommand()
	{return setting(commandType + ".command");}

	public final String getMethod()
	{return setting(commandType + ".method");}

	/** json or xml. */
	public final String getResponseFormat()
	{return setting("format");}

	public final String getSuccessPath()
	{return setting("successPath");}

	public final String getSuccessCode()
	{return setting("successCode");}

	public final String getSuccessAttribute()
	{return setting("successAttribute");}

	public final String getErrorPath()
	{return setting("errorPath");}

	public final String getErrorAttribute()
	{return setting("errorAttribute");}

	public final boolean isParseErrorBody()
	{return Boolean.parseBoolean(setting("parseErrorBody"));}

	public final String getAuthKeyName()
	{return setting("authKeyName");}

	/** The form field of a multipart upload. */
	public final String getPartName()
	{return setting("partName");}

	/**
	 * The provider's code mapped by its error table; null stays null.
	 */
	public final String toErrorCode(String code)
	{
		// A code with an "S.error.<code>" entry is replaced by that entry's value; any other code
		// is returned unchanged.
		return code == null ? null : providers.getProperty(spName + ".error." + code, code);
	}

	/** HTTP statuses that count as success. */
	public final HashSet getSuccessCodes()
	{
		HashSet codes = new HashSet();
		// "200, 201" gives {200, 201}; empty items are dropped, an empty setting gives an empty
		// set, and a non-numeric item throws NumberFormatException.
		for(String code : setting("successCodes").split(","))
			if(!code.trim().isEmpty())
				codes.add(Integer.valueOf(code.trim()));
		return codes;
	}

	/** Null when the provider has no URL. */
	public final String getProviderUrl()
	{
		// The system property pcloud.provider.S.url wins over the provider's url setting; an empty
		// result becomes null.
		String url = NetworkSettings.getProviderUrl(spName, setting("url"));
		return url.isEmpty() ? null : url;
	}

	public final String getTargetUri()
	{
		String host = getProviderUrl();
		// A null host is passed on, so callers get null rather than a bare path.
		return host == null ? null : host + fill(setting(commandType + ".path"));
	}

	public final String getAuthUri()
	{
		String host = getProviderUrl();
		return host == null ? null : host + fill(setting("authPath"));
	}

	/** The auth key header, once there is a key. */
	public final HashMap getHeaders()
	{
		HashMap headers = new HashMap();
		// Without a key the map is empty; the header name comes from the authHeader setting.
		if(authKey != null)
			headers.put(setting("authHeader"), authKey);
		return headers;
	}

	/** HTTP client parameters of the provider: its param.* settings. */
	public final HashMap getParams()
	{
		HashMap params = new HashMap();
		String prefix = spName + ".param.";
		for(String key : providers.stringPropertyNames())
			if(key.startsWith(prefix))
				params.put(key.substring(prefix.length()), providers.getProperty(key));
		return params;
	}

	private String fill(String template)
	{
		// These are the only placeholder names a request field can fill; any other placeholder
		// stays in the template as written.
		String[][] values = {{"groupId", groupId}, {"userId", userId}, {"fileName", fileName}, {"fileId", fileId},
				{"albumName", albumName}, {"albumId", albumId}, {"message", message}, {"visible", visible},
				{"token", token}};
		for(String[] value : values)
			template = template.replace("{" + value[0] + "}",
					value[1] == null ? "" : URLEncoder.encode(value[1], StandardCharsets.UTF_8).replace("+", "%20"));
		return template;
	}
}
