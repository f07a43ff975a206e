package pcloud.external.content;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import pcloud.core.model.FileEntry;

/**
 * Reads the media entries of an upload:
 * {"Item": [{"ID": "m1", "Path": "music/a%20b.mp3", "Album": "Best"}, ...]}, each Path URL-encoded
 * and relative to the root path.
 */
public final class ContentParser
{
	public static ArrayList parseContents(JSONObject contents, String rootPath) throws UnsupportedEncodingException
	{
		ArrayList entries = new ArrayList();
		JSONArray items = contents.getJSONArray("Item");
		for(int i = 0; i < items.length(); i++)
		{
			JSONObject item = items.getJSONObject(i);
			File file = new File(rootPath, URLDecoder.decode(item.getString("Path"), "UTF-8"));
			FileEntry entry = new FileEntry(item.getString("ID"), file.getPath(), file.length());
			entry.setAlbum(item.optString("Album", ""));
			entries.add(entry);
		}
		return entries;
	}

	/**
	 * SHA-1 of the value, in hex.
	 */
	public static String hash(String value)
	{
		return DigestUtils.sha1Hex(value);
	}
}
