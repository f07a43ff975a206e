/*
 * Holds sync bookkeeping for one path: a version counter, a modified time, a hash and a one-shot
 * fresh flag. Equality, hashing, ordering and toString use only the path, so two entries with the
 * same path but different versions collide in sets and maps.
 */
package pcloud.sync;

import sconnect.io.File;

final class SyncEntry implements Comparable
{
	private String path;
	private boolean changed=true;
	private long version=0;
	private String hash="";
	private long modified=-1;
	/**
	 * Only the first consumeFresh call sees true; that call clears it.
	 */
	private boolean fresh=true;

	public SyncEntry(String path,long modified,long version)
	{
		this(path,version);
		// Stays -1 when the two-argument constructor is used.
		this.modified=modified;
	}

	public SyncEntry(String path,long version)
	{
		this.version=version;
		this.path=path;
		String fileHash=File.getHash(this.path);
		// A File.getHash value equal to the path means unchanged with an empty hash; any other
		// value marks the entry changed and is kept as its hash.
		if(fileHash.equals(path))
		{this.changed=false;}
		else{
			this.changed=true;
			this.hash=fileHash;
		}
	}

	public final boolean consumeFresh()
	{
		boolean wasFresh=fresh;
		this.fresh=false;
		return wasFresh;
	}

	public final long getModified()
	{return this.modified;}

	public final void setModified(long newModified)
	{
		this.modified=newModified;
	}

	public final void incrementVersion()
	{
		version++;
	}

	public final long getVersion()
	{return this.version;}

	public final boolean isChanged()
	{return this.changed;}

	public final String getHash()
	{return this.hash;}
	public final String getPath()
	{return this.path;}

	@Override
	public final boolean equals(Object o)
	{
		if(o.getClass()==this.getClass())
		{
			return this.path.equals(((SyncEntry)o).path);
		}else return false;
	}

	@Override
	public final int hashCode()
	{return this.path.hashCode();}

	@Override
	public final String toString()
	{return this.path;}

	@Override
	public final int compareTo(Object o)
	{
		// Orders lexicographically by path, so "a/b" sorts before "a/c".
		return this.path.compareTo(((SyncEntry)o).path);
	}
}
