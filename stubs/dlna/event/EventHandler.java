// Stand-in for the DLNA control-point library: an event's listener.
package dlna.event;

public interface EventHandler
{
	void handle(Object sender, EventArgs args);
}
