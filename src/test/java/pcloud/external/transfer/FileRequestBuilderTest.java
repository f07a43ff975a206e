package pcloud.external.transfer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pcloud.config.NetworkSettings;

class FileRequestBuilderTest
{
	@TempDir
	Path dir;

	/**
	 * Runs before each test, so every test gets its own dl folder inside its own temporary folder.
	 */
	@BeforeEach
	void downloadDir()
	{
		NetworkSettings.downloadDir = dir.resolve("dl").toString();
	}

	static JSONObject request(String sp)
	{
		return new JSONObject().put("GroupID", "g1").put("SPName", sp).put("UserID", "u1").put("token", "t1");
	}

	static JSONObject file(String id, String name, long size)
	{
		return new JSONObject().put("ID", id).put("Name", name).put("Size", size);
	}

	/**
	 * Casts the i-th request, because getRequests returns a raw list.
	 */
	static TransferRequest only(FileRequestBuilder b, int i)
	{
		return (TransferRequest)b.getRequests().get(i);
	}

	@Test
	void uploadFromContentsTakesEachEntrysAlbumOnMusicTab() throws Exception
	{
		// The file on disk has a real space while the item path is percent-encoded, so the builder
		// has to decode Path before resolving it under the root, and the size of 3 is read from
		// the file.
		Files.createDirectories(dir.resolve("music"));
		Files.writeString(dir.resolve("music/a b.mp3"), "abc");
		JSONArray items = new JSONArray().put(new JSONObject().put("ID", "m1").put("Path", "music/a%20b.mp3").put("Album", "Best"))
				.put(new JSONObject().put("ID", "m2").put("Path", "music/c.mp3").put("Album", "Other"));
		// SPAlbumname is set here, but each item's Album is what goes into the target URI, and
		// action becomes the post action.
		JSONObject json = request("JsonDrive").put("CurrentTab", "music").put("SPAlbumname", "ignored").put("action", "PLAY")
				.put("Contents", new JSONObject().put("Item", items));
		FileRequestBuilder b = new FileRequestBuilder();
		assertEquals("OK", b.parseRequests(json, "Upload", dir.toString()));
		assertEquals(2, b.getRequests().size());
		TransferRequest r = only(b, 0);
		assertEquals("a b.mp3", r.getFileName());
		assertEquals(dir.resolve("music/a b.mp3").toString(), r.getFilePath());
		assertEquals(3, r.getFileSize());
		assertEquals("UploadFile", r.getCommand());
		assertEquals("PUT", r.getMethod());
		// JsonDrive uploads use PUT with both the name and the album in the query.
		assertEquals("http://127.0.0.1:18081/files?name=a%20b.mp3&album=Best", r.getTargetUri());
		assertEquals("t1", r.getToken());
		assertEquals("PLAY", r.getPostAction());
		assertEquals("http://127.0.0.1:18081/files?name=c.mp3&album=Other", only(b, 1).getTargetUri());
	}

	@Test
	void uploadFromLocalFiles() throws Exception
	{
		Path a = Files.writeString(dir.resolve("a.jpg"), "12345");
		Path b2 = Files.writeString(dir.resolve("b.jpg"), "1");
		// The paths under Files.depth1.Path are absolute, so the root passed in is just /.
		JSONObject json = request("XmlBox").put("CurrentTab", "photo").put("SPAlbumname", "Trip")
				.put("Files", new JSONObject().put("depth1", new JSONObject().put("Path", new JSONArray().put(a.toString()).put(b2.toString()))));
		FileRequestBuilder b = new FileRequestBuilder();
		assertEquals("OK", b.parseRequests(json, "Upload", "/"));
		TransferRequest r = only(b, 0);
		assertEquals("a.jpg", r.getFileName());
		assertEquals(5, r.getFileSize());
		assertEquals("POST", r.getMethod());
		// XmlBox uploads use POST with only the album, taken from SPAlbumname, in the query, and
		// without an action the post action is NO_ACTION.
		assertEquals("http://127.0.0.1:18082/files?album=Trip", r.getTargetUri());
		assertEquals("NO_ACTION", r.getPostAction());
		assertEquals("ignoreCookies", r.getParams().get("http.protocol.cookie-policy"));

		// Adding one path that doesn't exist makes the whole parse fail with -80B307.
		json.getJSONObject("Files").getJSONObject("depth1").getJSONArray("Path").put(dir.resolve("gone.jpg").toString());
		assertEquals("-80B307", b.parseRequests(json, "Upload", "/"));
	}

	@Test
	void uploadMandatoryKeysAndLimit()
	{
		FileRequestBuilder b = new FileRequestBuilder();
		// A body without CurrentTab, then one whose Files object is empty, then one that lacks the
		// GroupID, SPName, UserID and token keys, each get their own code.
		assertEquals("-80B306", b.parseRequests(request("JsonDrive").put("Files", new JSONObject()), "Upload", "/"));
		assertEquals("-80B30D", b.parseRequests(request("JsonDrive").put("CurrentTab", "x").put("Files", new JSONObject()), "Upload", "/"));
		JSONArray one = new JSONArray().put(new JSONObject().put("ID", "1").put("Path", "a"));
		assertEquals("-80B308", b.parseRequests(new JSONObject().put("CurrentTab", "x").put("Contents", new JSONObject().put("Item", one)), "Upload", "/"));
		JSONArray many = new JSONArray();
		// i runs from 0 to 4000, so 4001 items are sent and the request is refused.
		for(int i = 0; i <= 4000; i++)
			many.put(new JSONObject().put("ID", "" + i).put("Path", "f" + i));
		assertEquals("-80B31B", b.parseRequests(request("JsonDrive").put("CurrentTab", "x").put("Contents", new JSONObject().put("Item", many)), "Upload", "/"));
		assertEquals("-80B305", b.parseRequests(request("JsonDrive"), "Move", "/"));
	}

	@Test
	void downloadIntoTabFolder()
	{
		JSONObject json = request("JsonDrive").put("CurrentTab", "photo")
				.put("Files", new JSONArray().put(file("f1", "one.jpg", 10)).put(file("f2", "two.jpg", 20)));
		FileRequestBuilder b = new FileRequestBuilder();
		assertEquals("OK", b.parseRequests(json, "Download", null));
		TransferRequest r = only(b, 1);
		// Downloads are placed in dl/<tab>/<GroupID>/<Name>, and the target URI ends with the file
		// ID.
		assertEquals(dir.resolve("dl/photo/g1/two.jpg").toString(), r.getFilePath());
		assertEquals("http://127.0.0.1:18081/files/f2", r.getTargetUri());
		assertEquals("DownloadFile", r.getCommand());
		assertEquals("GET", r.getMethod());
	}

	@Test
	void downloadCutsLongNamesAndRefusesPathsOutsideFolder()
	{
		// The 304-character name is cut so that the whole path is 249 characters long, whatever
		// the length of the temporary folder, and still ends with the name's tail and extension.
		String longName = "n".repeat(300) + ".jpg";
		FileRequestBuilder b = new FileRequestBuilder();
		// a single Files object stands for a one-element array
		assertEquals("OK", b.parseRequests(request("JsonDrive").put("CurrentTab", "photo").put("Files", file("f1", longName, 1)), "Download", null));
		String path = only(b, 0).getFilePath();
		assertEquals(249, path.length());
		assertTrue(path.endsWith("n.jpg"));
		// A name of .. is refused, and so is a file that has only a Name, both with -80B312.
		assertEquals("-80B312", b.parseRequests(request("JsonDrive").put("CurrentTab", "photo").put("Files", file("f1", "..", 1)), "Download", null));
		assertEquals("-80B312", b.parseRequests(request("JsonDrive").put("CurrentTab", "photo").put("Files", new JSONObject().put("Name", "a")), "Download", null));
		assertEquals("-80B310", b.parseRequests(request("JsonDrive"), "Download", null));
		JSONArray many = new JSONArray();
		// 2001 files are sent, which is refused with 22230.
		for(int i = 0; i <= 2000; i++)
			many.put(file("" + i, i + ".jpg", 1));
		assertEquals("22230", b.parseRequests(request("JsonDrive").put("CurrentTab", "photo").put("Files", many), "Download", null));
	}

	@Test
	void daaSavesUnderDownloadDirAsNameHash()
	{
		// Both files have the same name, so only the 40-hex-digit suffix keeps their saved names
		// apart.
		JSONObject json = request("XmlBox").put("action", "PLAY")
				.put("Files", new JSONArray().put(file("f1", "one.jpg", 10)).put(file("f2", "one.jpg", 11)));
		FileRequestBuilder b = new FileRequestBuilder();
		assertEquals("OK", b.parseRequests(json, "DAA", null));
		ArrayList requests = b.getRequests();
		TransferRequest r = (TransferRequest)requests.get(0);
		assertTrue(r.getFilePath().matches(".*" + File.separator + "one-[0-9a-f]{40}\\.jpg"), r.getFilePath());
		assertNotEquals(r.getFileName(), only(b, 1).getFileName());
		assertEquals("DAA", r.getTransferType());
		assertEquals("PLAY", r.getPostAction());
		assertEquals("http://127.0.0.1:18082/files/f1", r.getTargetUri());
		// A token set to JSON null gets the same code as the download body that had no Files.
		assertEquals("-80B310", b.parseRequests(json.put("token", JSONObject.NULL), "DAA", null));
	}
}
