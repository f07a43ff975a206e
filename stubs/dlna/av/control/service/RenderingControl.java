// Stand-in for the DLNA control-point library: RenderingControl actions; a fault throws TransferItem.
package dlna.av.control.service;

import dlna.Action;
import dlna.Device;
import dlna.ServiceType;
import dlna.av.control.Channel;

public final class RenderingControl
{
	private static Action call(Device device, String name, int instanceId, Channel channel, Object... pairs)
	{
		Object[] all = new Object[pairs.length + 4];
		all[0] = "InstanceID";
		all[1] = Integer.valueOf(instanceId);
		all[2] = "Channel";
		all[3] = channel.toString();
		System.arraycopy(pairs, 0, all, 4, pairs.length);
		return device.getService(ServiceType.RENDERING_CONTROL).call(name, all);
	}

	public static Action getMute(Device device, int instanceId, Channel channel)
	{
		return call(device, "GetMute", instanceId, channel);
	}

	public static Action setMute(Device device, int instanceId, Channel channel, boolean mute)
	{
		return call(device, "SetMute", instanceId, channel, "DesiredMute", mute ? "1" : "0");
	}

	public static Action getVolume(Device device, int instanceId, Channel channel)
	{
		return call(device, "GetVolume", instanceId, channel);
	}

	public static Action setVolume(Device device, int instanceId, Channel channel, int volume)
	{
		return call(device, "SetVolume", instanceId, channel, "DesiredVolume", Integer.valueOf(volume));
	}
}
