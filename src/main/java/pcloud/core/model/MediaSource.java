package pcloud.core.model;

/**
 * Where a media entry is served from: this server's storage, a local folder, a DLNA media server,
 * or another pCloud.
 */
public enum MediaSource
{
	STORAGE, LOCAL, DMS, REMOTE
}
