/*
 * Acts as the single DLNA control point for media renderers (DMR) and media servers (DMS).
 * Construction starts discovery for both kinds, and playback requests become AVTransport and
 * RenderingControl calls on the chosen renderer. A Hashtable keyed by renderer id holds each
 * renderer's Playlist: playFirst or setPlaylist store one, and unknown ids fall back to
 * Playlist.EMPTY. Each playlist-driven play method goes through playItem, which builds the URL
 * with getPlayUrl, adds entry metadata and hands both to playUri. getPlaybackInfo polls the
 * renderer and checks what it plays against the playlist's current entry. A change of network
 * address resets both discovery managers.
 */
package pcloud.allshare;

import dlna.Action;
import dlna.Argument;
import dlna.DataType;
import dlna.Device;
import dlna.ServiceType;
import dlna.TransferItem;
import dlna.av.control.Channel;
import dlna.av.control.SeekMode;
import dlna.av.control.service.AvTransport;
import dlna.av.control.service.RenderingControl;
import dlna.control.manager.ControlPoint;
import dlna.control.manager.DmrManager;
import dlna.control.manager.DmsManager;
import dlna.renderer.MediaRenderer;
import dlna.server.MediaServer;
import dlna.support.ErrorMessages;
import dlna.text.ValueFormatter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.core.model.FileEntry;
import pcloud.core.model.MediaSource;
import pcloud.core.model.Playlist;
import pcloud.user.UserManager;

import sconnect.system.AddressChangedObserver;
import sconnect.system.NetworkAddress;

public class AllShareManager implements AddressChangedObserver
{

	/**
	 * Package-visible so the four discovery observers in this package log through it.
	 */
	static Logger LOG = LoggerFactory.getLogger(AllShareManager.class);
	/**
	 * Created eagerly: loading the class runs the constructor, which starts discovery of renderers
	 * and servers.
	 */
	private static final AllShareManager INSTANCE = new AllShareManager();
	private DmrManager dmrManager;
	private DmsManager dmsManager;
	/**
	 * Maps renderer id to its Playlist; Hashtable rejects null keys and values.
	 */
	private Hashtable playlists;
	/**
	 * Sent by both discovery managers and set only in the constructor.
	 */
	private String userAgent;

	public static AllShareManager getInstance()
	{
		return INSTANCE;
	}

	private AllShareManager()
	{
		playlists = new Hashtable();
		// Kept when the host name cannot be resolved. If anything else in the try block fails,
		// both managers stay null and the address observer is never registered.
		userAgent = "SEC_HHP_[PC] Media Hub/1.0";
		
		String hostAgent = userAgent;
		try
		{
			try
			{
				// The host name follows the prefix with no separator, e.g. a host named den gives
				// SEC_HHP_[PC]den/1.0.
				hostAgent = "SEC_HHP_[PC]" + InetAddress.getLocalHost().getHostName() + "/1.0";
			}
			catch(UnknownHostException e)
			{
				LOG.error(e.getMessage(), e);
			}
			// Widens each UTF-8 byte to a char.
			StringBuilder widened = new StringBuilder();
			// getBytes with a charset name declares UnsupportedEncodingException, which the outer
			// catch handles. A character that encodes to two UTF-8 bytes becomes two chars here.
			for(byte b : hostAgent.getBytes("UTF-8"))
			{
				widened.append((char)b);
			}

			userAgent = widened.toString();
			dmrManager = new DmrManager(userAgent);
			dmrManager.deviceAdded.addHandler(new DmrDiscoveredObserver(this));
			dmrManager.deviceRemoved.addHandler(new DmrLeftObserver(this));
			dmrManager.start();
			dmsManager = new DmsManager(userAgent);
			dmsManager.deviceAdded.addHandler(new DmsDiscoveredObserver(this));
			dmsManager.deviceRemoved.addHandler(new DmsLeftObserver(this));
			dmsManager.start();
			// Registered last, so addressChanged only runs once both managers have started.
			NetworkAddress.getInstance().addObserver(this);
			LOG.info("AllShareManager Created");
		}
		catch(Exception exception)
		{
			// Only the message is logged, without the stack trace.
			LOG.error("Fail to Allshare instance!:" + exception.getMessage());
		}
	}

	/**
	 * The host's address, or when that is a loopback one, the first IPv4 address of an interface
	 * that is up and not loopback, which a renderer can reach. Returns null when the host cannot
	 * be resolved; the URL builders then format it as "null".
	 */
	public static String getLocalIp()
	{
		try
		{
			InetAddress addr = InetAddress.getLocalHost();
			// Interfaces are scanned in enumeration order and link-local IPv4 addresses are
			// skipped. If none qualifies, the loopback address itself is returned.
			if(addr.isLoopbackAddress())
				for(NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
					for(InetAddress a : Collections.list(ni.getInetAddresses()))
						if(ni.isUp() && a instanceof Inet4Address && !a.isLoopbackAddress() && !a.isLinkLocalAddress())
							return a.getHostAddress();
			return addr.getHostAddress();
		}
		catch (IOException e)
		{
			LOG.error(e.getMessage(),e);
			return null;
		}
	}
	
	public final void stopDmr()
	{
		dmrManager.stop();
	}

	public final void stopDms()
	{
		dmsManager.stop();
	}

	public final MediaRenderer getDmrDevice(String dmrId)
	{
		return (MediaRenderer)dmrManager.getDevice(dmrId);
	}

	public final boolean isDmrAvailable(String dmrId)
	{
		return dmrManager.contains(dmrId);
	}

	public final MediaServer getDmsDevice(String dmsId)
	{
		return (MediaServer)dmsManager.getDevice(dmsId);
	}

	public final Playlist getPlaylist(String dmrId)
	{
		// Unknown renderers get the shared Playlist.EMPTY instance instead of null.
		if(playlists.containsKey(dmrId))
			return (Playlist)playlists.get(dmrId);
		else
			return Playlist.EMPTY;
	}

	public final void setPlaylist(String dmrId, Playlist playlist)
	{
		// Null ids or playlists are ignored silently, because Hashtable would throw on them.
		if(dmrId == null || playlist == null)
			return;
		if(playlists.containsKey(dmrId))
			playlists.remove(dmrId);
		playlists.put(dmrId, playlist);
	}

	public final String playNext(String dmrId)
	{
		MediaRenderer dmr = getDmrDevice(dmrId);
		Playlist playlist = getPlaylist(dmrId);
		ControlPoint.getInstance();
		FileEntry next = (FileEntry)playlist.next();
		// TransferItem serves as the exception type here, with code 100.
		if(next == null)
			throw new TransferItem(100, "No Item To Play");
		// While this flag is set, getPlaybackInfo reports TRANSITIONING without asking the
		// renderer. It is cleared on both the success and the failure path, so a failed play does
		// not leave it set.
		playlist.setTransitioning(true);
		String result;
		try
		{
			result = playItem(playlist.getSource(), next, dmrId);
		}
		catch(Exception exception)
		{
			playlist.setTransitioning(false);
			throw exception;
		}
		playlist.setTransitioning(false);
		return result;
	}

	public final String playPrevious(String dmrId)
	{
		MediaRenderer dmr = getDmrDevice(dmrId);
		Playlist playlist = getPlaylist(dmrId);
		ControlPoint.getInstance();
		// Same flow as playNext, stepping back with previous().
		FileEntry previous = (FileEntry)playlist.previous();
		if(previous == null)
			throw new TransferItem(100, "No Item To Play");
		playlist.setTransitioning(true);
		String result;
		try
		{
			result = playItem(playlist.getSource(), previous, dmrId);
		}
		catch(Exception exception)
		{
			playlist.setTransitioning(false);
			throw exception;
		}
		playlist.setTransitioning(false);
		return result;
	}

	public final String playFirst(String dmrId, Playlist playlist)
	{
		// Stored before the current entry is checked, so an empty playlist still replaces the old
		// one. Unlike setPlaylist, a null id or playlist makes Hashtable.put throw
		// NullPointerException.
		playlists.put(dmrId, playlist);
		FileEntry current = (FileEntry)playlist.current();
		if(current == null)
			throw new TransferItem(100, "No Item To Play");
		else
			return playItem(playlist.getSource(), current, dmrId);
	}

	public final void playSelected(String dmrId, String selectedItemId)
	{
		MediaRenderer dmr = getDmrDevice(dmrId);
		Playlist playlist = getPlaylist(dmrId);
		ControlPoint.getInstance();
		if(playlist == null)
			return;
		FileEntry entry = (FileEntry)playlist.findItem(selectedItemId);
		if(entry == null)
			return;
		// Moves the playlist cursor to the chosen entry, so a later playNext or playPrevious steps
		// from it. The playItem result is dropped.
		playlist.setCurrentIndex(playlist.getItems().indexOf(entry));
		playItem(playlist.getSource(), entry, dmrId);
	}

	public final String playUri(String dmrId, String playUrl, String mediaData)
	{
		try
		{
			MediaRenderer dmr = getDmrDevice(dmrId);
			// Instance id 0 is used for every AVTransport and RenderingControl call in this class.
			Action response = AvTransport.getTransportInfo(dmr, 0);
			boolean setTransport = false;
			String state = "";
			try
			{
				// If the state cannot be read, state stays "" and the transport URI is always reset.
				state = response.getArgument("CurrentTransportState").getValue().toUpperCase();
				LOG.info("DMR state - " + state);
			}
			catch(Exception e)
			{
				LOG.error(e.getMessage(), e);
			}
			// The URI is reloaded unless the renderer is paused on this same URL, compared
			// ignoring case. Short-circuiting means getMediaInfo is called only in the paused
			// case. Example: PAUSED_PLAYBACK with a matching CurrentURI leaves setTransport false,
			// and playback just resumes.
			if(!state.equals("PAUSED_PLAYBACK") || !AvTransport.getMediaInfo(dmr, 0).getArgument("CurrentURI").getValue().equalsIgnoreCase(playUrl))
				setTransport = true;
			if(setTransport)
			{
				try
				{
					// A failed stop is only logged, and the URI is set anyway.
					AvTransport.stop(dmr, 0);
				}
				catch(TransferItem ee)
				{
					LOG.error(ee.getMessage(), ee);
				}
				try
				{
					response = AvTransport.setTransportUri(dmr, 0, playUrl, mediaData);
				}
				catch(TransferItem ee)
				{
					LOG.error("Error Code = " + ee.getErrorCode());
					LOG.error(ee.getMessage(), ee);
					// Up to three more attempts follow, each after a 500 ms pause and a fresh
					// stop. The loop ends early once the reply is named SetAVTransportURIResponse.
					for(int k = 0; k < 3; k++)
						try
						{
							Thread.sleep(500L);
							AvTransport.stop(dmr, 0);
							response = AvTransport.setTransportUri(dmr, 0, playUrl, mediaData);
							if(response.getName().equalsIgnoreCase("SetAVTransportURIResponse"))
								break;
						}
						catch(Exception e5)
						{
							LOG.error(e5.getMessage(), e5);
						}

				}
				// If every attempt failed, response still holds an earlier reply, so this check
				// turns the failure into an exception.
				if(!response.getName().equalsIgnoreCase("SetAVTransportURIResponse"))
					throw new Exception("Fail to SetAVTransportURI: " + response.getName());
			}
			try
			{
				// Speed 1 requests normal playback. A failure gets one retry after 500 ms, and a
				// second failure propagates.
				AvTransport.play(dmr, 0, 1);
			}
			catch(TransferItem e1)
			{
				LOG.error(e1.getMessage(), e1);
					
				Thread.sleep(500L);
				AvTransport.play(dmr, 0, 1);
			}
			// Unmuting happens only after a new URI was loaded, never when a paused item resumes.
			// A failure leads to up to three setMute retries one second apart.
			if(setTransport)
				try
				{
					String mute = "";
					Action muteResponse = RenderingControl.getMute(dmr, 0, Channel.MASTER);
					if(muteResponse != null)
						mute = muteResponse.getArgument("CurrentMute").getValue();
					if(!mute.isEmpty() && mute.equals("1"))
						RenderingControl.setMute(dmr, 0, Channel.MASTER, false);
				}
				catch(TransferItem e3)
				{
					LOG.error(e3.getMessage(), e3);
					LOG.error("Error Code = " + e3.getErrorCode());
					for(int l = 0; l < 3; l++)
						try
						{
							Thread.sleep(1000L);
							if(RenderingControl.setMute(dmr, 0, Channel.MASTER, false).getName().equalsIgnoreCase("SetMuteResponse"))
								break;
						}
						catch(Exception e4)
						{
							LOG.error(e4.getMessage(), e4);
						}

				}
			// OK is returned whenever no exception escapes, even if unmuting never succeeded.
			return "OK";
		}
		catch(Throwable t)
		{
			// Catching Throwable and rethrowing through sneakyThrow lets checked exceptions leave
			// without a throws clause, such as InterruptedException from Thread.sleep or the
			// SetAVTransportURI failure.
			throw sneakyThrow(t);
		}
	}

	private String playItem(MediaSource location, FileEntry entry, String dmrId)
	{
		// Returned unchanged only when entry is null; otherwise playUri's result is returned.
		String result = "-708302";
		if(entry != null)
		{
			String playUrl = getPlayUrl(location, entry);
			String metadata = entry.buildMetadata(playUrl, location);
			LOG.info("Play URL : " + playUrl);
			LOG.info("MetaData : " + metadata);
			// The entry is marked before playUri runs, so it stays marked even if playback then
			// fails.
			entry.markPlayed();
			result = playUri(dmrId, playUrl, metadata);
		}
		return result;
	}
	
	public static String getPlayUrl(MediaSource location, FileEntry entry)
	{
		// Stays empty when entry is null or the encoded path cannot be built.
		String url = "";
		try
		{
			if(entry != null)
			{
				String uri = entry.getEncodedPath();
				// Every built URL uses port 16720 on getLocalIp. STORAGE serves the encoded path
				// from the root, and LOCAL serves by entry id, e.g. id 42 gives path
				// /contents/AllShare/local/42. DMS paths are used as they are. Any other source
				// keeps an absolute http URL or is placed under /contents/AllShare/remote/.
				if(location == MediaSource.STORAGE)
					url = String.format("http://%s:%s/%s", getLocalIp(), 16720, uri);
				else
				if(location == MediaSource.LOCAL)
					url = String.format("http://%s:%s/contents/AllShare/local/%s", getLocalIp(), 16720, entry.getId());
				else
				if(location == MediaSource.DMS)
					url = uri;
				else
				if(uri.startsWith("http://"))
					url = uri;
				else
					url = String.format("http://%s:%s/contents/AllShare/remote/%s", getLocalIp(), 16720, uri);
			}
		}
		catch(UnsupportedEncodingException e)
		{
			url = "";
		}
		return url;
	}

	public static String getAlbumArtUrl(MediaSource location, FileEntry entry)
	{
		// Same branching as getPlayUrl, except that LOCAL also uses the art path rather than the
		// entry id. Any exception leaves the empty string.
		String url = "";
		try
		{
			if(entry != null)
			{
				String artPath = entry.getAlbumArtPath();
				if(location == MediaSource.STORAGE)
					url = String.format("http://%s:%s/%s", getLocalIp(), 16720, artPath);
				else
				if(location == MediaSource.LOCAL)
					url = String.format("http://%s:%s/%s", getLocalIp(), 16720, artPath);
				else
				if(location == MediaSource.DMS)
					url = artPath;
				else
				if(artPath.startsWith("http://"))
					url = artPath;
				else
					url = String.format("http://%s:%s/contents/AllShare/remote/%s", getLocalIp(), 16720, artPath);
			}
		}
		catch(Exception e) { }
		return url;
	}

	public static String getResourceUrl(MediaSource location, FileEntry entry)
	{
		String url = "";
		try
		{
			if(entry != null)
			{
				String resourceUri = entry.getResourceUri();
				// Storage entries never get a resource URL.
				if(location == MediaSource.STORAGE)
					url = "";
				else
				if(location == MediaSource.LOCAL)
					url = String.format("http://%s:%s/%s", getLocalIp(), 16720, resourceUri);
				else
				if(location == MediaSource.DMS)
					url = entry.getResourceUri();
				else
				if(resourceUri.startsWith("http://"))
					url = resourceUri;
				else
					url = String.format("http://%s:%s/contents/AllShare/remote/%s", getLocalIp(), 16720, resourceUri);
			}
		}
		catch(Exception e) { }
		return url;
	}

	public final void pause(String dmrId)
	{
		MediaRenderer dmrDevice = getDmrDevice(dmrId);
		AvTransport.pause(dmrDevice, 0);
	}

	public final void play(String dmrId)
	{
		MediaRenderer dmrDevice = getDmrDevice(dmrId);
		AvTransport.resume(dmrDevice, 0);
	}

	public final void setSpeed(String dmrId, String seconds)
	{
		MediaRenderer dmrDevice = getDmrDevice(dmrId);
		// The seconds string is parsed as an int, so non-digits throw NumberFormatException.
		// ValueFormatter then formats the value for a seek in TIME mode.
		AvTransport.seek(dmrDevice, 0, SeekMode.TIME, ValueFormatter.format(Integer.parseInt(seconds)));
	}

	public final void setVolume(String dmrId, int volume)
	{
		MediaRenderer dmrDevice = getDmrDevice(dmrId);
		RenderingControl.setVolume(dmrDevice, 0, Channel.MASTER, volume);
	}

	public final void setMute(String dmrId, boolean muteOn)
	{
		MediaRenderer dmrDevice = getDmrDevice(dmrId);
		RenderingControl.setMute(dmrDevice, 0, Channel.MASTER, muteOn);
	}

	// Converts a colon-separated time such as H:MM:SS to seconds; 0 on failure.
	private static long parseDuration(String time)
	{
		// NOT_IMPLEMENTED stands for a time the renderer cannot report, and it counts as 0.
		if(time.equals("NOT_IMPLEMENTED"))
			return 0L;
		long duration = 0L;
		String timeStrings[] = time.split(":");
		if (timeStrings.length <= 0)
			return 0;
		// The first field gets weight 60^(n-1): for 1:02:03 that is 3600*1 + 60*2 + 3 = 3723. A
		// fractional field such as 05.500 fails parseInt and yields 0.
		int multiplier = (int)Math.pow(60D, timeStrings.length - 1);
		try
		{
			for (int j = 0; j < timeStrings.length; j++) 
			{
					int value = Integer.parseInt(timeStrings[j]);
					duration += multiplier * value;
					multiplier /= 60;
			}
		}
		catch (Exception e)
		{
			LOG.error(e.getMessage(), e);
			return 0L;
		}
		return duration;
	}

	public final PlaybackInfo getPlaybackInfo(String dmrId)
	{
		PlaybackInfo playbackInfo = new PlaybackInfo();
		MediaRenderer dmrDevice = getDmrDevice(dmrId);
		// A renderer unknown to discovery yields EXIT without any network call.
		if(dmrDevice == null)
		{
			playbackInfo.state = "EXIT";
			return playbackInfo;
		}
		Action response = AvTransport.getPositionInfo(dmrDevice, 0);
		// Both values become whole seconds, held as decimal strings.
		String duration = String.valueOf(parseDuration(response.getArgument("TrackDuration").getValue()));
		String position = String.valueOf(parseDuration(response.getArgument("RelTime").getValue()));
		int track = 1;
		try
		{
			// Track stays 1 when the argument is missing or not a number.
			track = Integer.valueOf(response.getArgument("Track").getValue());
		}
		catch(Exception e) { }

		String state = "";
		Playlist playlist = getPlaylist(dmrId);
		if(playlist.isTransitioning())
		{
			state = "TRANSITIONING";
		} 
		else
		{
			LOG.error("GET TransportInfo Called");
			Action responseTransportInfo = AvTransport.getTransportInfo(dmrDevice, 0);
			if(responseTransportInfo != null)
			{
				try {
					state = responseTransportInfo.getArgument("CurrentTransportState").getValue();
				} catch (Exception e) {
					
				}
			}
			else
			{
				state = "";
				LOG.info("CurrentTransPort Info is null !");
			}
		}
		
		// The stopped reason is fetched only for a STOPPED state and only from renderers that
		// offer X_GetStoppedReason. Every other case is reported as NOT_SUPPORTED.
		if(state.equalsIgnoreCase("STOPPED"))
		{
			if(ErrorMessages.hasAction(dmrDevice, "X_GetStoppedReason"))
			{
				String stoppedReason = "";
				ArrayList arguments = new ArrayList();
				Argument instanceId = new Argument("InstanceID", DataType.INTEGER, Integer.valueOf(0));
				arguments.add(instanceId);
				Action request = new Action("X_GetStoppedReason", arguments);
		
				// The custom action is built by hand with InstanceID 0 on the AVTransport service.
				// A Fault reply becomes a TransferItem carrying its code and detail.
				Action reasonResponse = dmrDevice.getService(ServiceType.AV_TRANSPORT).invoke(request, dmrDevice.getLocation());
				if(reasonResponse.getName().equalsIgnoreCase("Fault"))
				{
					throw new TransferItem(reasonResponse.getArgument("FaultCode").getValue(), reasonResponse.getArgument("detail").getValue());
				}
				else
				{
					stoppedReason = String.valueOf(reasonResponse.getArgument("StoppedReason").getValue());
					// String.valueOf turns a null value into the text null, which counts as an
					// empty reason.
					if(stoppedReason.isEmpty() || stoppedReason.equalsIgnoreCase("null"))
					{
						stoppedReason = "EMPTY";
					}
				}
				playbackInfo.stoppedReason = stoppedReason;
			}
			else
			{
				playbackInfo.stoppedReason = "NOT_SUPPORTED";
			}
		} 
		else
		{
			playbackInfo.stoppedReason = "NOT_SUPPORTED";
		}
		
		String uri = "";
		if(state.equalsIgnoreCase("PLAYING"))
		{
			Action responseInfo = AvTransport.getMediaInfo(dmrDevice, 0);
			if(responseInfo != null)
			{
				try {
					uri = responseInfo.getArgument("CurrentURI").getValue();
				}
				catch (Exception e) {
					
				}
			}
			else
			{
				uri = "";
				LOG.info("MediaInfo is null !");
			}
		}
		
		response = RenderingControl.getMute(dmrDevice, 0, Channel.MASTER);
		String mute = "";
		if(response != null)
		{
			mute = response.getArgument("CurrentMute").getValue();
		} 
		else
		{
			LOG.info("CurrentMute is null !");
		}
		String volume = "";
		response = RenderingControl.getVolume(dmrDevice, 0, Channel.MASTER);
		if(response != null)
		{
			volume = response.getArgument("CurrentVolume").getValue();
		} 
		else
		{
			LOG.info("CurrentVolume is null");
		}

		playbackInfo.duration = duration;
		playbackInfo.position = position;
		playbackInfo.track = track;
		
		// currentUrl is rebuilt the same way playItem built it, so a match means the renderer
		// still plays this playlist's current entry.
		FileEntry currentEntry = (FileEntry)playlist.current();
		String currentUrl = getPlayUrl(playlist.getSource(), currentEntry);
		// A renderer playing some other URL is reported as STOPPED with reason EMPTY, overriding
		// the reason set above.
		if(state.equalsIgnoreCase("PLAYING") && !uri.equalsIgnoreCase(currentUrl))
		{
			playbackInfo.state = "STOPPED";
			playbackInfo.stoppedReason = "EMPTY";
		}
		else if(state != null && !state.isEmpty())
		{
			playbackInfo.state = state;
		} 
		else
		{
			// An empty state, from an unreadable or null reply, is reported as EXIT.
			playbackInfo.state =  "EXIT";
		}
		// A CurrentMute of 1 becomes true; any other value, including empty, becomes false.
		playbackInfo.mute = (mute.equals("1") ? "true" : "false") ;
		playbackInfo.volume = volume;
		LOG.debug(playbackInfo.toString());	
		
		return playbackInfo;
	}

	public void addressChanged()
	{
		LOG.info("Reset DLNA.");
		// Called through the NetworkAddress observer registered in the constructor.
		dmrManager.reset();
		dmsManager.reset();
	}

	public final ArrayList getDmrDevices()
	{
		return dmrManager.getDevices();
	}

	public final ArrayList getDmsDevices()
	{
		String userId = UserManager.getInstance().getUserId();
		ArrayList dmss = new ArrayList();
		// Both branches yield the same devices; only a non-empty user id builds a separate list.
		if(userId == null || userId.isEmpty()) 
		{
			dmss = dmsManager.getDevices();
		}
		else
		{
			for(Iterator it = dmsManager.getDevices().iterator(); it.hasNext();)
			{
				Device device = (Device)it.next();
				dmss.add(device);
			}
		}

		return dmss;
	}

	public final void removeDevice(String dmsId)
	{
		// dmsId must name a known server, because its name is read for the log before removal.
		LOG.info("[AllShareManager] Remove device: " + getDmsDevice(dmsId).getName());
		dmsManager.removeDevice(dmsId);
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// T is inferred as RuntimeException at the call site, so the compiler needs no throws
		// clause, and the unchecked cast does nothing at run time. The RuntimeException return
		// type lets callers write throw sneakyThrow(t).
		throw (T) thrown;
	}
}
