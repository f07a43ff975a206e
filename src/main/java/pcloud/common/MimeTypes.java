/*
 * Maps a path's extension, ignoring case, to a mime type from a fixed table filled once when the
 * class loads.
 */
package pcloud.common;

import java.util.HashMap;

import org.apache.commons.io.FilenameUtils;

/**
 * Mime types by file extension.
 */
public final class MimeTypes
{
	private static final HashMap TYPES = new HashMap();

	static
	{
		// Flat extension and type pairs read two at a time, so each added entry needs both halves.
		String[] pairs = {"jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
				"bmp", "image/bmp", "mp3", "audio/mpeg", "m4a", "audio/mp4", "wav", "audio/wav", "mp4", "video/mp4",
				"avi", "video/x-msvideo", "mkv", "video/x-matroska", "txt", "text/plain"};
		for(int i = 0; i < pairs.length; i += 2)
			TYPES.put(pairs[i], pairs[i + 1]);
	}

	/**
	 * Never null: unknown extensions give application/octet-stream.
	 */
	public static String getMimeType(String path)
	{
		// Lowercasing lets "PHOTO.JPG" match "jpg"; a path with no extension gives "" and falls to
		// the default.
		String type = (String)TYPES.get(FilenameUtils.getExtension(path).toLowerCase());
		return type == null ? "application/octet-stream" : type;
	}
}
