/*
 * Turns the "Path" array of a JSON object into File objects in the same order; a missing "Path"
 * key throws JSONException.
 */
package pcloud.external.files;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the local files of an upload: {"Path": ["/abs/a.jpg", ...]}.
 */
public final class DepthListParser
{
	public static ArrayList listFiles(JSONObject depth1)
	{
		ArrayList files = new ArrayList();
		JSONArray paths = depth1.getJSONArray("Path");
		for(int i = 0; i < paths.length(); i++)
			files.add(new File(paths.getString(i)));
		return files;
	}
}
