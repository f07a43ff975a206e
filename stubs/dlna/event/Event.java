// Stand-in for the DLNA control-point library: an event with its handlers.
package dlna.event;

import java.util.concurrent.CopyOnWriteArrayList;

public final class Event
{
	private final CopyOnWriteArrayList<EventHandler> handlers = new CopyOnWriteArrayList<EventHandler>();

	public void addHandler(EventHandler handler)
	{
		handlers.add(handler);
	}

	public void fire(Object sender, EventArgs args)
	{
		for(EventHandler handler : handlers)
			handler.handle(sender, args);
	}
}
