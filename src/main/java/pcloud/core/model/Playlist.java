package pcloud.core.model;

import java.util.ArrayList;

/**
 * Media entries from one source played in order, with a current position.
 */
public class Playlist
{
	/** The playlist of renderers that have none. */
	public static final Playlist EMPTY = new Playlist(MediaSource.STORAGE, new ArrayList());

	private final MediaSource source;
	private final ArrayList items;
	private int currentIndex = 0;
	private volatile boolean transitioning = false;

	public Playlist(MediaSource source, ArrayList items)
	{
		this.source = source;
		this.items = items;
	}

	public final MediaSource getSource()
	{return source;}

	public final ArrayList getItems()
	{return items;}

	/** The current entry, or null when the list is empty. */
	public final synchronized Object current()
	{
		return currentIndex >= 0 && currentIndex < items.size() ? items.get(currentIndex) : null;
	}

	/** Moves to the next entry and returns it; null, without moving, at the end. */
	public final synchronized Object next()
	{
		if(currentIndex + 1 >= items.size())
			return null;
		return items.get(++currentIndex);
	}

	/** Moves to the previous entry and returns it; null, without moving, at the start. */
	public final synchronized Object previous()
	{
		if(currentIndex <= 0 || items.isEmpty())
			return null;
		return items.get(--currentIndex);
	}

	public final synchronized void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	/** The entry with that id, or null. */
	public final Object findItem(String id)
	{
		for(Object item : items)
			if(((FileEntry)item).getId().equals(id))
				return item;
		return null;
	}

	public final void setTransitioning(boolean transitioning)
	{
		this.transitioning = transitioning;
	}

	public final boolean isTransitioning()
	{
		return transitioning;
	}
}
