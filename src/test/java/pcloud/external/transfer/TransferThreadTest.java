/*
 * Runs whole transfers against two local StorageProvider HTTP servers, one serving JSON and one
 * XML, whose ports are published as provider URL system properties. Each test builds requests with
 * FileRequestBuilder and runs them on a TransferThread. It then reads the session's final status
 * and stop code through TransferProgress. The servers, the temp folder and NetworkSettings are
 * static and shared by every test, so each run uses its own session name. The last test checks
 * ExternalFileEntity and ExternalFileBody directly: each copies the file's bytes and adds the
 * count to a progress session.
 */
package pcloud.external.transfer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import pcloud.config.NetworkSettings;
import storage.StorageProvider;

class TransferThreadTest
{
	@TempDir
	static Path dir;

	static HttpServer json, xml;

	@BeforeAll
	static void providers() throws Exception
	{
		// Both NetworkSettings folders must be set before any thread runs; downloads land under
		// dl.
		NetworkSettings.tempDir = dir.toString();
		NetworkSettings.downloadDir = dir.resolve("dl").toString();
		// Port 0 lets the system pick a free port. Only "good" is an accepted token. JsonDrive
		// gets 3_000_000, below the 4_000_000-byte file in the quota test, which expects 22710.
		// XmlBox gets Long.MAX_VALUE, so it never refuses on that ground.
		json = StorageProvider.start("json", 0, dir.resolve("json").toFile(), Set.of("good"), 3_000_000, 0);
		xml = StorageProvider.start("xml", 0, dir.resolve("xml").toFile(), Set.of("good"), Long.MAX_VALUE, 0);
		// The real port is read back from the running server, since port 0 was asked for.
		System.setProperty("pcloud.provider.JsonDrive.url", "http://127.0.0.1:" + json.getAddress().getPort());
		System.setProperty("pcloud.provider.XmlBox.url", "http://127.0.0.1:" + xml.getAddress().getPort());
	}

	@AfterAll
	static void stop()
	{
		json.stop(0);
		xml.stop(0);
	}

	static Path file(String name, int size) throws Exception
	{
		byte[] bytes = new byte[size];
		// Seeding with the size makes the content repeatable, so re-reading the source file for
		// comparison is enough.
		new Random(size).nextBytes(bytes);
		return Files.write(dir.resolve(name), bytes);
	}

	static JSONObject run(String session, JSONObject request, String command) throws Exception
	{
		FileRequestBuilder builder = new FileRequestBuilder();
		// parseRequests must answer "OK" before anything is queued; "/" is the base path.
		assertEquals("OK", builder.parseRequests(request, command, "/"));
		TransferThread thread = new TransferThread("t-" + session);
		thread.setSession(session);
		// All requests are queued before start(), so one thread handles the whole batch in order.
		for(Object r : builder.getRequests())
			thread.requestQueue.add((TransferRequest)r);
		thread.start();
		// The join waits at most 20 seconds, so a hung transfer fails the status checks instead of
		// blocking the suite.
		thread.join(20000);
		// A fresh TransferProgress finds the session by name alone, which is how the thread's
		// result is read back.
		return new TransferProgress(session).getSession(session);
	}

	static JSONObject upload(String sp, String token, Path... files)
	{
		JSONArray paths = new JSONArray();
		for(Path f : files)
			paths.put(f.toString());
		// Upload requests carry the local paths as an array in Files.depth1.Path.
		return new JSONObject().put("GroupID", "g").put("SPName", sp).put("UserID", "u").put("CurrentTab", "photo")
				.put("token", token).put("Files", new JSONObject().put("depth1", new JSONObject().put("Path", paths)));
	}

	@Test
	void uploadsThenDownloadsBackByteForByte() throws Exception
	{
		for(String sp : new String[] {"JsonDrive", "XmlBox"})
		{
			// A space and a non-ASCII letter in the names check that both survive the trip to the
			// provider and back.
			Path a = file(sp + "-a b.jpg", 700_000), b = file(sp + "-café.txt", 1234);
			JSONObject session = run(sp + "-up", upload(sp, "good", a, b), "Upload");
			assertEquals("COMPLETED", session.getString("status"));
			// 700_000 + 1_234 = 701_234 bytes, reported as a string.
			assertEquals("701234", session.getString("totalBytesSent"));
			// Downloads list ID (the name stored at the provider) and Name (the local name). They
			// land in dl/<CurrentTab>/<GroupID>/<Name>, which is why a.jpg is read from
			// dl/photo/g.
			JSONObject down = new JSONObject().put("GroupID", "g").put("SPName", sp).put("UserID", "u").put("CurrentTab", "photo").put("token", "good")
					.put("Files", new JSONArray().put(new JSONObject().put("ID", sp + "-a b.jpg").put("Name", "a.jpg").put("Size", 1))
							.put(new JSONObject().put("ID", sp + "-café.txt").put("Name", "b.txt").put("Size", 1)));
			assertEquals("COMPLETED", run(sp + "-down", down, "Download").getString("status"));
			assertArrayEquals(Files.readAllBytes(a), Files.readAllBytes(dir.resolve("dl/photo/g/a.jpg")));
			assertArrayEquals(Files.readAllBytes(b), Files.readAllBytes(dir.resolve("dl/photo/g/b.txt")));
		}
	}

	@Test
	void providerRefusalsStopWithTheirMappedCode() throws Exception
	{
		Path big = file("big.bin", 4_000_000);
		// The 4 MB file passes the 3_000_000 limit, so the session stops with 22710. small.bin,
		// queued after it, must never reach the provider's folder.
		JSONObject session = run("quota", upload("JsonDrive", "good", big, file("small.bin", 10)), "Upload");
		assertEquals("STOPPED", session.getString("status"));
		assertEquals("22710", session.getString("stopReasonCode"));
		assertFalse(Files.exists(dir.resolve("json/small.bin")));
		// The token "bad" is not in the accepted set, which gives the same SSF-4000 code as
		// TOKEN_INVALID in the parser test.
		assertEquals("SSF-4000", run("token", upload("XmlBox", "bad", big), "Upload").getString("stopReasonCode"));
		// Files may also be a single object instead of an array. ID "nothing" is unknown to the
		// provider, giving 22720, the NO_SUCH_FILE mapping.
		JSONObject missing = new JSONObject().put("GroupID", "g").put("SPName", "JsonDrive").put("UserID", "u").put("CurrentTab", "photo").put("token", "good")
				.put("Files", new JSONObject().put("ID", "nothing").put("Name", "n.jpg").put("Size", 1));
		assertEquals("22720", run("missing", missing, "Download").getString("stopReasonCode"));
	}

	@Test
	void unknownCommandStops() throws Exception
	{
		// "Nowhere" has no URL property set, and the session stops with -80001D.
		JSONObject session = run("unknown", upload("Nowhere", "good", file("c.txt", 5)), "Upload");
		assertEquals("STOPPED", session.getString("status"));
		assertEquals("-80001D", session.getString("stopReasonCode"));
	}

	@Test
	void uploadBodiesReportEachChunk() throws Exception
	{
		Path f = file("body.jpg", 1_200_000);
		// Both writers add to this one session, so the expected total is 2 × 1_200_000 =
		// 2_400_000.
		TransferProgress progress = new TransferProgress("body");
		ExternalFileEntity entity = new ExternalFileEntity(f.toFile(), null);
		entity.setProgress(progress);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		entity.writeTo(out);
		assertArrayEquals(Files.readAllBytes(f), out.toByteArray());
		// The mime type is built by joining the two parts with "/".
		ExternalFileBody body = new ExternalFileBody(f.toFile(), "image", "jpeg", "body.jpg");
		body.setProgress(progress);
		body.writeTo(new ByteArrayOutputStream());
		assertEquals("2400000", progress.getSession("body").getString("totalBytesSent"));
		assertEquals("body.jpg", body.getFilename());
		assertEquals("image/jpeg", body.getMimeType());
		// An entity or body with no progress attached is expected to throw InterruptedIOException
		// from writeTo.
		assertThrows(InterruptedIOException.class, () -> new ExternalFileEntity(f.toFile(), null).writeTo(out));
		assertThrows(InterruptedIOException.class, () -> new ExternalFileBody(f.toFile(), "image", "jpeg", "x").writeTo(out));
	}
}
