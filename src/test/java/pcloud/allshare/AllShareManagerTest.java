/*
 * Tests AllShareManager against HTTP servers that StandInDevice starts on ports the system picks,
 * with their description URLs listed in the pcloud.dlna.devices system property. The one-time
 * setup finds a TV renderer and a NAS server, then adds a Radio renderer by rewriting that list.
 * All tests share the manager singleton and these device ids. They cover discovery and removal of
 * devices, playlist playback with transport, volume and mute control, the reported playback
 * status, and the URLs built for each media source.
 */
package pcloud.allshare;

import static org.junit.jupiter.api.Assertions.*;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import dlna.Device;
import dlna.TransferItem;
import dlna.av.control.service.AvTransport;
import dlna.renderer.MediaRenderer;
import dlnadevice.StandInDevice;
import pcloud.core.model.FileEntry;
import pcloud.core.model.MediaSource;
import pcloud.core.model.Playlist;

class AllShareManagerTest
{
	static HttpServer tv, radio, nas;
	static AllShareManager manager;
	/**
	 * ip is the address that the manager puts into media URLs, so the expected URLs are built from
	 * it.
	 */
	static String tvId, radioId, ip = AllShareManager.getLocalIp();

	/**
	 * The server was started on port 0, so the description URL has to use the port that was
	 * actually bound.
	 */
	static String url(HttpServer s)
	{
		return "http://127.0.0.1:" + s.getAddress().getPort() + "/description.xml";
	}

	/**
	 * Checks the condition up to 100 times, 50 ms apart, which is about 5 seconds, then asserts it
	 * once more so that a timeout fails the test.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException
	{
		for(int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Looks up a device id by its display name in a raw device list and returns null when the name
	 * is absent, which lets await wait for a device to appear.
	 */
	static String id(ArrayList devices, String name)
	{
		for(Object d : devices)
			if(((Device)d).getName().equals(name))
				return ((Device)d).getId();
		return null;
	}

	/**
	 * True when an interface that is up has an IPv4 address that is neither loopback nor
	 * link-local; urlsPerSource uses this to check when ip is a 127.x address.
	 */
	static boolean externalAddress() throws Exception
	{
		for(NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			for(InetAddress a : Collections.list(ni.getInetAddresses()))
				if(ni.isUp() && a instanceof Inet4Address && !a.isLoopbackAddress() && !a.isLinkLocalAddress())
					return true;
		return false;
	}

	@BeforeAll
	static void devices() throws Exception
	{
		System.setProperty("pcloud.dlna.interval", "100");
		tv = StandInDevice.start(true, 0, "TV", true);
		nas = StandInDevice.start(false, 0, "NAS", true);
		// The tests change this property later to add devices and to drop them.
		System.setProperty("pcloud.dlna.devices", url(tv) + "," + url(nas));
		manager = AllShareManager.getInstance();
		// One renderer and one server: the first start flag puts TV among the DMR devices and NAS
		// among the DMS devices.
		await(() -> manager.getDmrDevices().size() == 1 && manager.getDmsDevices().size() == 1);
		tvId = id(manager.getDmrDevices(), "TV");
		radio = StandInDevice.start(true, 0, "Radio", false);
		System.setProperty("pcloud.dlna.devices", url(tv) + "," + url(nas) + "," + url(radio));
		await(() -> id(manager.getDmrDevices(), "Radio") != null);
		radioId = id(manager.getDmrDevices(), "Radio");
	}

	@AfterAll
	static void stop()
	{
		tv.stop(0);
		nas.stop(0);
		radio.stop(0);
	}

	static Playlist playlist(MediaSource source)
	{
		// Only the first entry has a duration, so the status shows 3723 for it and 0 for the
		// second, and the space in its path tests URL escaping.
		FileEntry a = new FileEntry("a", "music/a song.mp3", 1);
		a.setDuration(3723);
		FileEntry b = new FileEntry("b", "music/b.mp3", 1);
		ArrayList items = new ArrayList();
		items.add(a);
		items.add(b);
		return new Playlist(source, items);
	}

	static String arg(String action, String name)
	{
		MediaRenderer dmr = manager.getDmrDevice(tvId);
		return (action.equals("media") ? AvTransport.getMediaInfo(dmr, 0) : AvTransport.getTransportInfo(dmr, 0))
				.getArgument(name).getValue();
	}

	@Test
	void discoveryAndUpkeep() throws Exception
	{
		assertTrue(manager.isDmrAvailable(tvId));
		assertEquals("TV", manager.getDmrDevice(tvId).getName());
		String nasId = id(manager.getDmsDevices(), "NAS");
		assertEquals("NAS", manager.getDmsDevice(nasId).getName());
		// Removing NAS takes effect at once, and after both sides are stopped the renderer list is
		// empty and TV counts as unavailable 300 ms later.
		manager.removeDevice(nasId);
		assertNull(manager.getDmsDevice(nasId));
		manager.stopDmr();
		manager.stopDms();
		assertTrue(manager.getDmrDevices().isEmpty());
		Thread.sleep(300);
		assertFalse(manager.isDmrAvailable(tvId));
		// addressChanged starts discovery again, so TV, Radio and NAS all come back.
		manager.addressChanged();
		await(() -> manager.isDmrAvailable(tvId) && manager.isDmrAvailable(radioId) && manager.getDmsDevices().size() == 1);
		// A fourth renderer is listed and then stopped, and the manager has to drop it and keep
		// only TV and Radio.
		HttpServer gone = StandInDevice.start(true, 0, "Gone", true);
		System.setProperty("pcloud.dlna.devices", url(tv) + "," + url(nas) + "," + url(radio) + "," + url(gone));
		await(() -> manager.getDmrDevices().size() == 3);
		gone.stop(0);
		await(() -> manager.getDmrDevices().size() == 2);
	}

	@Test
	void playlistPlaybackControlsAndStatus() throws Exception
	{
		Playlist list = playlist(MediaSource.STORAGE);
		// Mute is turned on before playback, yet the status shows false once playFirst has run.
		manager.setMute(tvId, true);
		assertEquals("OK", manager.playFirst(tvId, list));
		assertSame(list, manager.getPlaylist(tvId));
		// STORAGE entries are served from port 16720 on ip with the space written as %20, and the
		// title keeps neither the folder nor the extension.
		String aUrl = "http://" + ip + ":16720/music/a%20song.mp3";
		assertEquals(aUrl, arg("media", "CurrentURI"));
		assertTrue(arg("media", "CurrentURIMetaData").contains("<dc:title>a song</dc:title>"));
		assertEquals("PLAYING", arg("transport", "CurrentTransportState"));
		PlaybackInfo info = manager.getPlaybackInfo(tvId);
		assertEquals("PLAYING", info.state);
		assertEquals("3723", info.duration);
		assertEquals("false", info.mute);

		// Going past either end of the two-entry playlist throws a TransferItem with code 100 and
		// leaves the current entry where it was.
		manager.playNext(tvId);
		assertEquals("http://" + ip + ":16720/music/b.mp3", arg("media", "CurrentURI"));
		assertEquals("0", manager.getPlaybackInfo(tvId).duration);
		TransferItem end = assertThrows(TransferItem.class, () -> manager.playNext(tvId));
		assertEquals(100, end.getErrorCode());
		manager.playPrevious(tvId);
		assertEquals(aUrl, arg("media", "CurrentURI"));
		assertEquals(100, assertThrows(TransferItem.class, () -> manager.playPrevious(tvId)).getErrorCode());
		manager.playSelected(tvId, "b");
		assertEquals("b", ((FileEntry)list.current()).getId());

		// The value given to setSpeed shows up as the position, and pause and play keep that
		// position.
		manager.setSpeed(tvId, "20");
		assertEquals("20", manager.getPlaybackInfo(tvId).position);
		manager.setVolume(tvId, 35);
		assertEquals("35", manager.getPlaybackInfo(tvId).volume);
		// A volume of 150 is refused with code 601.
		assertEquals(601, assertThrows(TransferItem.class, () -> manager.setVolume(tvId, 150)).getErrorCode());
		manager.pause(tvId);
		info = manager.getPlaybackInfo(tvId);
		assertEquals("PAUSED_PLAYBACK", info.state);
		assertEquals("20", info.position);
		manager.play(tvId);
		info = manager.getPlaybackInfo(tvId);
		assertEquals("PLAYING", info.state);
		assertEquals("20", info.position);

		// paused by the renderer's own remote on the same URI: resumed where it was, still muted
		manager.setSpeed(tvId, "40");
		manager.setMute(tvId, true);
		// Pause goes directly to the AV_TRANSPORT service, so the renderer stops without the
		// manager having asked for it.
		manager.getDmrDevice(tvId).getService(dlna.ServiceType.AV_TRANSPORT).call("Pause", "InstanceID", 0);
		manager.playSelected(tvId, "b");
		info = manager.getPlaybackInfo(tvId);
		assertEquals("PLAYING", info.state);
		assertEquals("40", info.position);
		assertEquals("true", info.mute);

		// The playlist's transitioning flag takes precedence over the renderer's PLAYING state.
		list.setTransitioning(true);
		assertEquals("TRANSITIONING", manager.getPlaybackInfo(tvId).state);
		list.setTransitioning(false);
		list.setCurrentIndex(0);
		info = manager.getPlaybackInfo(tvId);
		assertEquals("STOPPED", info.state);
		assertEquals("EMPTY", info.stoppedReason);
		// A renderer id that the manager doesn't know reports EXIT.
		assertEquals("EXIT", manager.getPlaybackInfo("uuid:unknown").state);
	}

	@Test
	void stoppedReasonNotSupportedWithoutTheAction()
	{
		// Radio was started with its last flag false, and the stopped reason it reports after a
		// direct Stop is NOT_SUPPORTED.
		manager.playFirst(radioId, playlist(MediaSource.LOCAL));
		AvTransport.stop(manager.getDmrDevice(radioId), 0);
		PlaybackInfo info = manager.getPlaybackInfo(radioId);
		assertEquals("STOPPED", info.state);
		assertEquals("NOT_SUPPORTED", info.stoppedReason);
		// An unknown id gets the shared Playlist.EMPTY instance rather than null.
		assertSame(Playlist.EMPTY, manager.getPlaylist("uuid:none"));
	}

	@Test
	void urlsPerSource() throws Exception
	{
		// The entry has id 7, a path containing a space, an album art path and a resource path,
		// and each source builds its URL from a different one of these.
		FileEntry e = new FileEntry("7", "dir/x y.mp3", 1);
		e.setAlbumArtPath("art/x.jpg");
		e.setResourceUri("res/x.srt");
		String base = "http://" + ip + ":16720/";
		// a renderer can't reach this machine's loopback address, unless there is no other
		assertEquals(!externalAddress(), ip.startsWith("127."));
		// STORAGE serves the path itself, LOCAL goes by id under contents/AllShare/local, and
		// REMOTE goes by path under contents/AllShare/remote.
		assertEquals(base + "dir/x%20y.mp3", AllShareManager.getPlayUrl(MediaSource.STORAGE, e));
		assertEquals(base + "contents/AllShare/local/7", AllShareManager.getPlayUrl(MediaSource.LOCAL, e));
		assertEquals(base + "contents/AllShare/remote/dir/x%20y.mp3", AllShareManager.getPlayUrl(MediaSource.REMOTE, e));
		assertEquals(base + "art/x.jpg", AllShareManager.getAlbumArtUrl(MediaSource.LOCAL, e));
		assertEquals(base + "contents/AllShare/remote/art/x.jpg", AllShareManager.getAlbumArtUrl(MediaSource.REMOTE, e));
		// STORAGE produces no resource URL at all.
		assertEquals("", AllShareManager.getResourceUrl(MediaSource.STORAGE, e));
		assertEquals(base + "res/x.srt", AllShareManager.getResourceUrl(MediaSource.LOCAL, e));
		// Paths that are already full http URLs are passed through unchanged, both for DMS and for
		// REMOTE.
		FileEntry dms = new FileEntry("8", "http://nas.local:9000/m/1.mp3", 1);
		dms.setAlbumArtPath("http://nas.local:9000/a/1.jpg");
		dms.setResourceUri("http://nas.local:9000/r/1");
		assertEquals(dms.getPath(), AllShareManager.getPlayUrl(MediaSource.DMS, dms));
		assertEquals(dms.getPath(), AllShareManager.getPlayUrl(MediaSource.REMOTE, dms));
		assertEquals("http://nas.local:9000/a/1.jpg", AllShareManager.getAlbumArtUrl(MediaSource.DMS, dms));
		assertEquals("http://nas.local:9000/r/1", AllShareManager.getResourceUrl(MediaSource.REMOTE, dms));
		// A null entry gives an empty URL and no exception.
		assertEquals("", AllShareManager.getPlayUrl(MediaSource.STORAGE, null));
	}
}
