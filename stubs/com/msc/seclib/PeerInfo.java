// Stand-in for the security library's peer record: a peer's id.
package com.msc.seclib;

public class PeerInfo
{
	private String peer_id;

	public PeerInfo(String peer_id)
	{
		this.peer_id = peer_id;
	}

	public String getPeer_id()
	{
		return peer_id;
	}
}
