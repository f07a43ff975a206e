import java.util.ArrayList;

import dlna.Device;
import pcloud.allshare.AllShareManager;
import pcloud.core.model.FileEntry;
import pcloud.core.model.MediaSource;
import pcloud.core.model.Playlist;

/**
 * Plays a two-entry playlist on the first renderer found, moves to the next entry, sets the
 * volume and prints the playback info.
 */
public class PlaylistExample
{
	public static void main(String[] args) throws Exception
	{
		AllShareManager manager = AllShareManager.getInstance();
		for(int i = 0; i < 50 && manager.getDmrDevices().isEmpty(); i++)
			Thread.sleep(200);
		String dmrId = ((Device)manager.getDmrDevices().get(0)).getId();
		FileEntry first = new FileEntry("1", "music/first song.mp3", 4000000);
		first.setDuration(185);
		FileEntry second = new FileEntry("2", "music/second.mp3", 6000000);
		second.setDuration(3723);
		ArrayList items = new ArrayList();
		items.add(first);
		items.add(second);
		manager.playFirst(dmrId, new Playlist(MediaSource.STORAGE, items));
		manager.playNext(dmrId);
		manager.setVolume(dmrId, 30);
		System.out.println(manager.getPlaybackInfo(dmrId));
	}
}
