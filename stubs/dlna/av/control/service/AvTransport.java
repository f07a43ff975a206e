// Stand-in for the DLNA control-point library: AVTransport actions; a fault throws TransferItem.
package dlna.av.control.service;

import dlna.Action;
import dlna.Device;
import dlna.ServiceType;
import dlna.av.control.SeekMode;

public final class AvTransport
{
	private static Action call(Device device, String name, int instanceId, Object... pairs)
	{
		Object[] all = new Object[pairs.length + 2];
		all[0] = "InstanceID";
		all[1] = Integer.valueOf(instanceId);
		System.arraycopy(pairs, 0, all, 2, pairs.length);
		return device.getService(ServiceType.AV_TRANSPORT).call(name, all);
	}

	public static Action getTransportInfo(Device device, int instanceId)
	{
		return call(device, "GetTransportInfo", instanceId);
	}

	public static Action getMediaInfo(Device device, int instanceId)
	{
		return call(device, "GetMediaInfo", instanceId);
	}

	public static Action getPositionInfo(Device device, int instanceId)
	{
		return call(device, "GetPositionInfo", instanceId);
	}

	public static Action stop(Device device, int instanceId)
	{
		return call(device, "Stop", instanceId);
	}

	public static Action pause(Device device, int instanceId)
	{
		return call(device, "Pause", instanceId);
	}

	public static Action setTransportUri(Device device, int instanceId, String uri, String metadata)
	{
		return call(device, "SetAVTransportURI", instanceId, "CurrentURI", uri, "CurrentURIMetaData", metadata);
	}

	public static Action play(Device device, int instanceId, int speed)
	{
		return call(device, "Play", instanceId, "Speed", String.valueOf(speed));
	}

	/** Play at normal speed from where it was paused. */
	public static Action resume(Device device, int instanceId)
	{
		return play(device, instanceId, 1);
	}

	public static Action seek(Device device, int instanceId, SeekMode mode, String target)
	{
		return call(device, "Seek", instanceId, "Unit", mode.toString(), "Target", target);
	}
}
