package pcloud.allshare;

/**
 * A renderer's playback as getPlaybackInfo reports it; duration and position in seconds.
 */
public class PlaybackInfo
{
	public String state = "";
	public String stoppedReason = "";
	public String duration = "0";
	public String position = "0";
	public int track = 1;
	public String mute = "false";
	public String volume = "";

	@Override
	public String toString()
	{
		return "PlaybackInfo[state=" + state + ", stoppedReason=" + stoppedReason + ", duration=" + duration
				+ ", position=" + position + ", track=" + track + ", mute=" + mute + ", volume=" + volume + "]";
	}
}
