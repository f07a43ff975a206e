/*
 * Drives TransferController and SaveSessionStore against three StandInPeer servers on loopback
 * addresses. A peer registry file, the local peer id and the session folder are passed in through
 * system properties. Sessions are grouped by authKey, and each test uses its own key (k1 to k5),
 * so the shared static state does not mix between tests. The tests cover content-changed notices,
 * starting, pausing and resuming uploads between PCs, error results, the overload check and the
 * per-session thread maps.
 */
package pcloud.transfer;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import pcloud.app.store.SaveSessionStore;
import pcloud.notify.ContentChangedNotifier;
import pcloud.upload.SaveThread;
import peer.StandInPeer;

class TransferControllerTest
{
	@TempDir
	static Path dir;

	static HttpServer a, b, me;

	@BeforeAll
	static void peers() throws Exception
	{
		Path registry = dir.resolve("peers.json");
		Files.writeString(registry, "{\"pcA\": [{\"peerId\": \"peerA\", \"address\": \"127.0.0.2\"}, {\"peerId\": \"peerDown\","
				+ " \"address\": \"127.0.0.5\"}, {\"peerId\": \"peerMe\", \"address\": \"127.0.0.4\"}, {\"peerId\": \"peerA2\", \"address\": \"127.0.0.3\"}],"
				+ " \"pcB\": [{\"peerId\": \"peerB\", \"address\": \"127.0.0.3\"}], \"pcDown\": [{\"peerId\": \"x\", \"address\": \"127.0.0.5\"}]}");
		System.setProperty("pcloud.peerRegistry", registry.toString());
		System.setProperty("pcloud.peerId", "peerMe");
		System.setProperty("pcloud.sessionDir", dir.resolve("sessions").toString());
		System.setProperty("pcloud.uploadCheckInterval", "100");
		a = StandInPeer.start("127.0.0.2", 100);
		b = StandInPeer.start("127.0.0.3", 100);
		me = StandInPeer.start("127.0.0.4", 100);
	}

	@AfterAll
	static void stop()
	{
		a.stop(0);
		b.stop(0);
		me.stop(0);
	}

	static HttpServletRequest request(String authKey)
	{
		HttpServletRequest req = mock(HttpServletRequest.class);
		when(req.getHeader("authKey")).thenReturn(authKey);
		// The mock answers only the authKey header and lists three header names.
		when(req.getHeaderNames()).thenReturn(Collections.enumeration(List.of("authKey", "Host", "Content-Length")));
		return req;
	}

	static Response upload(String authKey, String to, String source, String pool, String jsonInfo)
	{
		// Only the authKey, target, source, pool and jsonInfo vary; every other argument is fixed.
		return TransferController.startUpload("photo", to, source, pool, jsonInfo, "c", "s", "t", "false", "N",
				request(authKey), mock(HttpServletResponse.class), "ON", 0);
	}

	static String result(Response response)
	{
		// Error responses carry a JSON string entity whose result field holds the code; successful
		// ones carry a JSONObject instead.
		return new JSONObject((String)response.getEntity()).getString("result");
	}

	static void await(String id, String status) throws Exception
	{
		// The loop polls up to 100 times, 50 ms apart (about 5 s), then checks once more, so the
		// failure message shows the last status.
		for(int i = 0; i < 100 && !status.equals(SaveSessionStore.getSessionValue(id, "status", false, "k1")); i++)
			Thread.sleep(50);
		assertEquals(status, SaveSessionStore.getSessionValue(id, "status", false, "k1"));
	}

	@Test
	void contentChangedGoesToEveryOtherPeer() throws Exception
	{
		ContentChangedNotifier.sendContentChangedNotification("pcA");
		// Peers .2 and .3 each record one notice from peerMe. .4 is this peer and receives
		// nothing, and the dead .5 must not make the call fail.
		for(String peer : new String[] {"2", "3", "4"})
			assertEquals(peer.equals("4") ? "[]" : "[{\"PeerId\":\"peerMe\"}]",
					new String(new URL("http://127.0.0." + peer + ":8080/v1/media/notification/contentChanged").openStream().readAllBytes()));
	}

	@Test
	void abaUploadFilesBothSessionsAndFollowsTheUpload() throws Exception
	{
		// The upload goes from pcA to pcB with pool pcB, and the two Files entries give
		// noOfTotalFiles "2".
		Response response = upload("k1", "pcB", "pcA", "pcB", "{\"Files\": [1, 2]}");
		assertEquals(200, response.getStatus());
		String id = ((JSONObject)response.getEntity()).getString("sessionId");
		assertEquals("pcB", SaveSessionStore.getSessionValue(id, "targetId", true, "k1"));
		assertEquals("2", SaveSessionStore.getSessionValue(id, "noOfTotalFiles", false, "k1"));
		await(id, "COMPLETED");
		// Both kinds of session are persisted, as files under sessions/save and sessions/upload.
		assertTrue(Files.readString(dir.resolve("sessions/save/" + id + ".info")).contains("COMPLETED"));
		// the target peer has no such session
		assertNull(TransferController.getSaveSession(id, "ON", "k1"));

		// Pausing a known id answers true, sets stopReason to PAUSE and writes STOPPED to the
		// upload file; an unknown id answers false.
		assertTrue(TransferController.pauseUpload(id, true, "k1"));
		assertEquals("PAUSE", SaveSessionStore.getSessionValue(id, "stopReason", true, "k1"));
		assertTrue(Files.readString(dir.resolve("sessions/upload/" + id + ".info")).contains("STOPPED"));
		assertFalse(TransferController.pauseUpload("none", true, "k1"));

		TransferController.pauseUpload(id, false, "k1");
		// After pauseUpload with false, the forwarded resume returns 200 and the status goes back
		// to SENDING.
		assertEquals(200, TransferController.forwardResume(id, "pcA", "N", request("k1"), mock(HttpServletResponse.class), "VISIBLE", 3).getStatus());
		assertEquals("SENDING", SaveSessionStore.getSessionValue(id, "status", false, "k1"));
		Response resume = TransferController.forwardResume("none", "pcA", "N", request("k1"), mock(HttpServletResponse.class), "ON", 0);
		// An unknown session gives code:message, with the peer's 404 as the message. A request
		// with no authKey gives -70A311.
		assertEquals("-70A343:404", result(resume));
		assertEquals("-70A311", result(TransferController.forwardResume(id, "pcA", "N", request(null), mock(HttpServletResponse.class), "ON", 0)));
	}

	@Test
	void uploadErrors()
	{
		// A blank authKey with Connection: close gives 500 and -70A315. The content length set on
		// the reply must equal the entity's length.
		HttpServletRequest close = request(" ");
		when(close.getHeader("Connection")).thenReturn("close");
		HttpServletResponse reply = mock(HttpServletResponse.class);
		Response response = TransferController.startUpload("photo", "pcB", "pcA", "pcB", "{}", "c", "s", "t", "false", "N", close, reply, "ON", 0);
		assertEquals(500, response.getStatus());
		assertEquals("-70A315", result(response));
		verify(reply).setContentLength(((String)response.getEntity()).length());
		response = upload("k2", "pcB", "pcA", "pcB", "not json");
		assertEquals(400, response.getStatus());
		assertTrue(((String)response.getEntity()).contains("BAD_REQUEST"));
		// pcDown's only peer is unreachable, so the result starts with -70A319. None of the three
		// failures may leave a session under k2.
		response = upload("k2", "pcB", "pcDown", "pcB", "{\"Files\": []}");
		assertEquals(500, response.getStatus());
		assertTrue(result(response).startsWith("-70A319"));
		assertEquals(0, SaveSessionStore.getSessions("k2").length());
	}

	@Test
	void saveSessionFromTheTargetPeer()
	{
		// pcX is not in the registry. The session is not in the local store, yet getSaveSession
		// returns it with a null second argument, and the file count comes back as an int.
		Response response = upload("k3", "pcX", "pcB", "pcB", "{\"Files\": [1]}");
		String id = ((JSONObject)response.getEntity()).getString("sessionId");
		assertNull(SaveSessionStore.getSession(id, false, "k3"));
		JSONObject save = TransferController.getSaveSession(id, null, "k3");
		assertEquals(id, save.getString("sessionId"));
		assertEquals(1, save.getInt("noOfTotalFiles"));
	}

	@Test
	void targetOverloadedPastFourUploads()
	{
		// Five sessions toward pcC still leave it not overloaded. Adding o4 makes it overloaded,
		// and k5, which has no sessions, is unaffected.
		for(int i = 0; i < 4; i++)
			SaveSessionStore.createSession("o" + i, "pcC", "pcA", "pcC", "c", "s", "t", 0, "photo", "false", "k4");
		SaveSessionStore.createSession("save", "pcC", "pcA", "pcC", "c", "s", "t", 2, "photo", "false", "k4");
		assertFalse(TransferController.isTargetOverloaded("pcC", "k4"));
		SaveSessionStore.createSession("o4", "pcC", "pcA", "PCC", "c", "s", "t", 0, "photo", "false", "k4");
		assertTrue(TransferController.isTargetOverloaded("pcC", "k4"));
		assertFalse(TransferController.isTargetOverloaded("pcC", "k5"));
	}

	@Test
	void threadsBySessionId()
	{
		SaveThread save = new SaveThread();
		// Each removal returns the stored thread once and null after that. The save, sender and
		// resume maps are separate, so removing from one leaves the others as they are.
		TransferController.addSaveThread("s1", save);
		TransferController.addSenderThread("s1", new SenderThread());
		assertSame(save, TransferController.removeSaveThread("s1"));
		assertNull(TransferController.removeSaveThread("s1"));
		assertNotNull(TransferController.removeSenderThread("s1"));
		assertNull(TransferController.removeResumeThread("s1"));
	}
}
