/*
 * Holds one media file's id, path, size and optional media details, and turns them into the two
 * forms a renderer needs: a URL-encoded relative path and DIDL-Lite metadata whose mime type and
 * item class come from MimeTypes.
 */
package pcloud.core.model;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.io.FilenameUtils;

import pcloud.common.MimeTypes;

/**
 * A media file: its id, path (a URL for DMS entries), size and media details.
 */
public class FileEntry
{
	private String id;
	private String path;
	private long size;
	private String album = "";
	private String albumArtPath = "";
	private String resourceUri = "";
	/**
	 * -1 means unknown, which leaves the duration attribute out of the metadata.
	 */
	private long duration = -1;
	private boolean played = false;

	public FileEntry(String id, String path, long size)
	{
		this.id = id;
		this.path = path;
		this.size = size;
	}

	public final String getId()
	{return id;}

	public final String getPath()
	{return path;}

	public final long getSize()
	{return size;}

	/**
	 * Base name without folder or extension: "music/first song.mp3" gives "first song".
	 */
	public final String getName()
	{return FilenameUtils.getBaseName(path);}

	public final String getExtension()
	{return FilenameUtils.getExtension(path);}

	public final String getAlbum()
	{return album;}

	public final void setAlbum(String album)
	{this.album = album;}

	public final String getAlbumArtPath()
	{return albumArtPath;}

	public final void setAlbumArtPath(String albumArtPath)
	{this.albumArtPath = albumArtPath;}

	public final String getResourceUri()
	{return resourceUri;}

	public final void setResourceUri(String resourceUri)
	{this.resourceUri = resourceUri;}

	/** Length in seconds; negative when not known. */
	public final void setDuration(long duration)
	{this.duration = duration;}

	public final void markPlayed()
	{played = true;}

	/**
	 * The path with each segment URL-encoded and no leading slash; a path that is already an
	 * http URL is returned as it is.
	 */
	public final String getEncodedPath() throws UnsupportedEncodingException
	{
		if(path.startsWith("http://"))
			return path;
		StringBuilder encoded = new StringBuilder();
		// Empty segments are skipped, so a leading slash or a doubled slash disappears: "/a//b c"
		// becomes "a/b%20c".
		for(String part : path.split("/"))
		{
			if(part.isEmpty())
				continue;
			if(encoded.length() > 0)
				encoded.append('/');
			// URLEncoder writes spaces as "+", which only form data reads as a space, so they are
			// turned into %20 for a path.
			encoded.append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
		}
		return encoded.toString();
	}

	/**
	 * DIDL-Lite metadata of this entry played from url, for SetAVTransportURI.
	 */
	public final String buildMetadata(String url, MediaSource source)
	{
		String mime = MimeTypes.getMimeType(path);
		// Any type that is neither audio nor video, including text/plain and
		// application/octet-stream, is labelled an image item.
		String upnpClass = mime.startsWith("audio") ? "object.item.audioItem.musicTrack"
				: mime.startsWith("video") ? "object.item.videoItem" : "object.item.imageItem";
		// Hours, minutes and seconds from whole seconds: 3723 gives "1:02:03.000" and 185 gives
		// "0:03:05.000"; hours are not limited to two digits.
		String durationAttr = duration < 0 ? ""
				: String.format(" duration=\"%d:%02d:%02d.000\"", duration / 3600, duration / 60 % 60, duration % 60);
		return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
				+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
				+ "<item id=\"" + escape(id) + "\" parentID=\"" + source + "\" restricted=\"1\">"
				+ "<dc:title>" + escape(getName()) + "</dc:title><upnp:class>" + upnpClass + "</upnp:class>"
				+ "<res protocolInfo=\"http-get:*:" + mime + ":*\"" + durationAttr + ">" + escape(url) + "</res>"
				+ "</item></DIDL-Lite>";
	}

	private static String escape(String text)
	{
		// "&" is replaced first so the entities added afterwards are not escaped a second time.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
