/*
 * Runs ExternalStorageDownloadThread from start to finish against a StorageProvider HTTP server
 * that is given the token set {"good"} and holds a random file of 1,500,000 bytes. Each run's
 * session is then read back through TransferProgress. Every request comes from
 * FileRequestBuilder's DAA parsing and is pointed at a server's port through a system property.
 * The tests cover a full download, a refused token, a missing file, a 503 reply from a separate
 * server that is retried, and a thread cancelled before it starts.
 */
package pcloud.external.transfer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import pcloud.config.NetworkSettings;
import storage.StorageProvider;

class ExternalStorageDownloadThreadTest
{
	@TempDir
	static Path dir;

	static HttpServer storage;

	@BeforeAll
	static void provider() throws Exception
	{
		// Points the temp and download folders into the JUnit temporary folder before any thread
		// runs.
		NetworkSettings.tempDir = dir.toString();
		NetworkSettings.downloadDir = dir.resolve("dl").toString();
		storage = StorageProvider.start("json", 0, dir.resolve("store").toFile(), Set.of("good"), Long.MAX_VALUE, 0);
		// The fixed seed gives the same content on every run, and its length is what the session
		// later reports as totalBytes.
		byte[] bytes = new byte[1_500_000];
		new Random(1).nextBytes(bytes);
		Files.write(dir.resolve("store/photo.jpg"), bytes);
	}

	@AfterAll
	static void stop()
	{
		storage.stop(0);
	}

	/**
	 * Builds a single-file DAA request; the declared Size of 1 is not the file's real length, and
	 * the session still reports 1500000 bytes.
	 */
	static TransferRequest daa(String token, String id, int port)
	{
		// Set on each call so that the request is aimed at whichever server the port belongs to.
		System.setProperty("pcloud.provider.JsonDrive.url", "http://127.0.0.1:" + port);
		JSONObject json = new JSONObject().put("GroupID", "g").put("SPName", "JsonDrive").put("UserID", "u").put("token", token)
				.put("Files", new JSONArray().put(new JSONObject().put("ID", id).put("Name", "photo.jpg").put("Size", 1)));
		FileRequestBuilder builder = new FileRequestBuilder();
		assertEquals("OK", builder.parseRequests(json, "DAA", null));
		return (TransferRequest)builder.getRequests().get(0);
	}

	static JSONObject run(String session, TransferRequest request, boolean cancel) throws Exception
	{
		ExternalStorageDownloadThread thread = new ExternalStorageDownloadThread("daa-" + session);
		thread.setSession(session);
		thread.setTransfer(request);
		if(cancel)
			thread.cancel();
		thread.start();
		// The 30 second join limit keeps a stuck thread from hanging the test, and the session is
		// read back in whatever state it reached.
		thread.join(30000);
		return new TransferProgress(session).getSession(session);
	}

	@Test
	void downloadsIntoLocalPathReadOnly() throws Exception
	{
		TransferRequest request = daa("good", "photo.jpg", storage.getAddress().getPort());
		request.setSession("s1", "key1");
		JSONObject session = run("s1", request, false);
		assertEquals("COMPLETED", session.getString("status"));
		assertEquals("1500000", session.getString("totalBytes"));
		assertEquals("1500000", session.getString("currentBytesSent"));
		File saved = new File(request.getLocalPath());
		assertArrayEquals(Files.readAllBytes(dir.resolve("store/photo.jpg")), Files.readAllBytes(saved.toPath()));
		// The saved file must lose owner write permission, and reading the permissions this way
		// needs a POSIX file system.
		assertFalse(Files.getPosixFilePermissions(saved.toPath()).contains(PosixFilePermission.OWNER_WRITE));
	}

	@Test
	void refusedTokenAndMissingFileStop() throws Exception
	{
		JSONObject session = run("s2", daa("bad", "photo.jpg", storage.getAddress().getPort()), false);
		assertEquals("STOPPED", session.getString("status"));
		assertEquals("TOKEN_EXPIRED", session.getString("stopReason"));
		assertEquals("90010", session.getString("stopReasonCode"));
		// An unknown file id stops the transfer with NETWORK and code 22720.
		session = run("s3", daa("good", "none.jpg", storage.getAddress().getPort()), false);
		assertEquals("NETWORK", session.getString("stopReason"));
		assertEquals("22720", session.getString("stopReasonCode"));
	}

	@Test
	void serviceUnavailableIsRetried() throws Exception
	{
		AtomicInteger calls = new AtomicInteger();
		HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		busy.createContext("/", ex -> {
			// Requests to /auth always get a JSON auth reply; every other request is counted, and
			// only the first one gets a 503 with no body, which is what -1 means.
			byte[] body = ex.getRequestURI().getPath().equals("/auth") ? "{\"result\":{\"code\":\"0\"},\"authKey\":\"k\"}".getBytes()
					: calls.incrementAndGet() == 1 ? new byte[0] : "content".getBytes();
			ex.sendResponseHeaders(body.length == 0 ? 503 : 200, body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		busy.start();
		try
		{
			TransferRequest request = daa("good", "busy", busy.getAddress().getPort());
			assertEquals("COMPLETED", run("s4", request, false).getString("status"));
			// Two counted calls: the 503, then one retry whose body becomes the file.
			assertEquals(2, calls.get());
			assertEquals("content", Files.readString(Path.of(request.getLocalPath())));
		}
		finally
		{
			busy.stop(0);
		}
	}

	@Test
	void cancelledBeforeStartNeverTouchesSession() throws Exception
	{
		// Cancelling before start leaves the session at READY with no bytes counted.
		JSONObject session = run("s5", daa("good", "photo.jpg", storage.getAddress().getPort()), true);
		assertEquals("READY", session.getString("status"));
		assertEquals("0", session.getString("currentBytes"));
	}
}
