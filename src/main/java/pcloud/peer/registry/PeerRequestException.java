package pcloud.peer.registry;

import java.io.IOException;

/**
 * A peer that can't be reached.
 */
public class PeerRequestException extends IOException
{
	public PeerRequestException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
