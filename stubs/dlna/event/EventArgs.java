// Stand-in for the DLNA control-point library: what an event tells.
package dlna.event;

public class EventArgs
{
}
