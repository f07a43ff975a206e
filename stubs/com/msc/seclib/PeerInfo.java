// Stand-in for the security library's peer record: a peer's id and address.
package com.msc.seclib;

public class PeerInfo
{
	private String peer_id;
	private String address;

	public PeerInfo(String peer_id, String address)
	{
		this.peer_id = peer_id;
		this.address = address;
	}

	public String getPeer_id()
	{
		return peer_id;
	}

	public String getAddress()
	{
		return address;
	}
}
